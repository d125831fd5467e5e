package selrovo;

// Direction of the dominator computation: which edges lead away from and back to a node.
abstract class SlotResolver
{
    final TreeNode2[] nodes;

    SlotResolver(TreeNode2[] nodes)
    {
        this.nodes = nodes;
    }

    abstract Edge[] outgoing(TreeNode2 node);

    abstract Edge[] incoming(TreeNode2 node);

    TreeNode2 nodeOf(Edge edge)
    {
        return nodes[edge.index];
    }
}
