/*
 * Runs reflective lookups and field writes directly when no SecurityManager is installed, and
 * inside AccessController.doPrivileged otherwise, through small action objects. getDeclaredMethod
 * and getDeclaredConstructor unwrap a PrivilegedActionException. A NoSuchMethodException cause is
 * rethrown as is, and any other cause is wrapped in RuntimeException. setFieldValue handles
 * IllegalAccessException the same way, but first returns without writing when
 * ControlFlags.getMode() is zero.
 */
package selrovo;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;

class ReflectionHelper {

    static Method[] getDeclaredMethods(final Class clazz) {
        if (System.getSecurityManager() == null) {
            return clazz.getDeclaredMethods();
        } else {
            // doPrivileged makes the permission check depend on this class's protection domain
            // rather than on every caller on the stack.
            return (Method[]) AccessController.doPrivileged(new DeclaredMethodsAction(clazz));
        }
    }

    static Constructor[] getDeclaredConstructors(final Class clazz) {
        if (System.getSecurityManager() == null) {
            return clazz.getDeclaredConstructors();
        } else {
            return (Constructor[]) AccessController.doPrivileged(new DeclaredConstructorsAction(clazz));
        }
    }

    static Method getDeclaredMethod(final Class clazz, final String name,
                                    final Class[] parameters)
            throws NoSuchMethodException {
        if (System.getSecurityManager() == null) {
            return clazz.getDeclaredMethod(name, parameters);
        } else {
            try {
                return (Method) AccessController.doPrivileged(new DeclaredMethodAction(clazz, name, parameters));
            } catch (final PrivilegedActionException pae) {
                // Unwrapping keeps the declared NoSuchMethodException contract the same on both
                // paths.
                if (pae.getCause() instanceof NoSuchMethodException) {
                    throw (NoSuchMethodException) pae.getCause();
                } else {
                    throw new RuntimeException(pae.getCause());
                }
            }
        }
    }

    /**
     * Mirrors getDeclaredMethod for constructors, with the same unwrapping of
     * PrivilegedActionException.
     */
    static Constructor getDeclaredConstructor(final Class clazz, final Class[] parameters)
            throws NoSuchMethodException {
        if (System.getSecurityManager() == null) {
            return clazz.getDeclaredConstructor(parameters);
        } else {
            try {
                return (Constructor) AccessController.doPrivileged(new GetConstructorAction(clazz, parameters));
            } catch (final PrivilegedActionException pae) {
                if (pae.getCause() instanceof NoSuchMethodException) {
                    throw (NoSuchMethodException) pae.getCause();
                } else {
                    throw new RuntimeException(pae.getCause());
                }
            }
        }
    }

    static void setAccessible(final AccessibleObject object, final boolean flag) {
        if (System.getSecurityManager() == null) {
            object.setAccessible(flag);
        } else {
            AccessController.doPrivileged(new SetAccessibleAction(object, flag));
        }
    }

    static void setFieldValue(final Field field, final Object object, final Object value)
            throws IllegalAccessException {
        // The mode is read before the SecurityManager check, so a zero mode skips both paths.
        int mode = ControlFlags.getMode();
        SecurityManager securityManager = System.getSecurityManager();
        // a zero mode leaves the field untouched
        if (mode == 0) {
            return;
        }
        if (securityManager == null) {
            field.set(object, value);
        } else {
            try {
                AccessController.doPrivileged(new FieldSetAction(field, object, value));
            } catch (final PrivilegedActionException pae) {
                // Only IllegalAccessException keeps its type; any other cause reaches the caller
                // as a RuntimeException.
                if (pae.getCause() instanceof IllegalAccessException) {
                    throw (IllegalAccessException) pae.getCause();
                } else {
                    throw new RuntimeException(pae.getCause());
                }
            }
        }
    }

}
