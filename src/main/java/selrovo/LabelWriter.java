package selrovo;

// Shifts StackMapTable frame offsets in place after the padding of a switch at {@code position} changed by
// {@code length} bytes: frames past the switch move.
class LabelWriter extends FrameWriter
{
    LabelWriter(ClassSource attribute, int position, int length)
    {
        super(attribute, position, length, false);
    }
}
