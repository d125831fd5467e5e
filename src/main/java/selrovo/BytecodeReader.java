package selrovo;

/** Skips the target_info and type_path of a type-annotation entry (JVMS 4.7.20). */
class BytecodeReader {
    final byte[] data;

    BytecodeReader(byte[] data) {
        this.data = data;
    }

    /** The offset after the target_info of the given target type; the last three arguments only carry keys. */
    int skipTargetInfo(int offset, int targetType, short k1, int k2, char k3) {
        switch (targetType) {
            case 0x00:
            case 0x01:
            case 0x16:
                return offset + 1;
            case 0x13:
            case 0x14:
            case 0x15:
                return offset;
            case 0x40:
            case 0x41:
                return offset + 2 + 6 * ByteUtil.readUnsignedShort(data, offset);
            case 0x47:
            case 0x48:
            case 0x49:
            case 0x4A:
            case 0x4B:
                return offset + 3;
            default:
                return offset + 2;
        }
    }

    /** The offset after the type_path at the offset. */
    int skipTypePath(int offset) {
        return offset + 1 + 2 * (data[offset] & 0xff);
    }
}
