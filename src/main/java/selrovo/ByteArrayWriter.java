package selrovo;

class ByteArrayWriter
        extends ByteCodeWriter
{
    private static final long KEY = CachedBitKey.create(1171306388655885448L, -7756834860611275905L, null).mix(68491869996638L);

    ByteVector buffer;

    ByteArrayWriter(CodeAttribute codeAttribute)
    {
        super((char) (int) ((KEY ^ 0xc83c0973018L ^ 0x64aa8912513aL) >>> 48),
              (short) (int) ((KEY ^ 0xc83c0973018L ^ 0x64aa8912513aL) << 16 >>> 48),
              (int) ((KEY ^ 0xc83c0973018L ^ 0x64aa8912513aL) << 32 >>> 32),
              codeAttribute);
        this.buffer = new ByteVector();
    }

    byte[] toBytes(char opcode, int pos, int operand) {
        long packed = ((long) opcode << 48 | (long) pos << 32 >>> 16 | (long) operand << 48 >>> 48) ^ KEY ^ 0x4be2e037bf4L;
        process((byte) (int) (packed >>> 56), (int) (packed << 8 >>> 32), (int) (packed << 40 >>> 40));
        return buffer.toByteArray();
    }

    @Override
    public void process(byte opcode, int pos, int operand) {
        int offset = ByteUtil.readUnsignedShort(data, 0);
        buffer.putShort(offset);
        super.process(opcode, pos, operand & 0xFFFFFF);
    }

    @Override
    public int processOffset(int pos, int count, int offset, short instruction, int start, int arg) {
        buffer.putShort(count);
        return super.processOffset(pos, count, offset, instruction, start, arg & 0xFFFF);
    }

    @Override
    public int processTypeList(int pos, int count, int holder, boolean val) {
        buffer.putShort(holder);
        return super.processTypeList(pos, count, holder, val);
    }

    @Override
    public void processByte(int pos, byte b) {
        buffer.putType(b, 0);
    }

    @Override
    public void processObjectType(int pos, int v) {
        buffer.putType(7, v);
    }

    @Override
    public void processUninitializedType(int pos, int v) {
        buffer.putType(8, v);
    }
}
