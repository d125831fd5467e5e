/*
 * Stores a cast as a cons cell whose head is the type name (null for a primitive cast) and whose
 * tail is a one-element cell holding the operand, with the type tag and array depth kept in major
 * and minor.
 */
package selrovo;

/** Cast expression: type name list (or primitive tag in major), array dims (minor), operand. */
public class TypedNode extends ConsCell {
   protected int major;
   protected int minor;

   public TypedNode(ConsCell typeName, int dims, AbstractNode expr) {
      super(typeName, new ConsCell(expr));
      // This fixed tag marks the named-type form, where the primitive constructor would store its
      // own tag.
      this.major = 307;
      this.minor = dims;
   }

   public TypedNode(int typeTag, int dims, AbstractNode expr) {
      super(null, new ConsCell(expr));
      this.major = typeTag;
      this.minor = dims;
   }

   public ConsCell getTypeName() { return (ConsCell) getHead(); }
   public int getDimensions() { return minor; }
   public int getType() { return major; }
   public AbstractNode getExpression() { return getTail().getHead(); }

   public String describe(int k1, int k2, int k3) { return "cast:" + major + ":" + minor; }

   @Override
   public void accept(short keyHigh, EmptyVisitor visitor, long keyLow) throws VisitException {
      visitor.visitTypedNode(this);
   }
}
