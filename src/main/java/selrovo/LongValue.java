/*
 * Holds a parsed integer literal as a long plus its type token; toString gives the decimal value
 * and accept hands the node to visitLongValue.
 */
package selrovo;

/** Integer literal leaf (int/long/char token in type). */
public class LongValue extends AbstractNode {
   protected long value;
   protected int type;

   public LongValue(long value, int type) { this.value = value; this.type = type; }

   public long getValue() { return value; }
   public int getType() { return type; }

   @Override
   public String toString() { return Long.toString(value); }

   @Override
   public void accept(short keyHigh, EmptyVisitor visitor, long keyLow) throws VisitException {
      visitor.visitLongValue(this);
   }
}
