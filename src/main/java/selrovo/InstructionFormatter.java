/*
 * Turns one bytecode instruction into a line of text. The opcode byte picks the mnemonic from a
 * table, and the opcode's range picks how the operands are decoded. Pool operands are printed as
 * names through the pool accessors. Branch and switch targets are printed as absolute offsets.
 */
package selrovo;

/** Disassembles one instruction into text, resolving its constant-pool operands. */
final class InstructionFormatter {
    /**
     * Mnemonics in opcode order, from nop (0) to jsr_w (201), so NAMES[op] names opcode op.
     */
    private static final String[] NAMES = ("nop aconst_null iconst_m1 iconst_0 iconst_1 iconst_2 iconst_3 iconst_4 iconst_5"
            + " lconst_0 lconst_1 fconst_0 fconst_1 fconst_2 dconst_0 dconst_1 bipush sipush ldc ldc_w ldc2_w iload lload"
            + " fload dload aload iload_0 iload_1 iload_2 iload_3 lload_0 lload_1 lload_2 lload_3 fload_0 fload_1 fload_2"
            + " fload_3 dload_0 dload_1 dload_2 dload_3 aload_0 aload_1 aload_2 aload_3 iaload laload faload daload aaload"
            + " baload caload saload istore lstore fstore dstore astore istore_0 istore_1 istore_2 istore_3 lstore_0"
            + " lstore_1 lstore_2 lstore_3 fstore_0 fstore_1 fstore_2 fstore_3 dstore_0 dstore_1 dstore_2 dstore_3"
            + " astore_0 astore_1 astore_2 astore_3 iastore lastore fastore dastore aastore bastore castore sastore pop"
            + " pop2 dup dup_x1 dup_x2 dup2 dup2_x1 dup2_x2 swap iadd ladd fadd dadd isub lsub fsub dsub imul lmul fmul"
            + " dmul idiv ldiv fdiv ddiv irem lrem frem drem ineg lneg fneg dneg ishl lshl ishr lshr iushr lushr iand"
            + " land ior lor ixor lxor iinc i2l i2f i2d l2i l2f l2d f2i f2l f2d d2i d2l d2f i2b i2c i2s lcmp fcmpl fcmpg"
            + " dcmpl dcmpg ifeq ifne iflt ifge ifgt ifle if_icmpeq if_icmpne if_icmplt if_icmpge if_icmpgt if_icmple"
            + " if_acmpeq if_acmpne goto jsr ret tableswitch lookupswitch ireturn lreturn freturn dreturn areturn return"
            + " getstatic putstatic getfield putfield invokevirtual invokespecial invokestatic invokeinterface"
            + " invokedynamic new newarray anewarray arraylength athrow checkcast instanceof monitorenter monitorexit"
            + " wide multianewarray ifnull ifnonnull goto_w jsr_w").split(" ");

    private InstructionFormatter() {
    }

    /** The instruction at the offset as text; the short, int and char arguments only carry keys. */
    static String format(short k1, CodeWriter2 code, int offset, ConstantPool2 pool, int k2, char k3) {
        int op = code.byteAt(offset);
        String name = NAMES[op];
        if (op == 16) {
            // bipush: the cast prints the operand signed, so 0xFF shows as -1.
            return name + " " + (byte) code.byteAt(offset + 1);
        } else if (op == 17) {
            return name + " " + (short) code.u16bitAt(offset + 1);
        } else if (op == 18) {
            // ldc has a one-byte pool index; ldc_w and ldc2_w have a two-byte one.
            return name + " #" + code.byteAt(offset + 1);
        } else if (op == 19 || op == 20) {
            return name + " #" + code.u16bitAt(offset + 1);
        } else if ((op >= 21 && op <= 25) || (op >= 54 && op <= 58) || op == 169) {
            return name + " " + code.byteAt(offset + 1);
        } else if (op == 132) {
            // iinc prints the unsigned slot, then the signed increment, so bytes 5, 0xFE give
            // "iinc 5, -2".
            return name + " " + code.byteAt(offset + 1) + ", " + (byte) code.byteAt(offset + 2);
        } else if ((op >= 153 && op <= 168) || op == 198 || op == 199) {
            // Conditional branches, goto and jsr print offset plus the signed 16-bit displacement;
            // a goto at 10 with 0xFFF6 prints 0.
            return name + " " + (offset + (short) code.u16bitAt(offset + 1));
        } else if (op == 200 || op == 201) {
            // goto_w and jsr_w use a 32-bit displacement.
            return name + " " + (offset + code.readInt(offset + 1));
        } else if (op >= 178 && op <= 185) {
            // getstatic through invokeinterface all read their ref through the Fieldref accessors.
            // Only the four field opcodes (up to 181) put a space before the type string.
            int index = code.u16bitAt(offset + 1);
            return name + " " + pool.getFieldrefClassName(index) + "." + pool.getFieldrefName(index)
                    + (op <= 181 ? " " : "") + pool.getFieldrefType(index);
        } else if (op == 186) {
            // invokedynamic prints its raw pool index.
            return name + " #" + code.u16bitAt(offset + 1);
        } else if (op == 187 || op == 189 || op == 192 || op == 193) {
            // new, anewarray, checkcast and instanceof print the class name.
            return name + " " + pool.getClassName(code.u16bitAt(offset + 1));
        } else if (op == 188) {
            // newarray prints its raw element-type code.
            return name + " " + code.byteAt(offset + 1);
        } else if (op == 197) {
            // multianewarray adds the dimension count byte that follows the two-byte class index.
            return name + " " + pool.getClassName(code.u16bitAt(offset + 1)) + " " + code.byteAt(offset + 3);
        } else if (op == 196) {
            // wide names the widened opcode from the next byte, then its 16-bit slot.
            return name + " " + NAMES[code.byteAt(offset + 1)] + " " + code.u16bitAt(offset + 2);
        } else if (op == 170 || op == 171) {
            // Switch operands start at the next multiple of 4 after the opcode. An opcode at 5 or
            // 7 reads from 8; one at 8 reads from 12.
            int pos = (offset & ~3) + 4;
            StringBuilder text = new StringBuilder(name).append(" default ").append(offset + code.readInt(pos));
            if (op == 170) {
                // tableswitch has low and high after the default, then high-low+1 jump offsets,
                // each printed as key: target.
                int low = code.readInt(pos + 4);
                int high = code.readInt(pos + 8);
                for (int i = 0; i <= high - low; i++) {
                    text.append(", ").append(low + i).append(": ").append(offset + code.readInt(pos + 12 + i * 4));
                }
            } else {
                // lookupswitch has a pair count, then 8-byte pairs of match key and jump offset.
                int pairs = code.readInt(pos + 4);
                for (int i = 0; i < pairs; i++) {
                    text.append(", ").append(code.readInt(pos + 8 + i * 8)).append(": ")
                            .append(offset + code.readInt(pos + 12 + i * 8));
                }
            }
            return text.toString();
        }
        // Opcodes with no operand print the mnemonic alone.
        return name;
    }
}
