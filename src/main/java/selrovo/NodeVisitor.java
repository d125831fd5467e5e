package selrovo;

public interface NodeVisitor {

    public void visitOperand(int s, ProtocolHandler j, int x, ConsCell k, int php) throws VisitException;

    public void visitInstruction(char c, MethodCodeWriter j, short x, CodeWriter pg, int i, ConsCell k) throws VisitException;
}
