package selrovo;

import java.util.ArrayList;

// A control-flow graph node: a block with its successor and predecessor blocks and the catch entries
// (EntryReference) of the handlers covering it, owned by a Container.
public class GraphNode extends Edge implements Span
{
    Container owner;
    Edge[] successors = new Edge[0];
    Edge[] predecessors = new Edge[0];
    final ArrayList catches = new ArrayList();

    GraphNode(int position)
    {
        super(position);
    }

    public int getId()
    {
        return index;
    }

    public EntryReference[] getCatches()
    {
        return (EntryReference[]) catches.toArray(new EntryReference[catches.size()]);
    }

    Edge[] forwardEdges()
    {
        return successors;
    }
}
