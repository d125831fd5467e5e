/*
 * Leaf holding one identifier string; toString returns it unchanged and accept hands the node to
 * the visitor's visitNameNode.
 */
package selrovo;

/** Identifier leaf of the snippet AST. */
public class NameNode extends AbstractNode {
   private final String name;

   public NameNode(String name) { this.name = name; }

   public String getName() { return name; }

   @Override
   public String toString() { return name; }

   @Override
   public void accept(short keyHigh, EmptyVisitor visitor, long keyLow) throws VisitException {
      visitor.visitNameNode(this);
   }
}
