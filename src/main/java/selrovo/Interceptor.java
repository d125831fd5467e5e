/*
 * Single callback given the receiver, the overridden and forwarding methods, and the arguments.
 */
package selrovo;

import java.lang.reflect.Method;

public interface Interceptor  {
    Object intercept(Object self, Method overridden, Method forwarder, Object[] args) throws Throwable;
}
