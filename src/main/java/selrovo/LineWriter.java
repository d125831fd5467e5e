package selrovo;

// Shifts StackMapTable frame offsets in place after a gap of {@code length} bytes was inserted at
// {@code position}: the offset_delta of the first frame at or past the gap grows by the gap.
class LineWriter extends InstructionVisitor
{
    final int position;
    final int length;
    private int offset = -1;

    LineWriter(ClassSource attribute, int position, int length)
    {
        super(attribute.info);
        this.position = position;
        this.length = length;
    }

    // the arguments only carry keys
    void write(long k1, short k2) throws AttributeRegistry
    {
        decode(k1, k2);
    }

    boolean moves(int frameOffset)
    {
        return frameOffset >= position;
    }

    private void update(int pos, int delta)
    {
        int previous = offset;
        offset += delta + 1;
        if (!(previous >= 0 && moves(previous)) && moves(offset)) {
            setDelta(pos, delta + length);
        }
    }

    private void setDelta(int pos, int delta)
    {
        int type = data[pos] & 0xff;
        if (type < 64 || (type < 128 && delta >= 64))
        {
            if (delta >= 64) {
                throw new IllegalStateException("offset_delta " + delta + " needs a wider frame");
            }
            data[pos] = (byte) delta;
        }
        else if (type < 128) {
            data[pos] = (byte) (64 + delta);
        } else {
            ByteUtil.writeShort(delta, data, pos + 1);
        }
    }

    @Override
    public void printLabel(short k1, short k2, int pos, int offsetDelta, int k3)
    {
        update(pos, offsetDelta);
    }

    @Override
    public void printInsn(int pos, int offsetDelta, int tag, int value, short k1, int k2, int k3)
    {
        update(pos, offsetDelta);
    }

    @Override
    public void printIntInsn(long k1, int pos, int offsetDelta, byte k2, int chopped)
    {
        update(pos, offsetDelta);
    }

    @Override
    public void printSwitch(int pos, int offsetDelta, int[] tags, short k1, int k2, int[] values, int k3)
    {
        update(pos, offsetDelta);
    }

    @Override
    public void printTableSwitch(long k1, int pos, int offsetDelta, int[] localTags, int k2, int[] localData,
                                 int[] stackTags, int[] stackData)
    {
        update(pos, offsetDelta);
    }
}
