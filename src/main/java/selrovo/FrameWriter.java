package selrovo;

// Shifts StackMapTable frame offsets after a gap of {@code length} bytes was inserted at {@code position}: the
// offset_delta of the first frame past the gap (or at it, with {@code exclusive}) grows by the gap. A same_frame or
// same_locals_1_stack_item whose delta no longer fits in the frame type takes its extended form (u2 delta).
class FrameWriter extends InstructionVisitor
{
    final ClassSource attribute;
    final int position;
    final int length;
    final boolean exclusive;
    private int offset = -1;

    FrameWriter(ClassSource attribute, int position, int length, boolean exclusive)
    {
        super(attribute.info);
        this.attribute = attribute;
        this.position = position;
        this.length = length;
        this.exclusive = exclusive;
    }

    // the arguments only carry keys
    void write(short k1, int k2, int k3) throws AttributeRegistry
    {
        decode(k2, k1);
    }

    boolean moves(int frameOffset)
    {
        return exclusive ? frameOffset >= position : frameOffset > position;
    }

    @Override
    int decodeFrame(int pos) throws AttributeRegistry
    {
        int size = data.length;
        int next = super.decodeFrame(pos);
        return next + data.length - size; // past a frame that took its extended form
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
        if (type < 128 && delta >= 64)
        {
            byte[] wider = new byte[data.length + 2];
            System.arraycopy(data, 0, wider, 0, pos + 1);
            System.arraycopy(data, pos + 1, wider, pos + 3, data.length - pos - 1);
            wider[pos] = (byte) (type < 64 ? 251 : 247);
            attribute.info = data = wider;
            type = 247;
        }
        if (type < 64) {
            data[pos] = (byte) delta;
        }
        else if (type < 128) {
            data[pos] = (byte) (64 + delta);
        } else {
            ByteUtil.writeShort(delta, data, pos + 1);
        }
    }

    @Override
    public void sameFrame(short k1, short k2, int pos, int offsetDelta, int k3)
    {
        update(pos, offsetDelta);
    }

    @Override
    public void sameLocalsStackItem(int pos, int offsetDelta, int tag, int value, short k1, int k2, int k3)
    {
        update(pos, offsetDelta);
    }

    @Override
    public void chopFrame(long k1, int pos, int offsetDelta, byte k2, int chopped)
    {
        update(pos, offsetDelta);
    }

    @Override
    public void appendFrame(int pos, int offsetDelta, int[] tags, short k1, int k2, int[] values, int k3)
    {
        update(pos, offsetDelta);
    }

    @Override
    public void fullFrame(long k1, int pos, int offsetDelta, int[] localTags, int k2, int[] localData,
                                 int[] stackTags, int[] stackData)
    {
        update(pos, offsetDelta);
    }
}
