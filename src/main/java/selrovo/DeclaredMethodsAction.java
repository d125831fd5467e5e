/*
 * Calls Class.getDeclaredMethods on the stored type when run as a PrivilegedAction.
 */
package selrovo;

import java.security.PrivilegedAction;

final class DeclaredMethodsAction implements PrivilegedAction {
   final Class type;

   DeclaredMethodsAction(Class type) {
      this.type = type;
   }

   @Override
   public Object run() {
      return this.type.getDeclaredMethods();
   }
}
