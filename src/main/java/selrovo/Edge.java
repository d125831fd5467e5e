package selrovo;

// A basic block of a method's control-flow graph, numbered by index (its slot in the graph's node arrays).
class Edge
{
    int index;
    int position;

    Edge(int position)
    {
        this.position = position;
    }
}
