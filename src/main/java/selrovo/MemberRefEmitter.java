package selrovo;

class MemberRefEmitter
    implements NodeVisitor
{

    MemberRefEmitter(BytecodeBuilder bytecodebuilder, AbstractNode abstractnode, int i, String s, String s1, String s2)
    {
        context = bytecodebuilder;
        owner = abstractnode;
        access = i;
        name = s;
        desc = s1;
        signature = s2;
    }

    @Override
    public void visitInstruction(char c, MethodCodeWriter assemblercode2, short mid, CodeWriter codewriter, int i, ConsCell ccnsc)
        throws VisitException
    {
        // the three key arguments are packed together and split into the values for the call
        long key = ((long) c << 48 | (long) mid << 48 >>> 16 | (long) i << 32 >>> 32) ^ 0x635842007828L;
        assemblercode2.emitMethodBody(owner, access, (int) (key >>> 32), name, (int) (key << 32 >>> 48), ccnsc, (char) (int) (key << 48 >>> 48));
    }

    @Override
    public void visitOperand(int i, ProtocolHandler protocolhandler, int j, ConsCell ccnsc, int k)
        throws VisitException
    {
        long key = ((long) i << 32 | (long) j << 48 >>> 32 | (long) k << 48 >>> 48) ^ 0x21487c3ab4beL;
        protocolhandler.processElement((int) (key >>> 32), (short) (int) (key << 32 >>> 48), (char) (int) (key << 48 >>> 48), owner, desc, signature, name, ccnsc);
    }

    final AbstractNode owner;
    final int access;
    final String name;
    final String desc;
    final String signature;
    final BytecodeBuilder context;
}
