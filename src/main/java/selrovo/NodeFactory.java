package selrovo;

public class NodeFactory
    extends SlotFactoryBase
{
    @Override
    protected Edge createElement(final int n) {
        return new MethodSignature2(n);
    }

    @Override
    protected Edge[] createArray(final int n) {
        return new MethodSignature2[n];
    }
}
