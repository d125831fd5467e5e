package selrovo;

/** Static flag holder left by the obfuscator: holds its normal value, null, unless a caller sets it. */
public final class AssemblyException {

    private static Attribute2[] guard;

    public static Attribute2[] getGuard() {
        return guard;
    }
}
