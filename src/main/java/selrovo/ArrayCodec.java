/*
 * Rebuilds a StackMapTable frame by frame. toBytes copies the entry count, then decode calls one
 * hook per frame, and each hook appends the re-encoded frame to out. Only full frames can gain the
 * extra local; every other frame kind is copied with its own offset delta.
 */
package selrovo;

// Copies StackMapTable data, inserting the verification type (tag, value) as local number {@code index} into
// every full_frame that has at least {@code index} locals.
class ArrayCodec extends InstructionVisitor
{
    final int index;
    final int tag;
    final int value;
    final ByteVector out = new ByteVector();

    ArrayCodec(byte[] info, int index, int tag, int value)
    {
        super(info);
        this.index = index;
        this.tag = tag;
        this.value = value;
    }

    byte[] toBytes() throws AttributeRegistry
    {
        // The count is copied unchanged because each frame is re-emitted exactly once.
        out.putShort(ByteUtil.readUnsignedShort(data, 0));
        decode(0L, (short) 0);
        return out.toByteArray();
    }

    void putDelta(int type, int delta)
    {
        out.putByte(type);
        out.putShort(delta);
    }

    @Override
    public void sameFrame(short k1, short k2, int pos, int offsetDelta, int k3)
    {
        // Deltas 0–63 fit in the frame type byte itself. Larger ones use type 251
        // (same_frame_extended) with a u2 delta.
        if (offsetDelta < 64) {
            out.putByte(offsetDelta);
        } else {
            putDelta(251, offsetDelta);
        }
    }

    @Override
    public void sameLocalsStackItem(int pos, int offsetDelta, int tag, int value, short k1, int k2, int k3)
    {
        // Types 64–127 carry the delta as type minus 64, so delta 10 becomes 74. From 64 on, type
        // 247 carries the delta as a u2 instead.
        if (offsetDelta < 64) {
            out.putByte(64 + offsetDelta);
        } else {
            putDelta(247, offsetDelta);
        }
        out.putType(tag, value);
    }

    @Override
    public void chopFrame(long k1, int pos, int offsetDelta, byte k2, int chopped)
    {
        // Types 248–250 mean 251 minus the count of removed locals, so chopping 2 locals writes
        // 249.
        putDelta(251 - chopped, offsetDelta);
    }

    @Override
    public void appendFrame(int pos, int offsetDelta, int[] tags, short k1, int k2, int[] values, int k3)
    {
        // Types 252–254 mean 1–3 added locals, hence 251 plus the count.
        putDelta(251 + tags.length, offsetDelta);
        for (int i = 0; i < tags.length; i++) {
            out.putType(tags[i], values[i]);
        }
    }

    @Override
    public void fullFrame(long k1, int pos, int offsetDelta, int[] localTags, int k2, int[] localData,
                                 int[] stackTags, int[] stackData)
    {
        putDelta(255, offsetDelta);
        // With 2 locals, index 2 inserts after both and index 3 copies the frame unchanged.
        boolean insert = index >= 0 && index <= localTags.length;
        out.putShort(localTags.length + (insert ? 1 : 0));
        for (int i = 0; i < localTags.length; i++)
        {
            // Writing the new type before local i shifts it and every later local up by one.
            if (insert && i == index) {
                out.putType(tag, value);
            }
            out.putType(localTags[i], localData[i]);
        }
        // The loop never reaches i == length, so an insert at the end happens here.
        if (insert && index == localTags.length) {
            out.putType(tag, value);
        }
        putTypes(stackTags, stackData);
    }

    void putTypes(int[] tags, int[] values)
    {
        out.putShort(tags.length);
        for (int i = 0; i < tags.length; i++) {
            out.putType(tags[i], values[i]);
        }
    }
}
