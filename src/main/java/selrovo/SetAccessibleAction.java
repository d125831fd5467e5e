/*
 * Wraps an accessible object and a flag so that run() applies setAccessible with that flag.
 */
package selrovo;

import java.lang.reflect.AccessibleObject;
import java.security.PrivilegedAction;

// Privileged setAccessible call.
final class SetAccessibleAction
    implements PrivilegedAction
{
    final AccessibleObject object;

    final boolean flag;

    SetAccessibleAction(AccessibleObject object, boolean flag) {
        this.object = object;
        this.flag = flag;
    }

    @Override
    public Object run() {
        object.setAccessible(flag);
        // The action has no result, so null is returned only to satisfy PrivilegedAction.
        return null;
    }
}
