/*
 * Wraps a method node and a one-cell argument list as coded value 67, holds the MethodMatch chosen
 * for it, and passes itself to visitTargetVisitor when visited.
 */
package selrovo;

public class TargetVisitor extends CodedValue {
    private TargetVisitor(AbstractNode node, ConsCell rest) {
        super(67, node, rest);
    }

    private MethodMatch target;

    public void setTarget(MethodMatch match) {
        target = match;
    }

    public MethodMatch getTarget() {
        return target;
    }

    public static TargetVisitor wrap(AbstractNode method, AbstractNode args) {
        return new TargetVisitor(method, new ConsCell(args));
    }

    @Override
    public void accept(short keyHigh, EmptyVisitor visitor, long keyLow) throws VisitException {
        // keyHigh fills the top 16 bits over keyLow's low 48 bits; after XOR, the result splits
        // into three visitor key pieces.
        long key = ((long)keyHigh << 48 | (keyLow << 16 >>> 16)) ^ 0x73c97f5fd1daL;
        visitor.visitTargetVisitor((short)(key >>> 48), (int)(key << 16 >>> 32), this, (short)(key << 48 >>> 48));
    }
}
