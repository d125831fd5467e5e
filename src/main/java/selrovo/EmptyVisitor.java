/*
 * Does nothing for every node kind of the snippet AST, so a subclass overrides only the kinds it
 * handles and the rest are skipped silently.
 */
package selrovo;

/** Base visitor of the snippet AST: one no-op visit method per node kind. */
public class EmptyVisitor {
   /**
    * The extra parameters sit in different positions in each method, so an override must copy the
    * exact signature; otherwise it only overloads, and the no-op still runs.
    */
   public void visitCodedValue(CodedValue node, char k1, int k2, short k3) throws VisitException {}
   public void visitConsCell(ConsCell node, int k1, int k2, short k3) throws VisitException {}
   public void visitNameDescriptor(char k1, NameDescriptor node, long k2) throws VisitException {}
   public void visitNumericValue(NumericValue node) throws VisitException {}
   public void visitTaggedValue(long k1, short k2, TaggedValue node) throws VisitException {}
   public void visitTargetVisitor(short k1, int k2, TargetVisitor node, short k3) throws VisitException {}
   public void visitTypedNode(TypedNode node) throws VisitException {}
   public void visitNameNode(NameNode node) throws VisitException {}
   public void visitStringLiteral(StringLiteral node) throws VisitException {}
   public void visitLongValue(LongValue node) throws VisitException {}
   public void visitReturnNode(ReturnNode node) throws VisitException {}
   public void visitLocalVariable(LocalVariable node) throws VisitException {}
}
