package selrovo;

// Target end of a Link: an index into the source node's constant pool (0 = any).
class Target
{
    int index;

    Target(int index)
    {
        this.index = index;
    }
}
