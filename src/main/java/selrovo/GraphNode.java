package selrovo;

// A control-flow graph node: a block with its successor and predecessor blocks, owned by a Container.
class GraphNode extends Edge implements Span
{
    Container owner;
    Edge[] successors = new Edge[0];
    Edge[] backwardEdges = new Edge[0];

    GraphNode(int position)
    {
        super(position);
    }

    int getId()
    {
        return index;
    }

    Edge[] forwardEdges()
    {
        return successors;
    }
}
