package selrovo;

// Shifts the offsets of the uninitialized verification types (the `new` instructions they name) in a
// StackMapTable after a gap of {@code length} bytes was inserted at {@code position}; with {@code exclusive} an
// offset at the position itself stays.
class FrameWriter extends InstructionVisitor
{
    final int position;
    final int length;
    final boolean exclusive;

    FrameWriter(ClassSource attribute, int position, int length, boolean exclusive)
    {
        super(attribute.info);
        this.position = position;
        this.length = length;
        this.exclusive = exclusive;
    }

    // the arguments only carry keys
    void write(short k1, int k2, int k3) throws AttributeRegistry
    {
        decode(k2, k1);
    }

    @Override
    void visitType(int pos, int tag)
    {
        if (tag == 8) {
            int offset = ByteUtil.readUnsignedShort(data, pos + 1);
            if (offset > position || (!exclusive && offset == position)) {
                ByteUtil.writeShort(offset + length, data, pos + 1);
            }
        }
    }
}
