package selrovo;

/** Static flag holder left by the obfuscator: holds its normal value unless a caller sets it. */
public final class FlowState {

    private static boolean active;

    public static boolean isActive() {
        return active;
    }
}
