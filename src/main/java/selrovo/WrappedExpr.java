/*
 * Represents an array type whose element is another Reference, passing each operation down to that
 * element while adding one array level. Rendering and dumping prefix the element's result, store
 * strips one level off the name, and child and reduce pass a depth one deeper; wrap builds such a
 * type from an element.
 */
package selrovo;

import java.util.HashSet;

// The array type whose element type is an inferred type variable (the inverse of NodeWrapper).
public class WrappedExpr extends Reference
{
    private final Reference element;

    WrappedExpr(Reference element)
    {
        this.element = element;
    }

    public Expr getWrapped()
    {
        return element;
    }

    // the array type of element; the short/char/int only carry keys
    static Expr wrap(short k1, char k2, Expr element, int k3) throws AttributeRegistry
    {
        // For a NodeWrapper the wrapped expression is returned as it is, instead of adding a
        // level.
        if (element instanceof NodeWrapper) {
            return ((NodeWrapper) element).getWrapped();
        }
        if (element instanceof Reference) {
            return new WrappedExpr((Reference) element);
        }
        // A non-nullable Literal becomes a Literal of the array descriptor of its rendered name;
        // any other kind is rejected.
        if (element instanceof Literal && !element.isNullable()) {
            return new Literal(convertName(element.render((char) 0, (char) 0, 0), k3, 0L));
        }
        throw new AttributeRegistry("bad array element type: " + element);
    }

    // array descriptor of an element type name; the int/long only carry keys
    static String convertName(String elementName, int k1, long k2)
    {
        if (elementName.startsWith("[")) {
            return "[" + elementName;
        }
        return "[L" + elementName.replace('.', '/') + ";";
    }

    private static String elementName(String arrayName)
    {
        if (arrayName.length() > 1 && arrayName.charAt(0) == '[')
        {
            if (arrayName.charAt(1) == 'L') {
                return arrayName.substring(2, arrayName.length() - 1).replace('/', '.');
            }
            return arrayName.substring(1);
        }
        return "java.lang.Object";
    }

    @Override
    public void visit(short k1, short k2, int k3, Expr expr)
    {
        try {
            // The expression is wrapped in a NodeWrapper before it reaches the element, and the
            // checked AttributeRegistry is rethrown unchecked because visit declares no
            // exceptions.
            element.visit(k1, k2, k3, NodeWrapper.wrap(0, (short) 0, (char) 1, expr));
        } catch (AttributeRegistry e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String render(char k1, char k2, int k3)
    {
        return convertName(element.render(k1, k2, k3), k3, 0L);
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
    public void store(String name, short k1, char k2, int k3, ClassHolder holder) throws AttributeRegistry
    {
        element.store(elementName(name), k1, k2, k3, holder);
    }

    @Override
    protected SccNode child(int depth)
    {
        return element.child(depth + 1);
    }

    @Override
    public Expr reduce(int level, short k1, short k2, int k3) throws LoaderException
    {
        return element.reduce(level + 1, k1, k2, k3);
    }

    @Override
    String dump(char k1, int k2, HashSet seen, short k3)
    {
        return "[" + element.dump(k1, k2, seen, k3);
    }
}
