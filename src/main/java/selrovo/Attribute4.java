package selrovo;

import java.util.HashSet;

// The uninitialized(offset) verification type of the stack-map inference: an object created by the new
// instruction at {@code offset} (tag 8), of class {@code value}, before its constructor ran.
public class Attribute4 extends Expr
{
    final int offset;
    private final String value;

    Attribute4(int offset, String value)
    {
        this.offset = offset;
        this.value = value;
    }

    // the class name; the arguments only carry keys
    public String getValue(char k1, char k2, int k3)
    {
        return value;
    }

    public Attribute4 copy(long k1, int k2)
    {
        return new Attribute4(offset, value);
    }

    public int getType()
    {
        return 8;
    }

    @Override
    public int arity()
    {
        return getType();
    }

    // the u2 of the verification type: the offset of the new instruction
    public int addConstants(short k1, ConstantPool2 pool, int k2, short k3)
    {
        return offset;
    }

    @Override
    public int transform(short k1, ConstantPool2 pool, int k2, short k3)
    {
        return addConstants(k1, pool, k2, k3);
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
        return expected instanceof Attribute4 && ((Attribute4) expected).offset == offset
               && ((Attribute4) expected).getType() == getType() && value.equals(((Attribute4) expected).value);
    }

    @Override
    public String render(char k1, char k2, int k3)
    {
        return getValue(k1, k2, k3);
    }

    @Override
    public void store(String info, short k1, char k2, int k3, ClassHolder holder) throws AttributeRegistry {}

    @Override
    public Expr reduce(int level, short k1, short k2, int k3)
    {
        return this;
    }

    String describe(char k1, int k2, HashSet seen, short k3)
    {
        return "uninit:" + value + "@" + offset;
    }

    @Override
    String dump(char k1, int k2, HashSet seen, short k3)
    {
        return describe(k1, k2, seen, k3);
    }
}
