package selrovo;

// One exception handler of a method for the frame analyzer: the range [start, end), its handler and catch type.
final class TryBlock
{
    private final int start;
    private final int end;
    private final int handler;
    private final Cursor type;

    TryBlock(int start, int end, int handler, Cursor type, Object unused)
    {
        this.start = start;
        this.end = end;
        this.handler = handler;
        this.type = type;
    }

    static int getStart(TryBlock block)
    {
        return block.start;
    }

    static int getEnd(TryBlock block)
    {
        return block.end;
    }

    static int getHandler(TryBlock block)
    {
        return block.handler;
    }

    static Cursor getType(TryBlock block)
    {
        return block.type;
    }
}
