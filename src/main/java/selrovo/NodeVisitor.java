/*
 * Visitor callbacks, each given a ConsCell of arguments and allowed to throw VisitException.
 */
package selrovo;

public interface NodeVisitor {

    public void visitOperand(int k1, ProtocolHandler checker, int k2, ConsCell args, int k3) throws VisitException;

    public void visitInstruction(char k1, MethodCodeWriter gen, short k2, CodeWriter code, int k3, ConsCell args) throws VisitException;
}
