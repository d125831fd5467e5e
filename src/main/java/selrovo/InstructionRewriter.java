package selrovo;

class InstructionRewriter
        extends ByteArrayWriter
{
    int opcodeFilter;

    InstructionRewriter(CodeAttribute codeAttribute, int opcodeFilter)
    {
        super(codeAttribute);
        this.opcodeFilter = opcodeFilter;
    }

    @Override
    public int processTypeEntries(int bytesCopied, int codePosition, int instructionCount)
    {
        return rewriteRange(bytesCopied, codePosition, instructionCount);
    }

    private int rewriteRange(int bytesCopied, int codePosition, int instructionCount)
    {
        Object[] guard = Attribute2.current();
        if (guard != null && instructionCount > 0)
        {
            byte tag = data[bytesCopied];
            return tag < 7 ? tag : bytesCopied;
        }

        // count the tag 8 entries whose value matches the filter; these are dropped
        int pos = bytesCopied;
        int matchCount = 0;
        for (int i = 0; i < instructionCount; i++)
        {
            byte opcode = data[pos];
            if (opcode == 7)
            {
                pos += 3;
            }
            else if (opcode == 8)
            {
                if (ByteUtil.readUnsignedShort(data, pos + 1) == opcodeFilter) {
                    matchCount++;
                }
                pos += 3;
            }
            else
            {
                pos++;
            }
        }
        buffer.putShort(instructionCount - matchCount);

        for (int i = 0; i < instructionCount; i++)
        {
            byte opcode = data[bytesCopied];
            if (opcode == 7)
            {
                int value = ByteUtil.readUnsignedShort(data, bytesCopied + 1);
                processObjectType(bytesCopied, value);
                bytesCopied += 3;
            }
            else if (opcode == 8)
            {
                int value = ByteUtil.readUnsignedShort(data, bytesCopied + 1);
                if (value != opcodeFilter) {
                    processUninitializedType(bytesCopied, value);
                }
                bytesCopied += 3;
            }
            else
            {
                processByte(bytesCopied, opcode);
                bytesCopied++;
            }
        }
        return bytesCopied;
    }

    // copy of the StackMap data without the uninitialized entries of the filtered offset; the arguments only carry keys
    byte[] rewrite(char k1, int k2, int k3)
    {
        return toBytes(k1, k2, k3);
    }
}
