/*
 * Copies a StackMapTable while removing every operand stack entry uninitialized at the given new
 * instruction's offset; locals are copied unchanged.
 */
package selrovo;

// Copies StackMapTable data, dropping the stack entries uninitialized(newOffset) of one new instruction.
class PairCodec extends ArrayCodec
{
    PairCodec(byte[] info, int newOffset)
    {
        super(info, -1, 8, newOffset);
    }

    @Override
    public void sameLocalsStackItem(int pos, int offsetDelta, int tag, int value, short k1, int k2, int k3)
    {
        if (tag == 8 && value == this.value) {
            // A one-item frame whose only item is that uninitialized entry becomes a same frame
            // with the same offset delta.
            sameFrame(k1, (short) 0, pos, offsetDelta, k3);
        } else {
            super.sameLocalsStackItem(pos, offsetDelta, tag, value, k1, k2, k3);
        }
    }

    @Override
    public void fullFrame(long k1, int pos, int offsetDelta, int[] localTags, int k2, int[] localData,
                                 int[] stackTags, int[] stackData)
    {
        putDelta(255, offsetDelta);
        putTypes(localTags, localData);
        // The count must come before the entries, so a first pass counts the kept items; e.g.
        // stack [uninitialized(12), int] with value 12 writes 1, then int.
        int kept = 0;
        for (int i = 0; i < stackTags.length; i++) {
            if (!(stackTags[i] == 8 && stackData[i] == value)) {
                kept++;
            }
        }
        out.putShort(kept);
        for (int i = 0; i < stackTags.length; i++) {
            if (!(stackTags[i] == 8 && stackData[i] == value)) {
                out.putType(stackTags[i], stackData[i]);
            }
        }
    }
}
