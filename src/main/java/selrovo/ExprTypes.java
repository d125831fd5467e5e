package selrovo;

// The type of a value whose merged basic types conflict (top).
class ExprTypes
{
    static final Expr MIXED = Successor.TOP;
}
