/*
 * Wraps a Class.getDeclaredMethod lookup as a PrivilegedExceptionAction for
 * AccessController.doPrivileged; run returns the Method matching the stored name and parameter
 * types, and lookup exceptions propagate.
 */
package selrovo;

import java.security.PrivilegedExceptionAction;

final class DeclaredMethodAction
    implements PrivilegedExceptionAction
{
    final Class declaringClass;

    final String methodName;

    final Class[] parameterTypes;

    DeclaredMethodAction(Class declaringClass, String methodName, Class[] parameterTypes) {
        this.declaringClass = declaringClass;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
    }

    @Override
    public Object run()
        throws Exception
    {
        return declaringClass.getDeclaredMethod(methodName, parameterTypes);
    }
}
