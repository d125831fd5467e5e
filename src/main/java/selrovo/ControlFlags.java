package selrovo;

/** Static flag holder left by the obfuscator: holds its normal value unless a caller sets it. */
public final class ControlFlags {

    private static String[] flags;
    private static int mode = 1;

    public static String[] get() {
        return flags;
    }

    public static int getMode() {
        return mode;
    }
}
