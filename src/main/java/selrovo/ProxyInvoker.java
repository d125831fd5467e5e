/*
 * Forwards each intercepted call by reflectively invoking forwarder on the same receiver with the
 * same arguments and returning its result.
 */
package selrovo;

import java.io.Serializable;
import java.lang.reflect.Method;

class ProxyInvoker implements Interceptor, Serializable {
  @Override
  public Object intercept(final Object self, final Method overridden
      , final Method forwarder, final Object[] args
  ) throws Exception {
    return forwarder.invoke(self, args);
  }
}
