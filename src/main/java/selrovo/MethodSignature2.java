package selrovo;

// The block class NodeFactory makes for the control-flow graph.
class MethodSignature2 extends GraphNode
{
    MethodSignature2(int position)
    {
        super(position);
    }
}
