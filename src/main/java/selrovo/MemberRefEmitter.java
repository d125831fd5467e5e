/*
 * Keeps a target node, method index, descriptor and class and method names from construction and
 * forwards them on each visit, to emitMethodBody or processElement, after repacking the visit's
 * three numeric arguments through an XOR with a constant.
 */
package selrovo;

class MemberRefEmitter
    implements NodeVisitor
{

    MemberRefEmitter(BytecodeBuilder builder, AbstractNode target, int methodIndex, String descriptor, String className, String methodName)
    {
        this.builder = builder;
        this.target = target;
        this.methodIndex = methodIndex;
        this.descriptor = descriptor;
        this.className = className;
        this.methodName = methodName;
    }

    @Override
    public void visitInstruction(char k1, MethodCodeWriter gen, short k2, CodeWriter code, int k3, ConsCell args)
        throws VisitException
    {
        // the three key arguments are packed together and split into the values for the call
        long key = ((long) k1 << 48 | (long) k2 << 48 >>> 16 | (long) k3 << 32 >>> 32) ^ 0x635842007828L;
        // Slices are bits 32–63 as int, 16–31 and 0–15 as char.
        gen.emitMethodBody(target, methodIndex, (int) (key >>> 32), descriptor, (int) (key << 32 >>> 48), args, (char) (int) (key << 48 >>> 48));
    }

    @Override
    public void visitOperand(int k1, ProtocolHandler checker, int k2, ConsCell args, int k3)
        throws VisitException
    {
        // k1 fills bits 32–63 and the low 16 bits of k2 and k3 fill bits 16–31 and 0–15, so each
        // argument reappears XORed with its slice of the constant.
        long key = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ 0x21487c3ab4beL;
        checker.processElement((int) (key >>> 32), (short) (int) (key << 32 >>> 48), (char) (int) (key << 48 >>> 48), target, className, methodName, descriptor, args);
    }

    final AbstractNode target;
    final int methodIndex;
    final String descriptor;
    final String className;
    final String methodName;
    final BytecodeBuilder builder;
}
