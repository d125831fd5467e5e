package selrovo;

// Array type of an element type for Expr.sync (see WrappedExpr.wrap).
class ExprConverter
{
    static Expr convert(short k1, char k2, Expr element, int k3) throws AttributeRegistry
    {
        return WrappedExpr.wrap(k1, k2, element, k3);
    }
}
