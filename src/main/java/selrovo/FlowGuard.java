package selrovo;

/** Static flag holder left by the obfuscator: holds its normal value unless a caller sets it. */
public final class FlowGuard {

    private static String[] names;

    public static String[] getNames() {
        return names;
    }

    public static boolean isActive() {
        return names != null;
    }
}
