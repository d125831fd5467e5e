/*
 * Rebuilds StackMap data into a fresh ByteVector while the inherited walk over the code
 * attribute's data visits each part. Each override appends the piece it is handed: the entry
 * count, each offset, each list length and each type entry. toBytes turns its three arguments into
 * the key values that process expects, runs the walk and returns the collected bytes. Subclasses
 * reuse buffer to drop or insert entries.
 */
package selrovo;

class ByteArrayWriter
        extends ByteCodeWriter
{
    private static final long KEY = CachedBitKey.create(1171306388655885448L, -7756834860611275905L, null).mix(68491869996638L);

    ByteVector buffer;

    ByteArrayWriter(CodeAttribute codeAttribute)
    {
        // The mixed key is cut into three parts: its top 16 bits as a char, the next 16 bits as a
        // short and the low 32 bits as an int.
        super((char) (int) ((KEY ^ 0xc83c0973018L ^ 0x64aa8912513aL) >>> 48),
              (short) (int) ((KEY ^ 0xc83c0973018L ^ 0x64aa8912513aL) << 16 >>> 48),
              (int) ((KEY ^ 0xc83c0973018L ^ 0x64aa8912513aL) << 32 >>> 32),
              codeAttribute);
        this.buffer = new ByteVector();
    }

    byte[] toBytes(char k1, int k2, int k3) {
        // k1 fills the top 16 bits, all 32 bits of k2 sit in bits 16 to 47 and the low 16 bits of
        // k3 fill the bottom, before both XORs are applied.
        long packed = ((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48) ^ KEY ^ 0x4be2e037bf4L;
        // The packed value is split into its top 8 bits, the 32 bits below them and the low 24
        // bits.
        process((byte) (int) (packed >>> 56), (int) (packed << 8 >>> 32), (int) (packed << 40 >>> 40));
        return buffer.toByteArray();
    }

    @Override
    public void process(byte k1, int k2, int k3) {
        int entryCount = ByteUtil.readUnsignedShort(data, 0);
        // The count is taken from the first two bytes of data and written first, so the output
        // starts with the same count as the input.
        buffer.putShort(entryCount);
        super.process(k1, k2, k3 & 0xFFFFFF);
    }

    @Override
    public int processOffset(int pos, int offset, int count, short k1, int k2, int k3) {
        buffer.putShort(offset);
        return super.processOffset(pos, offset, count, k1, k2, k3 & 0xFFFF);
    }

    @Override
    public int processTypeList(int pos, int offset, int count, boolean locals) {
        buffer.putShort(count);
        return super.processTypeList(pos, offset, count, locals);
    }

    @Override
    public void processByte(int pos, byte tag) {
        // Plain types carry no operand, so a zero is passed with the tag.
        buffer.putType(tag, 0);
    }

    @Override
    public void processObjectType(int pos, int classIndex) {
        buffer.putType(7, classIndex);
    }

    @Override
    public void processUninitializedType(int pos, int newOffset) {
        buffer.putType(8, newOffset);
    }
}
