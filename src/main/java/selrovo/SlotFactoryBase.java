package selrovo;

// Factory of control-flow blocks; subclasses choose the block class.
public abstract class SlotFactoryBase
{
    protected abstract Edge createElement(int pos);

    protected abstract Edge[] createArray(int n);
}
