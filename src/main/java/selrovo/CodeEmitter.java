/*
 * Two NodeVisitor handlers that each emit one JVM instruction through a CodeWriter, using a
 * MethodCodeWriter for argument bookkeeping. CodeEmitter checks that the argument slot count
 * equals dimensions, collects argument states, then writes opcode and operand bytes in the layout
 * its opcode needs. FieldWriteEmitter writes an opcode with a two-byte pool index after an
 * optional receiver load and one cast argument. Both turn their key arguments into per-call
 * triples by XOR with constants, branch on whether DecodeContext holds a decode key, and throw a
 * message that a static block decodes by XOR.
 */
package selrovo;

class CodeEmitter implements NodeVisitor
{
    /**
     * Expected argument slot count, also written as the dimension byte for opcodes other than 188
     * and 189.
     */
    int dimensions;
    /**
     * Passed to writeArgumentPair after emission and to visitTarget during checking.
     */
    TypeInfo arrayType;
    int opcode;
    /**
     * Written after the opcode as a two-byte value, or as one byte when opcode is 188.
     */
    int index;
    /**
     * Thrown in a VisitException when the slot count and dimensions disagree.
     */
    private static final String errorMessage;
    
    static {
        final char[] chars = "".toCharArray();
        final int length = chars.length;
        int index = 0;
        // xor-decodes the message with a rotating key; the first character is always decoded
        do {
            final int mask;
            // The XOR value for each position is 104 ^ mask, repeating every seven chars: position
            // 0 uses 104 ^ 100 = 12, position 1 uses 104 ^ 104 = 0 and stays unchanged, position 4
            // uses 104 ^ 16 = 120.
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
    public void visitInstruction(final char k1, final MethodCodeWriter gen, final short k2, final CodeWriter code, final int k3, final ConsCell args) throws VisitException {
        // k1 fills bits 63..48, k2 bits 47..32 and k3 bits 31..0; the shifts keep sign bits of k2
        // and k3 out of the higher fields.
        final long key = (long)k1 << 48 | (long)k2 << 48 >>> 16 | (long)k3 << 32 >>> 32;
        final long pairKey = key ^ 0x74d62d2001b0L;
        final int pairKeyHigh = (int)(pairKey >>> 48);
        final int pairKeyMid = (int)(pairKey << 16 >>> 48);
        final int pairKeyLow = (int)(pairKey << 32 >>> 32);
        final long bodyKey = key ^ 0x21451e91840cL;
        final int bodyKeyHigh = (int)(bodyKey >>> 48);
        final int bodyKeyMid = (int)(bodyKey << 16 >>> 48);
        final int bodyKeyLow = (int)(bodyKey << 32 >>> 32);
        final String decodeKey = DecodeContext.getDecodeKey();
        // With a decode key present, this count must equal dimensions.
        final int size = gen.countSlots(args);
        int actual = size;
        int target = this.dimensions;
        if (decodeKey != null) {
            if (actual != target) {
                throw new VisitException(CodeEmitter.errorMessage);
            }
            // The three arrays are sized to the slot count and filled before the opcode is
            // written.
            gen.collectStates((char)bodyKeyHigh, (char)bodyKeyMid, args, new int[size], new int[size], bodyKeyLow, new String[size]);
            code.insn(this.opcode);
            // From here the opcode is compared with 189, then 188, to choose the operand layout.
            actual = this.opcode;
            target = 189;
        }
        done: {
            check: {
                // Without a decode key, actual and target still hold the slot count and
                // dimensions, so the tests below compare those instead of the opcode.
                if (k1 < '\0' || decodeKey == null) {
                    break check;
                }
                if (actual == target) {
                    // Opcode 189 (JVM anewarray) takes a two-byte constant-pool index; a k2 of
                    // zero or below returns here, skipping writeArgumentPair.
                    code.writeShort(this.index);
                    if (k2 <= 0) {
                        return;
                    }
                    if (decodeKey != null) {
                        break done;
                    }
                }
                actual = this.opcode;
                target = 188;
            }
            if (actual == target) {
                // Opcode 188 (JVM newarray) takes a one-byte operand; a positive k3 returns before
                // writeArgumentPair.
                code.writeByte(this.index);
                if (k3 > 0) {
                    return;
                }
                if (decodeKey != null) {
                    break done;
                }
            }
            // Other opcodes get a two-byte index and a dimension byte, as multianewarray does:
            // dimensions counts are popped and one reference pushed, so 3 dimensions gives a net
            // stack change of -2.
            code.writeShort(this.index);
            code.writeByte(this.dimensions);
            code.growStack(1 - this.dimensions);
        }
        // Reached on every path that did not return early.
        gen.writeArgumentPair((char)pairKeyHigh, (char)pairKeyMid, this.arrayType, pairKeyLow);
    }
    
    CodeEmitter(final TypeInfo arrayType, final int opcode, final int index, final int dimensions) {
        this.arrayType = arrayType;
        this.opcode = opcode;
        this.index = index;
        this.dimensions = dimensions;
    }
    
    @Override
    public void visitOperand(final int k1, final ProtocolHandler checker, final int k2, final ConsCell args, final int k3) throws VisitException {
        // k1 fills bits 63..32, k2 bits 31..16 and k3 bits 15..0 before the XOR.
        final long key = ((long)k1 << 32 | (long)k2 << 48 >>> 32 | (long)k3 << 48 >>> 48) ^ 0x307ba6059478L;
        // Checking reports arrayType as the target type and collects no argument states.
        checker.visitTarget((short)(key >>> 48), (short)(key << 16 >>> 48), (int)(key << 32 >>> 32), this.arrayType);
    }
}

// The field-write proceed handler, kept beside CodeEmitter: the opcode (putfield or
// putstatic) and pool index are written after the receiver in slot targetSlot and the one argument.
class FieldWriteEmitter
    implements NodeVisitor
{

    FieldWriteEmitter(TypeInfo fieldType, int opcode, int fieldIndex, int targetSlot)
    {
        this.fieldType = fieldType;
        this.targetSlot = targetSlot;
        this.opcode = opcode;
        this.fieldIndex = fieldIndex;
    }

    @Override
    public void visitInstruction(char k1, MethodCodeWriter gen, short k2, CodeWriter code, int k3, ConsCell args)
        throws VisitException
    {
        // the three key arguments are packed together and split into the values for each call
        long packed = (long) k1 << 48 | (long) k2 << 48 >>> 16 | (long) k3 << 32 >>> 32;
        // Four keys come from the same packed value: the pair and call keys split 16/16/32, the
        // cast key 32/16/16 and the header key 32/8/24.
        long pairKey = packed ^ 0x74d62d2001b0L;
        int pairHigh = (int) (pairKey >>> 48);
        int pairMid = (int) (pairKey << 16 >>> 48);
        int pairLow = (int) (pairKey << 32 >>> 32);
        long castKey = packed ^ 0x594b37f0d452L;
        int castHigh = (int) (castKey >>> 32);
        int castMid = (int) (castKey << 32 >>> 48);
        int castLow = (int) (castKey << 48 >>> 48);
        long callKey = packed ^ 0x21451e91840cL;
        int callHigh = (int) (callKey >>> 48);
        int callMid = (int) (callKey << 16 >>> 48);
        int callLow = (int) (callKey << 32 >>> 32);
        long headerKey = packed ^ 0x4979b3f0229eL;
        int headerHigh = (int) (headerKey >>> 32);
        int headerMid = (int) (headerKey << 32 >>> 56);
        int headerLow = (int) (headerKey << 40 >>> 40);
        String marker = DecodeContext.getDecodeKey();
        // With a decode key the arguments must fill exactly one slot; kind then becomes 1 for
        // opcodes 178 and 179, the static field instructions, and 0 otherwise.
        int kind = gen.countSlots(args);
        if (marker != null) {
            if (kind != 1) {
                throw new VisitException(message);
            }
            kind = opcode == 178 || opcode == 179 ? 1 : 0;
        }
        int stackSize;
        // A static opcode loads no receiver and starts stackSize at 0; otherwise the receiver in
        // targetSlot is loaded and, with a decode key, stackSize starts at -1.
        if (marker != null && kind != 0) {
            stackSize = 0;
        } else {
            stackSize = marker == null ? kind : -1;
            code.loadLocal(targetSlot);
        }
        if (marker == null || kind == 0 || k2 >= 0) {
            // Skipped only when a decode key is present, the opcode is static and k2 is negative.
            gen.collectStates((char) callHigh, (char) callMid, args, new int[1], new int[1], callLow, new String[1]);
            gen.emitCast(castHigh, fieldType, (char) castMid, (char) castLow);
        }
        boolean isField = fieldType instanceof FieldDescriptor;
        // Example with a decode key, an instance opcode, positive k3 and non-negative k2:
        // stackSize stays -1, receiver and cast are emitted, then growStack(-1) follows opcode and
        // index.
        if (k3 <= 0 && marker != null && !isField) {
            stackSize--;
        } else {
            if (k3 <= 0) {
                if (marker == null) {
                    stackSize = isField ? 1 : 0;
                } else {
                    stackSize -= ((FieldDescriptor) fieldType).getReturnOpcode();
                }
            }
            // A negative k2 returns before any opcode is written.
            if (k2 < 0) {
                return;
            }
            if (marker == null) {
                stackSize--;
            }
        }
        code.insn(opcode);
        code.writeShort(fieldIndex);
        code.growStack(stackSize);
        // TypeInfo.VOID goes where CodeEmitter passes its arrayType; emitHeader runs last.
        gen.writeArgumentPair((char) pairHigh, (char) pairMid, TypeInfo.VOID, pairLow);
        gen.emitHeader(headerHigh, (byte) headerMid, headerLow);
    }

    @Override
    public void visitOperand(int k1, ProtocolHandler checker, int k2, ConsCell args, int k3)
        throws VisitException
    {
        // k1 fills bits 63..32, k2 bits 31..16 and k3 bits 15..0.
        long packed = (long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48;
        long collectKey = packed ^ 0x4e743be79fe2L;
        int collectHigh = (int) (collectKey >>> 48);
        int collectMid = (int) (collectKey << 16 >>> 48);
        int collectLow = (int) (collectKey << 32 >>> 32);
        long targetKey = packed ^ 0x307ba6059478L;
        int targetHigh = (int) (targetKey >>> 48);
        int targetMid = (int) (targetKey << 16 >>> 48);
        int targetLow = (int) (targetKey << 32 >>> 32);
        long waitKey = packed ^ 0x7ffac2f374b1L;
        long waitHigh = waitKey >>> 16;
        int waitLow = (int) (waitKey << 48 >>> 48);
        // Checking runs in order: collect the one argument's state, report VOID as the target,
        // then enterWaitState with waitKey's top 48 bits and low 16.
        checker.collectStates(args, new int[1], (char) collectHigh, (short) collectMid, new int[1], collectLow, new String[1]);
        checker.visitTarget((short) targetHigh, (short) targetMid, targetLow, TypeInfo.VOID);
        checker.enterWaitState(waitHigh, (char) waitLow);
    }

    /**
     * Cast target for the argument; when it is a FieldDescriptor, its getReturnOpcode enters the
     * stack count.
     */
    TypeInfo fieldType;
    int opcode;
    /**
     * Local slot loaded as the receiver for non-static opcodes.
     */
    int targetSlot;
    /**
     * Written as the two-byte operand after the opcode.
     */
    int fieldIndex;
    private static final String message;
    static 
    {
        char chars[] = "".toCharArray();
        int i = 0;
        // decode the message characters in place
        do {
            int key;
            // Here the XOR value is 112 ^ key: position 0 uses 112 ^ 41 = 89, position 2 uses 112
            // ^ 1 = 113.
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
