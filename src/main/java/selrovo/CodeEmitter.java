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
            codeWriter.emitLoad(this.startIndex);
            actual = this.startIndex;
            target = 189;
        }
        done: {
            check: {
                if (u1AccessFlags < '\0' || decodeKey == null) {
                    break check;
                }
                if (actual == target) {
                    codeWriter.emitCall(this.endIndex);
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
                codeWriter.emitBranch(this.endIndex);
                if (descriptorIndex > 0) {
                    return;
                }
                if (decodeKey != null) {
                    break done;
                }
            }
            codeWriter.emitCall(this.endIndex);
            codeWriter.emitBranch(this.expected);
            codeWriter.emitValue(1 - this.expected);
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
