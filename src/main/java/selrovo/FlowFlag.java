package selrovo;

/** Static flag holder left by the obfuscator: holds its normal value unless a caller sets it. */
public final class FlowFlag {

    private static boolean value;

    public static boolean get() {
        return value;
    }

    public static void set(boolean newValue) {
        value = newValue;
    }
}
