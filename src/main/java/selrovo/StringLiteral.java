/*
 * Leaf node holding a string constant; toString wraps the raw value in double quotes, and accept
 * calls visitStringLiteral.
 */
package selrovo;

/** String literal leaf. */
public class StringLiteral extends AbstractNode {
   private final String value;

   public StringLiteral(String value) { this.value = value; }

   public String getValue() { return value; }

   @Override
   public String toString() { return "\"" + value + "\""; }

   @Override
   public void accept(short keyHigh, EmptyVisitor visitor, long keyLow) throws VisitException {
      visitor.visitStringLiteral(this);
   }
}
