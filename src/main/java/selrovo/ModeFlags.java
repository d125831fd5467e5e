package selrovo;

/** Static flag holder left by the obfuscator: holds its normal value unless a caller sets it. */
public final class ModeFlags {

    private static String[] flags;

    public static String[] getFlags() {
        return flags;
    }
}
