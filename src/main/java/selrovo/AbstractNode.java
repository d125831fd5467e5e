/*
 * Gives every AST node a visitor entry point and list links. The base links read as null, and
 * their setters throw, so only subclasses that override them can be chained.
 */
package selrovo;

/** Base of the snippet compiler's AST: cons cells and leaf literals, visited through accept. */
public abstract class AbstractNode {
   private static int flag = 1;

   public abstract void accept(short keyHigh, EmptyVisitor visitor, long keyLow) throws VisitException;

   public AbstractNode getParent() { return null; }
   public AbstractNode getNext() { return null; }
   public void setNext(AbstractNode node) { throw new UnsupportedOperationException(); }
   public void setParent(AbstractNode node) { throw new UnsupportedOperationException(); }

   /**
    * Keeps the text after the last dot, so a class in the default package keeps its whole name. A
    * nested class keeps its $ suffix, and the int arguments are unused.
    */
   protected String simpleName(int high, int mid, int low) {
      String n = getClass().getName();
      return n.substring(n.lastIndexOf('.') + 1);
   }

   public static int checkFlagValue() { return flag; }
   public static void setFlag(int value) { flag = value; }
}
