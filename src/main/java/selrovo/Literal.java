package selrovo;

import java.util.HashSet;

// A fixed class type (by name) of the stack-map inference; tag 7 (Object).
public class Literal extends Expr
{
    private final String name;

    public Literal(String name)
    {
        this.name = name;
    }

    public int size()
    {
        return 7;
    }

    @Override
    public int arity()
    {
        return size();
    }

    // constant-pool index of the class; the short/int only carry keys
    public int resolve(short k1, ConstantPool2 pool, int k2, short k3)
    {
        return pool.add(name);
    }

    @Override
    public int transform(short k1, ConstantPool2 pool, int k2, short k3)
    {
        return resolve(k1, pool, k2, k3);
    }

    // the null type (tag 5)
    @Override
    public boolean isNullable()
    {
        return size() == 5;
    }

    @Override
    public Successor typeOf()
    {
        return null;
    }

    @Override
    public boolean isLeaf()
    {
        return false;
    }

    @Override
    public boolean matches(int k1, byte k2, Expr expected, int k3)
    {
        return expected instanceof Literal && name.equals(((Literal) expected).name) && size() == expected.arity();
    }

    @Override
    public String render(char k1, char k2, int k3)
    {
        return name;
    }

    // a fixed class type keeps its name
    @Override
    public void store(String info, short k1, char k2, int k3, ClassHolder holder) throws AttributeRegistry {}

    public Expr reuse(int level, short k1, short k2, int k3)
    {
        return this;
    }

    @Override
    public Expr reduce(int level, short k1, short k2, int k3)
    {
        return reuse(level, k1, k2, k3);
    }

    @Override
    String dump(char k1, int k2, HashSet seen, short k3)
    {
        return name;
    }
}
