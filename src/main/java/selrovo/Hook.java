package selrovo;

import java.util.Map;

public interface Hook  {
    void setHandler(Interceptor handler);

    Interceptor getHandler();

    boolean isActive();

    void setActive(boolean active);

    ProxyClass createProxy(ClassLoader loader, ClassHolder classBody);

    ClassHolder getLoader(ClassLoader loader);

    ClassHolder resolveLoader(ClassLoader loader);

    Map describe(short info, long parent);

    void clear(long ref, int key);

    void releaseLoader(ClassLoader loader);
}
