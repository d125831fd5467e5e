/*
 * Shared verification types for the frame writer. Each carries its StackMapTable tag as its arity,
 * compares by identity, and has no class name or pool entry.
 */
package selrovo;

import java.util.HashSet;

// A basic (non-reference) verification type of the stack-map inference: top, int, float, long, double, null,
// uninitializedThis; its arity is the StackMapTable tag.
public class Successor extends Expr
{
    static final Successor TOP = new Successor("top", 0);
    static final Successor INTEGER = new Successor("int", 1);
    static final Successor FLOAT = new Successor("float", 2);
    static final Successor DOUBLE = new Successor("double", 3);
    static final Successor LONG = new Successor("long", 4);

    private final String name;
    private final int tag;

    Successor(String name, int tag)
    {
        this.name = name;
        this.tag = tag;
    }

    @Override
    public int arity()
    {
        return tag;
    }

    /**
     * Basic types write nothing after their tag, so the pool index is 0; Registry.writeTypes only
     * asks for it when the tag is 7 or more.
     */
    @Override
    public int transform(short k1, ConstantPool2 pool, int k2, short k3)
    {
        return 0;
    }

    @Override
    public Successor typeOf()
    {
        return this;
    }

    @Override
    public boolean isLeaf()
    {
        return false;
    }

    /**
     * Matching is by identity, so two separately built instances with the same name never match.
     */
    @Override
    public boolean matches(int k1, byte k2, Expr expected, int k3)
    {
        return this == expected;
    }

    @Override
    public String render(char k1, char k2, int k3)
    {
        return name;
    }

    // a basic type takes no class name
    @Override
    public void store(String info, short k1, char k2, int k3, ClassHolder holder) throws AttributeRegistry
    {
        throw new AttributeRegistry("cannot set a class type on " + name);
    }

    /**
     * A basic type has nothing to simplify, so the same instance is returned at any level.
     */
    @Override
    public Expr reduce(int level, short k1, short k2, int k3)
    {
        return this;
    }

    @Override
    String dump(char k1, int k2, HashSet seen, short k3)
    {
        return name;
    }
}
