package selrovo;

/**
 * Holds a start and an end index as two public mutable int fields.
 */
public class IndexRange
{
    public int rangeStart;
    public int rangeEnd;
}
