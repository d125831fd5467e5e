package selrovo;

/** An instruction filter that writes what it handles through a CodeWriter. */
abstract class AbstractVisitor {
    final MethodVisitorBase visitor;

    AbstractVisitor(MethodVisitorBase visitor) {
        this.visitor = visitor;
    }

    /** Writes the instruction if this filter handles it; the first and third arguments only carry keys. */
    protected abstract boolean visitInstruction(int k1, CodeWriter writer, long k2, int opcode);
}
