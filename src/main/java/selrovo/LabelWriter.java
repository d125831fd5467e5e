package selrovo;

// Shifts StackMapTable frame offsets in place after the padding of a switch at {@code position} changed by
// {@code length} bytes: frames past the switch move.
class LabelWriter extends LineWriter
{
    LabelWriter(ClassSource attribute, int position, int length)
    {
        super(attribute, position, length);
    }

    // the arguments only carry keys
    void write(short k1, int k2, int k3) throws AttributeRegistry
    {
        decode(k2, k1);
    }

    @Override
    boolean moves(int frameOffset)
    {
        return frameOffset > position;
    }
}
