package selrovo;

/** Conversions of class-file access flags. */
final class AccessFlags {

    private AccessFlags() {
    }

    /** The language modifiers of the access flags: the bits above strictfp (synthetic, annotation, enum) dropped. */
    static int toModifiers(int accessFlags) {
        return accessFlags & 0xfff;
    }

    /** The modifiers of a method's access flags as source text. */
    static String toSource(int accessFlags) {
        return FlagUtil.describe(toModifiers(accessFlags));
    }

    /** The flags of an accessor for a member: package access, the rest kept. */
    static int toAccessor(int accessFlags) {
        return accessFlags & ~0x7;
    }
}
