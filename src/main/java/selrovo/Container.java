package selrovo;

// The control-flow graph of a method: its blocks (GraphNode) and the constant pool their catch types refer to.
class Container
{
    private final ConstantPool2 constPool;
    GraphNode[] blocks;

    Container(ConstantPool2 constPool, GraphNode[] blocks)
    {
        this.constPool = constPool;
        this.blocks = blocks;
        for (int i = 0; i < blocks.length; i++)
        {
            blocks[i].index = i;
            blocks[i].owner = this;
        }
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
