package selrovo;

// Shifts StackMap offsets (frame offsets and uninitialized(new) offsets) lying past a switch instruction at
// {@code where} whose padding changed by {@code delta} bytes.
class ArrayOffsetHandler extends ByteCodeWriter
{
    private final int where;
    private final int delta;

    ArrayOffsetHandler(CodeAttribute attribute, int where, int delta)
    {
        super((char) 0, (short) 0, 0, attribute);
        this.where = where;
        this.delta = delta;
    }

    @Override
    public int processOffset(int pos, int offset, int count, short k1, int k2, int k3)
    {
        if (offset > where) {
            ByteUtil.writeShort(offset + delta, data, pos - 4);
        }
        return super.processOffset(pos, offset, count, k1, k2, k3);
    }

    @Override
    public void processUninitializedType(int pos, int newOffset)
    {
        if (newOffset > where) {
            ByteUtil.writeShort(newOffset + delta, data, pos + 1);
        }
    }
}
