/*
 * Copies StackMap data through the ByteArrayWriter buffer and inserts one extra type into each
 * locals list that has at least localIndex entries. The new entry takes position localIndex.
 * typeTag and typeData give its tag and operand. encode runs the walk and returns the new bytes.
 */
package selrovo;

class ThresholdWriter
        extends ByteArrayWriter
{
    private int localIndex;
    private int typeTag;
    private int typeData;

    ThresholdWriter(CodeAttribute codeAttribute, int localIndex, int typeTag, int typeData)
    {
        super(codeAttribute);
        this.localIndex = localIndex;
        this.typeTag = typeTag;
        this.typeData = typeData;
    }

    @Override
    public int processTypeList(int pos, int offset, int count, boolean locals) {
        Object[] guard = Attribute2.current();
        if (guard != null)
        {
            // When Attribute2.current() returns an array, nothing is written, and 1 is returned
            // for locals lists and 0 otherwise.
            return locals ? 1 : 0;
        }
        // Stack lists, and locals lists shorter than localIndex, are copied unchanged.
        if (!locals || count < localIndex)
        {
            return super.processTypeList(pos, offset, count, locals);
        }

        // the list grows by one entry, inserted at localIndex
        buffer.putShort(count + 1);
        for (int index = 0; index < count; index++)
        {
            // The new type goes before the entry now at localIndex. With localIndex 2 and three
            // entries, the order becomes 0, 1, new, 2.
            if (index == localIndex) {
                putInsertedType();
            }
            pos = processType(index, pos);
        }

        // When the list has exactly localIndex entries, the loop never reaches that index, so the
        // new type is appended at the end.
        if (count == localIndex) {
            putInsertedType();
        }
        return pos;
    }

    private void putInsertedType()
    {
        // Only tags 7 and 8 use typeData as the operand; for any other tag, typeData is ignored
        // and a zero is written.
        if (typeTag == 7) {
            buffer.putType(7, typeData);
        } else if (typeTag == 8) {
            buffer.putType(8, typeData);
        } else {
            buffer.putType(typeTag, 0);
        }
    }

    // copy of the StackMap data with the local inserted; the arguments only carry keys
    byte[] encode(char k1, int k2, int k3)
    {
        return toBytes(k1, k2, k3);
    }
}
