package selrovo;

// Walker over the entries of a CLDC StackMap attribute (CodeAttribute): per entry a u2 offset, a u2-counted
// list of local types and a u2-counted list of stack types. Subclasses override the hooks to copy or edit.
class ByteCodeWriter
{
    protected byte[] data;

    ByteCodeWriter(char k1, short k2, int k3, CodeAttribute attribute)
    {
        this.data = attribute.info;
    }

    // walks every entry; the arguments only carry keys
    public void process(byte k1, int k2, int k3)
    {
        int entries = ByteUtil.readUnsignedShort(data, 0);
        int pos = 2;
        for (int i = 0; i < entries; i++)
        {
            int offset = ByteUtil.readUnsignedShort(data, pos);
            int locals = ByteUtil.readUnsignedShort(data, pos + 2);
            pos = processOffset(pos + 4, offset, locals, (short) 0, 0, 0);
            int stack = ByteUtil.readUnsignedShort(data, pos);
            pos = processTypeEntries(pos + 2, offset, stack);
        }
    }

    // the locals of the entry at code offset {@code offset}; pos is just past the locals count
    public int processOffset(int pos, int offset, int count, short k1, int k2, int k3)
    {
        return processTypeList(pos, offset, count, true);
    }

    // the stack items of the entry at code offset {@code offset}
    public int processTypeEntries(int pos, int offset, int count)
    {
        return processTypeList(pos, offset, count, false);
    }

    public int processTypeList(int pos, int offset, int count, boolean locals)
    {
        for (int i = 0; i < count; i++) {
            pos = processType(i, pos);
        }
        return pos;
    }

    public int processType(int index, int pos)
    {
        byte tag = data[pos];
        if (tag == 7)
        {
            processObjectType(pos, ByteUtil.readUnsignedShort(data, pos + 1));
            return pos + 3;
        }
        if (tag == 8)
        {
            processUninitializedType(pos, ByteUtil.readUnsignedShort(data, pos + 1));
            return pos + 3;
        }
        processByte(pos, tag);
        return pos + 1;
    }

    public void processByte(int pos, byte tag) {}

    public void processObjectType(int pos, int classIndex) {}

    public void processUninitializedType(int pos, int newOffset) {}

    // runs the walk (editing data in place); the arguments only carry keys
    void writeWithLimit(byte k1, int k2, int k3) throws AttributeRegistry
    {
        process(k1, k2, k3);
    }
}
