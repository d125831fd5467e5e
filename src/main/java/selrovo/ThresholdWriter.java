package selrovo;

class ThresholdWriter
        extends ByteArrayWriter
{
    private int maxDepth;
    private int kind;
    private int value;

    ThresholdWriter(CodeAttribute codeAttribute, int maxDepth, int kind, int value)
    {
        super(codeAttribute);
        this.maxDepth = maxDepth;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public int processTypeList(int source, int holder, int depth, boolean v) {
        Object[] guard = Attribute2.current();
        if (guard != null)
        {
            return v ? 1 : 0;
        }
        if (!v || depth < maxDepth)
        {
            return super.processTypeList(source, holder, depth, v);
        }

        // the list grows by one entry, inserted at maxDepth
        buffer.putShort(depth + 1);
        for (int index = 0; index < depth; index++)
        {
            if (index == maxDepth) {
                flushKind();
            }
            source = processType(index, source);
        }

        if (depth == maxDepth) {
            flushKind();
        }
        return source;
    }

    private void flushKind()
    {
        if (kind == 7) {
            buffer.putType(7, value);
        } else if (kind == 8) {
            buffer.putType(8, value);
        } else {
            buffer.putType(kind, 0);
        }
    }

    // copy of the StackMap data with the local inserted; the arguments only carry keys
    byte[] encode(char k1, int k2, int k3)
    {
        return toBytes(k1, k2, k3);
    }
}
