package selrovo;

/** Static flag holder left by the obfuscator: holds its normal value unless a caller sets it. */
public final class RuntimeFlag {

    private static boolean set;

    public static boolean isSet() {
        return set;
    }

    public static void set(boolean value) {
        set = value;
    }
}
