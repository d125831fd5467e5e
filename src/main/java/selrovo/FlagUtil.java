package selrovo;

import java.lang.reflect.Modifier;

/** Tests and text for Java modifier bits (the values of java.lang.reflect.Modifier). */
public final class FlagUtil {

    private FlagUtil() {
    }

    /** The modifiers as source text, e.g. "public static final". */
    public static String describe(int modifiers) {
        return Modifier.toString(modifiers);
    }

    public static boolean isPublic(int modifiers) {
        return (modifiers & Modifier.PUBLIC) != 0;
    }

    public static boolean isPrivate(int modifiers) {
        return (modifiers & Modifier.PRIVATE) != 0;
    }

    public static boolean isProtected(int modifiers) {
        return (modifiers & Modifier.PROTECTED) != 0;
    }

    public static boolean isStatic(int modifiers) {
        return (modifiers & Modifier.STATIC) != 0;
    }

    public static boolean isFinal(int modifiers) {
        return (modifiers & Modifier.FINAL) != 0;
    }

    public static boolean isAbstract(int modifiers) {
        return (modifiers & Modifier.ABSTRACT) != 0;
    }

    public static boolean isInterface(int modifiers) {
        return (modifiers & Modifier.INTERFACE) != 0;
    }

    /** True if the method is private: a call that is redirected to it must use invokespecial. */
    public static boolean hasFlag(int modifiers) {
        return isPrivate(modifiers);
    }

    /** True if the static bit is set (a nested type without an enclosing instance). */
    public static boolean hasFlags(int modifiers) {
        return isStatic(modifiers);
    }

    /** The invocation kind of a method: static or not; two methods can replace each other only if equal. */
    public static boolean kindOf(int modifiers) {
        return isStatic(modifiers);
    }

    /** True if the method is private (needs invokespecial, so a replacement must be private too). */
    public static boolean isWide(int modifiers) {
        return isPrivate(modifiers);
    }
}
