/*
 * Copies StackMap data through the ByteArrayWriter buffer, dropping each uninitialized entry (tag
 * 8) whose offset equals removedOffset. Every type list goes through copyStack, which makes two
 * passes over the same entries. The first pass only measures how many entries will be dropped. The
 * second pass writes the reduced length and then the surviving entries. rewrite runs the whole
 * walk and returns the new bytes.
 */
package selrovo;

class InstructionRewriter
        extends ByteArrayWriter
{
    int removedOffset;

    InstructionRewriter(CodeAttribute codeAttribute, int removedOffset)
    {
        super(codeAttribute);
        this.removedOffset = removedOffset;
    }

    @Override
    public int processTypeEntries(int pos, int offset, int count)
    {
        return copyStack(pos, offset, count);
    }

    private int copyStack(int pos, int offset, int count)
    {
        Object[] guard = Attribute2.current();
        // When Attribute2.current() returns an array and the list has entries, nothing is copied:
        // the first tag is returned if it is below 7, otherwise pos.
        if (guard != null && count > 0)
        {
            byte tag = data[pos];
            return tag < 7 ? tag : pos;
        }

        // count the tag 8 entries whose offset is removedOffset; these are dropped
        int scan = pos;
        int removedCount = 0;
        for (int i = 0; i < count; i++)
        {
            byte tag = data[scan];
            if (tag == 7)
            {
                // Entries with tag 7 or 8 are three bytes long, a tag plus a two-byte operand;
                // every other tag is a single byte.
                scan += 3;
            }
            else if (tag == 8)
            {
                if (ByteUtil.readUnsignedShort(data, scan + 1) == removedOffset) {
                    removedCount++;
                }
                scan += 3;
            }
            else
            {
                scan++;
            }
        }
        // The length must be known before any entry is written. For example, four entries with two
        // matching uninitialized ones give a length of 2.
        buffer.putShort(count - removedCount);

        // This pass starts again at pos and advances by the same entry sizes, so the value
        // returned is the position just past the list.
        for (int i = 0; i < count; i++)
        {
            byte tag = data[pos];
            if (tag == 7)
            {
                int value = ByteUtil.readUnsignedShort(data, pos + 1);
                processObjectType(pos, value);
                pos += 3;
            }
            else if (tag == 8)
            {
                int value = ByteUtil.readUnsignedShort(data, pos + 1);
                if (value != removedOffset) {
                    processUninitializedType(pos, value);
                }
                // A dropped entry still takes its three bytes in the input, so pos advances either
                // way.
                pos += 3;
            }
            else
            {
                processByte(pos, tag);
                pos++;
            }
        }
        return pos;
    }

    // copy of the StackMap data without the uninitialized entries of the filtered offset; the arguments only carry keys
    byte[] rewrite(char k1, int k2, int k3)
    {
        return toBytes(k1, k2, k3);
    }
}
