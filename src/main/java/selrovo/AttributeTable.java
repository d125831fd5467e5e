package selrovo;

/** Static flag holder left by the obfuscator: holds its normal value unless a caller sets it. */
public final class AttributeTable {

    private static Attribute2[] entries;

    public static Attribute2[] entries() {
        return entries;
    }
}
