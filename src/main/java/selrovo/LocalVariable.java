package selrovo;

/** Declaration of a local: type token, class name, array dims, slot and name. */
public class LocalVariable extends AbstractNode {
   private final int sort;
   private final String className;
   private final int dims;
   private final int slot;
   private final NameNode name;

   public LocalVariable(int sort, String className, int dims, int slot, NameNode name) {
      this.sort = sort; this.className = className; this.dims = dims; this.slot = slot; this.name = name;
   }

   public int getOwner() { return sort; }
   public int getKind() { return dims; }
   public String getName() { return className; }
   public int getSlot() { return slot; }
   public NameNode getVariable() { return name; }

   /** Joins a name list (NameNodes) into one name with sep. */
   public static String toDotted(ConsCell name, char sep) {
      StringBuilder b = new StringBuilder();
      for (ConsCell c = name; c != null; c = c.getTail()) {
         if (b.length() > 0) b.append(sep);
         b.append(c.getHead());
      }
      return b.toString();
   }

   @Override
   public void accept(short keyHigh, EmptyVisitor visitor, long keyLow) throws VisitException {
      visitor.visitLocalVariable(this);
   }
}
