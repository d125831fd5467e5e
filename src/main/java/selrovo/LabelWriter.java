package selrovo;

// Shifts StackMapTable frame offsets after the padding of a switch at {@code position} changed by
// {@code length} bytes: frames past the switch move, as FrameWriter moves them (a frame may take its extended form).
class LabelWriter extends FrameWriter
{
    LabelWriter(ClassSource attribute, int position, int length)
    {
        super(attribute, position, length, false);
    }
}
