package selrovo;

class CodeEmitter implements NodeVisitor
{
    int expected;
    TypeInfo owner;
    int startIndex;
    int endIndex;
    private static final String errorMessage;
    
    static {
        final char[] chars = "".toCharArray();
        final int length = chars.length;
        int index = 0;
        // xor-decodes the message with a rotating key; the first character is always decoded
        do {
            final int mask;
            switch (index % 7) {
                case 0: {
                    mask = 100;
                    break;
                }
                case 1: {
                    mask = 104;
                    break;
                }
                case 2: {
                    mask = 109;
                    break;
                }
                case 3: {
                    mask = 110;
                    break;
                }
                case 4: {
                    mask = 16;
                    break;
                }
                case 5: {
                    mask = 99;
                    break;
                }
                default: {
                    mask = 42;
                    break;
                }
            }
            chars[index] = (char)(chars[index] ^ (104 ^ mask));
            ++index;
        } while (index < length);
        errorMessage = new String(chars).intern();
    }
    
    @Override
    public void visitInstruction(final char u1AccessFlags, final MethodCodeWriter m, final short nameIndex, final CodeWriter codeWriter, final int descriptorIndex, final ConsCell cell) throws VisitException {
        final long key = (long)u1AccessFlags << 48 | (long)nameIndex << 48 >>> 16 | (long)descriptorIndex << 32 >>> 32;
        final long pairKey = key ^ 0x74d62d2001b0L;
        final int pairKeyHigh = (int)(pairKey >>> 48);
        final int pairKeyMid = (int)(pairKey << 16 >>> 48);
        final int pairKeyLow = (int)(pairKey << 32 >>> 32);
        final long bodyKey = key ^ 0x21451e91840cL;
        final int bodyKeyHigh = (int)(bodyKey >>> 48);
        final int bodyKeyMid = (int)(bodyKey << 16 >>> 48);
        final int bodyKeyLow = (int)(bodyKey << 32 >>> 32);
        final String decodeKey = DecodeContext.getDecodeKey();
        final int size = m.countSlots(cell);
        int actual = size;
        int target = this.expected;
        if (decodeKey != null) {
            if (actual != target) {
                throw new VisitException(CodeEmitter.errorMessage);
            }
            m.collectStates((char)bodyKeyHigh, (char)bodyKeyMid, cell, new int[size], new int[size], bodyKeyLow, new String[size]);
            codeWriter.insn(this.startIndex);
            actual = this.startIndex;
            target = 189;
        }
        done: {
            check: {
                if (u1AccessFlags < '\0' || decodeKey == null) {
                    break check;
                }
                if (actual == target) {
                    codeWriter.writeShort(this.endIndex);
                    if (nameIndex <= 0) {
                        return;
                    }
                    if (decodeKey != null) {
                        break done;
                    }
                }
                actual = this.startIndex;
                target = 188;
            }
            if (actual == target) {
                codeWriter.writeByte(this.endIndex);
                if (descriptorIndex > 0) {
                    return;
                }
                if (decodeKey != null) {
                    break done;
                }
            }
            codeWriter.writeShort(this.endIndex);
            codeWriter.writeByte(this.expected);
            codeWriter.growStack(1 - this.expected);
        }
        m.writeArgumentPair((char)pairKeyHigh, (char)pairKeyMid, this.owner, pairKeyLow);
    }
    
    CodeEmitter(final TypeInfo owner, final int startIndex, final int endIndex, final int expected) {
        this.owner = owner;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.expected = expected;
    }
    
    @Override
    public void visitOperand(final int argumentIdx, final ProtocolHandler cmd, final int call, final ConsCell ch, final int paramIdx) throws VisitException {
        final long key = ((long)argumentIdx << 32 | (long)call << 48 >>> 32 | (long)paramIdx << 48 >>> 48) ^ 0x307ba6059478L;
        cmd.visitTarget((short)(key >>> 48), (short)(key << 16 >>> 48), (int)(key << 32 >>> 32), this.owner);
    }
}

// The field-write proceed handler, kept beside CodeEmitter (the two classes had one name): the opcode (putfield or
// putstatic) and pool index are written after the receiver in slot paramCount and the one argument.
class FieldWriteEmitter
    implements NodeVisitor
{

    FieldWriteEmitter(TypeInfo typeinfo, int i, int j, int k)
    {
        operand = typeinfo;
        paramCount = k;
        localIndex = i;
        depth = j;
    }

    @Override
    public void visitInstruction(char c, MethodCodeWriter assemblercode2, short mid, CodeWriter codewriter, int i, ConsCell ccnsc)
        throws VisitException
    {
        // the three key arguments are packed together and split into the values for each call
        long packed = (long) c << 48 | (long) mid << 48 >>> 16 | (long) i << 32 >>> 32;
        long pairKey = packed ^ 0x74d62d2001b0L;
        int pairFirst = (int) (pairKey >>> 48);
        int pairSecond = (int) (pairKey << 16 >>> 48);
        int pairThird = (int) (pairKey << 32 >>> 32);
        long castKey = packed ^ 0x594b37f0d452L;
        int castIndex = (int) (castKey >>> 32);
        int castFirst = (int) (castKey << 32 >>> 48);
        int castSecond = (int) (castKey << 48 >>> 48);
        long callKey = packed ^ 0x21451e91840cL;
        int callFirst = (int) (callKey >>> 48);
        int callSecond = (int) (callKey << 16 >>> 48);
        int callExtra = (int) (callKey << 32 >>> 32);
        long headerKey = packed ^ 0x4979b3f0229eL;
        int headerValue = (int) (headerKey >>> 32);
        int headerByte = (int) (headerKey << 32 >>> 56);
        int headerRest = (int) (headerKey << 40 >>> 40);
        String marker = DecodeContext.getDecodeKey();
        int kind = assemblercode2.countSlots(ccnsc);
        if (marker != null) {
            if (kind != 1) {
                throw new VisitException(message);
            }
            kind = localIndex == 178 || localIndex == 179 ? 1 : 0;
        }
        int stackSize;
        if (marker != null && kind != 0) {
            stackSize = 0;
        } else {
            stackSize = marker == null ? kind : -1;
            codewriter.loadLocal(paramCount);
        }
        if (marker == null || kind == 0 || mid >= 0) {
            assemblercode2.collectStates((char) callFirst, (char) callSecond, ccnsc, new int[1], new int[1], callExtra, new String[1]);
            assemblercode2.emitCast(castIndex, operand, (char) castFirst, (char) castSecond);
        }
        boolean isField = operand instanceof FieldDescriptor;
        if (i <= 0 && marker != null && !isField) {
            stackSize--;
        } else {
            if (i <= 0) {
                if (marker == null) {
                    stackSize = isField ? 1 : 0;
                } else {
                    stackSize -= ((FieldDescriptor) operand).getReturnOpcode();
                }
            }
            if (mid < 0) {
                return;
            }
            if (marker == null) {
                stackSize--;
            }
        }
        codewriter.insn(localIndex);
        codewriter.writeShort(depth);
        codewriter.growStack(stackSize);
        assemblercode2.writeArgumentPair((char) pairFirst, (char) pairSecond, TypeInfo.VOID, pairThird);
        assemblercode2.emitHeader(headerValue, (byte) headerByte, headerRest);
    }

    @Override
    public void visitOperand(int i, ProtocolHandler protocolhandler, int j, ConsCell ccnsc, int k)
        throws VisitException
    {
        long packed = (long) i << 32 | (long) j << 48 >>> 32 | (long) k << 48 >>> 48;
        long collectKey = packed ^ 0x4e743be79fe2L;
        int collectFirst = (int) (collectKey >>> 48);
        int collectSecond = (int) (collectKey << 16 >>> 48);
        int collectExtra = (int) (collectKey << 32 >>> 32);
        long targetKey = packed ^ 0x307ba6059478L;
        int targetFirst = (int) (targetKey >>> 48);
        int targetSecond = (int) (targetKey << 16 >>> 48);
        int targetExtra = (int) (targetKey << 32 >>> 32);
        long waitKey = packed ^ 0x7ffac2f374b1L;
        long waitValue = waitKey >>> 16;
        int waitChar = (int) (waitKey << 48 >>> 48);
        protocolhandler.collectStates(ccnsc, new int[1], (char) collectFirst, (short) collectSecond, new int[1], collectExtra, new String[1]);
        protocolhandler.visitTarget((short) targetFirst, (short) targetSecond, targetExtra, TypeInfo.VOID);
        protocolhandler.enterWaitState(waitValue, (char) waitChar);
    }

    TypeInfo operand;
    int localIndex;
    int paramCount;
    int depth;
    private static final String message;
    static 
    {
        char chars[] = "".toCharArray();
        int i = 0;
        // decode the message characters in place
        do {
            int key;
            switch (i % 7) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 29;
                    break;
                case 4:
                    key = 115;
                    break;
                case 5:
                    key = 14;
                    break;
                default:
                    key = 64;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (112 ^ key));
            i++;
        } while (i < chars.length);
        message = new String(chars).intern();
    }
}
