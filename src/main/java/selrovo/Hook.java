/*
 * Contract for holding an Interceptor handler and an active flag, creating proxies, and looking
 * up, resolving or releasing a ClassHolder per ClassLoader.
 */
package selrovo;

import java.util.Map;

public interface Hook  {
    void setHandler(Interceptor handler);

    Interceptor getHandler();

    boolean isActive();

    void setActive(boolean active);

    ProxyClass createProxy(ClassLoader loader, ClassHolder parent);

    ClassHolder getLoader(ClassLoader loader);

    ClassHolder resolveLoader(ClassLoader loader);

    Map describe(short k1, long k2);

    void clear(long k1, int k2);

    void releaseLoader(ClassLoader loader);
}
