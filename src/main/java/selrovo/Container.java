package selrovo;

import java.util.ArrayList;

// The control-flow graph of a method: the blocks (GraphNode) a SlotFactoryBase makes of its code, and the
// constant pool their catch types refer to. It answers the dominator and post-dominator trees.
public class Container
{
    private final ConstantPool2 constPool;
    final GraphNode[] blocks;

    public Container(MemberInfo method, SlotFactoryBase factory) throws AttributeRegistry
    {
        CodeAttribute2 code = (CodeAttribute2) Attribute2.find(method.getAttributes(), CodeAttribute2.ATTRIBUTE_NAME);
        this.constPool = method.getPool();
        this.blocks = (GraphNode[]) factory.makeBlocks(code.getCode(), code.getExceptionTable());
        for (int i = 0; i < blocks.length; i++)
        {
            blocks[i].owner = this;
        }
    }

    // the immediate dominator tree of the blocks, one node per block, rooted at the entry block
    public TreeNode2[] dominatorTree()
    {
        return tree(false);
    }

    // the immediate post-dominator tree of the blocks, rooted at the blocks that leave the method
    public TreeNode2[] postDominatorTree()
    {
        return tree(true);
    }

    private TreeNode2[] tree(boolean post)
    {
        TreeNode2[] nodes = new TreeNode2[blocks.length];
        ArrayList roots = new ArrayList();
        for (int i = 0; i < nodes.length; i++)
        {
            nodes[i] = new TreeNode2(blocks[i]);
            if (post ? blocks[i].successors.length == 0 : i == 0)
            {
                roots.add(nodes[i]);
            }
        }
        SlotResolver direction = post ? new ReverseAdjacency(this, nodes) : new ForwardAdjacency(this, nodes);
        int[] order = new int[nodes.length];
        boolean[] visited = new boolean[nodes.length];
        int counter = 0;
        for (Object root : roots)
        {
            counter = ((TreeNode2) root).assignPostOrder(null, visited, counter, order, direction);
        }
        for (boolean changed = true; changed; )
        {
            changed = false;
            visited = new boolean[nodes.length];
            for (Object root : roots)
            {
                changed |= ((TreeNode2) root).updateDominators(visited, order, direction);
            }
        }
        TreeNode2.build(nodes);
        return nodes;
    }

    Container pool()
    {
        return this;
    }

    // class name of a CONSTANT_Class entry
    String stringAt(int index)
    {
        return constPool.getClassName(index);
    }
}
