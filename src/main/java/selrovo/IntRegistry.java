package selrovo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

// A jsr/ret subroutine: its start, the offsets of the jsr instructions calling it and the locals it accesses.
class IntRegistry
{
    final int start;
    private final ArrayList<Integer> callers = new ArrayList<>();
    private final HashSet<Integer> locals = new HashSet<>();

    IntRegistry(int start, int callerPos)
    {
        this.start = start;
        callers.add(callerPos);
    }

    void addCaller(int pos)
    {
        callers.add(pos);
    }

    // records an access of local slot {@code local} inside the subroutine
    void addLocal(int local)
    {
        locals.add(local);
    }

    boolean usesLocal(int local)
    {
        return locals.contains(local);
    }

    Collection<Integer> getCallers()
    {
        return callers;
    }

    Collection<Integer> getLocals()
    {
        return locals;
    }
}
