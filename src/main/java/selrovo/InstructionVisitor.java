/*
 * Subclasses override only the hooks they need. decode threads the position returned by each
 * decodeFrame call into the next one, so an override of decodeFrame must return where the
 * following frame begins. data is reachable by subclasses, which may rewrite bytes or swap in a
 * larger array mid-walk, as long as the returned positions account for the change.
 */
package selrovo;

// Walker over a StackMapTable attribute's data (ClassSource): decodes every stack_map_frame (JVMS 4.7.4) and its
// verification types (tags 0-8; 7 and 8 carry a u2) and calls one hook per frame kind. The short/long/byte
// parameters of the hooks only carry keys; pos is the position of the frame's type byte.
abstract class InstructionVisitor
{
    /**
     * Attribute body: a u2 number_of_entries, then the frames from index 2.
     */
    protected byte[] data;
    protected int frameCount;

    InstructionVisitor(byte[] data)
    {
        this.data = data;
    }

    // walks all frames; the arguments only carry keys
    public void decode(long k1, short k2) throws AttributeRegistry
    {
        frameCount = ByteUtil.readUnsignedShort(data, 0);
        int pos = 2;
        for (int i = 0; i < frameCount; i++) {
            pos = decodeFrame(pos);
        }
    }

    /**
     * Returns the position just past the frame at pos, after calling that frame's hook.
     */
    int decodeFrame(int pos) throws AttributeRegistry
    {
        // Frame-type byte ranges: 0-63 same_frame with the delta in the byte; 64-127 one stack
        // item with delta type-64; 128-246 reserved; 247 the extended item; 248-250 chop; 251
        // extended same; 252-254 append; 255 full.
        int type = data[pos] & 0xff;
        if (type < 64)
        {
            sameFrame((short) 0, (short) 0, pos, type, 0);
            return pos + 1;
        }
        if (type < 128)
        {
            int tag = data[pos + 1] & 0xff;
            int value = typeData(tag, pos + 1);
            sameLocalsStackItem(pos, type - 64, tag, value, (short) 0, 0, 0);
            // Type 70 with tag 7 gives delta 6 and spans 4 bytes.
            return pos + 1 + typeSize(tag);
        }
        if (type < 247) {
            // Reserved types raise AttributeRegistry and stop the walk.
            throw new AttributeRegistry("bad frame_type " + type);
        }
        // Every form from 247 up stores a u2 offset_delta right after the type byte.
        int delta = ByteUtil.readUnsignedShort(data, pos + 1);
        if (type == 247)
        {
            int tag = data[pos + 3] & 0xff;
            int value = typeData(tag, pos + 3);
            sameLocalsStackItem(pos, delta, tag, value, (short) 0, 0, 0);
            return pos + 3 + typeSize(tag);
        }
        if (type < 251)
        {
            // Type 248 drops 3 locals and 250 drops 1.
            chopFrame(0L, pos, delta, (byte) 0, 251 - type);
            return pos + 3;
        }
        if (type == 251)
        {
            sameFrame((short) 0, (short) 0, pos, delta, 0);
            return pos + 3;
        }
        if (type < 255)
        {
            // Type 252 adds 1 local and 254 adds 3.
            int appended = type - 251;
            int[] tags = new int[appended];
            int[] values = new int[appended];
            int next = readTypes(pos + 3, tags, values);
            appendFrame(pos, delta, tags, (short) 0, 0, values, 0);
            return next;
        }
        // full_frame holds a u2 local count, the locals, a u2 stack count and the stack items.
        int nLocals = ByteUtil.readUnsignedShort(data, pos + 3);
        int[] localTags = new int[nLocals];
        int[] localData = new int[nLocals];
        int next = readTypes(pos + 5, localTags, localData);
        int nStack = ByteUtil.readUnsignedShort(data, next);
        int[] stackTags = new int[nStack];
        int[] stackData = new int[nStack];
        next = readTypes(next + 2, stackTags, stackData);
        fullFrame(0L, pos, delta, localTags, 0, localData, stackTags, stackData);
        return next;
    }

    private int readTypes(int pos, int[] tags, int[] values)
    {
        for (int i = 0; i < tags.length; i++)
        {
            int tag = data[pos] & 0xff;
            tags[i] = tag;
            values[i] = typeData(tag, pos);
            pos += typeSize(tag);
        }
        return pos;
    }

    private int typeData(int tag, int pos)
    {
        visitType(pos, tag);
        // visitType runs before the u2 is read, so a subclass that rewrites the u2 there changes
        // the value returned. Object (7) carries a class pool index, Uninitialized (8) the offset
        // of its new instruction, and other tags yield 0.
        return tag == 7 || tag == 8 ? ByteUtil.readUnsignedShort(data, pos + 1) : 0;
    }

    static int typeSize(int tag)
    {
        return tag == 7 || tag == 8 ? 3 : 1;
    }

    // each verification type, at its tag byte
    void visitType(int pos, int tag) {}

    // same_frame and same_frame_extended
    public void sameFrame(short k1, short k2, int pos, int offsetDelta, int k3) {}

    // same_locals_1_stack_item(_extended)
    public void sameLocalsStackItem(int pos, int offsetDelta, int tag, int value, short k1, int k2, int k3) {}

    // chop_frame; chopped = number of locals removed
    public void chopFrame(long k1, int pos, int offsetDelta, byte k2, int chopped) {}

    // append_frame
    public void appendFrame(int pos, int offsetDelta, int[] tags, short k1, int k2, int[] values, int k3) {}

    // full_frame
    public void fullFrame(long k1, int pos, int offsetDelta, int[] localTags, int k2, int[] localData,
                                 int[] stackTags, int[] stackData) {}
}
