/*
 * Return statement node: the optional returned expression is kept as the cell's head, and visitors
 * are routed to visitReturnNode.
 */
package selrovo;

/** return statement; the expression may be null. */
public class ReturnNode extends ConsCell {
   public ReturnNode(AbstractNode expression) { super(expression); }

   public AbstractNode getExpression() { return getHead(); }

   @Override
   public void accept(short keyHigh, EmptyVisitor visitor, long keyLow) throws VisitException {
      visitor.visitReturnNode(this);
   }
}
