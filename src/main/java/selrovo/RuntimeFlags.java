package selrovo;

/** Static flag holder left by the obfuscator: holds its normal value unless a caller sets it. */
public final class RuntimeFlags {

    private static boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }
}
