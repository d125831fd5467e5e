/*
 * Wraps Class.getDeclaredConstructor in a PrivilegedExceptionAction so the lookup can run through
 * AccessController.doPrivileged.
 */
package selrovo;

import java.security.PrivilegedExceptionAction;

// Privileged lookup of a declared constructor.
final class GetConstructorAction
    implements PrivilegedExceptionAction
{
    final Class declaringClass;

    final Class[] parameterTypes;

    GetConstructorAction(Class declaringClass, Class[] parameterTypes) {
        this.declaringClass = declaringClass;
        this.parameterTypes = parameterTypes;
    }

    @Override
    public Object run()
        throws Exception
    {
        // Matches parameter types exactly, finds non-public constructors too, and throws
        // NoSuchMethodException when none matches.
        return declaringClass.getDeclaredConstructor(parameterTypes);
    }
}
