/*
 * Slot factory whose elements are MethodSignature2 objects built for a position, with arrays typed
 * MethodSignature2[].
 */
package selrovo;

public class NodeFactory
    extends SlotFactoryBase
{
    @Override
    protected Edge createElement(final int position) {
        return new MethodSignature2(position);
    }

    @Override
    protected Edge[] createArray(final int length) {
        return new MethodSignature2[length];
    }
}
