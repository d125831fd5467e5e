package selrovo;

// The top type that fills fresh frame slots.
class BaseType2
{
    static final Expr EMPTY = Successor.TOP;
}
