package selrovo;

// Shifts the offsets of the uninitialized verification types (the `new` instructions they name) in a
// StackMapTable after a gap of {@code length} bytes was inserted at {@code position}: the instruction at the
// position moves too, whatever the gap's flag (as in LimitedWriter for the CLDC StackMap).
class LineWriter extends InstructionVisitor
{
    final int position;
    final int length;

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

    @Override
    void visitType(int pos, int tag)
    {
        if (tag == 8) {
            int offset = ByteUtil.readUnsignedShort(data, pos + 1);
            if (offset >= position) {
                ByteUtil.writeShort(offset + length, data, pos + 1);
            }
        }
    }
}
