package selrovo;

// Opcode classes for control-flow and frame analysis.
class OpcodeInfo
{
    // ifeq..jsr, ifnull, ifnonnull, goto_w, jsr_w
    static boolean isBranch(int opcode)
    {
        return (opcode >= 153 && opcode <= 168) || opcode == 198 || opcode == 199 || opcode == 200 || opcode == 201;
    }

    static boolean isJsr(int opcode)
    {
        return opcode == 168 || opcode == 201;
    }

    static boolean isGoto(int opcode)
    {
        return opcode == 167 || opcode == 200;
    }

    // ireturn..return
    static boolean isReturn(int opcode)
    {
        return opcode >= 172 && opcode <= 177;
    }

    // absolute target of the branch at pos (goto_w/jsr_w carry a 4-byte offset)
    static int resolveTarget(int pos, CodeWriter2 code)
    {
        int opcode = code.byteAt(pos);
        if (opcode == 200 || opcode == 201) {
            return pos + code.readInt(pos + 1);
        }
        return pos + (short) code.u16bitAt(pos + 1);
    }
}
