package selrovo;

// The subroutine record FlowGraphBuilder builds; FlowAnalyzer reads it as IntRegistry.
class BasicBlock extends IntRegistry
{
    BasicBlock(int start, int callerPos)
    {
        super(start, callerPos);
    }
}
