package selrovo;

/** Static flag holder left by the obfuscator: holds its normal value unless a caller sets it. */
public final class DecodeContext {

    private static String decodeKey;

    public static String getDecodeKey() {
        return decodeKey;
    }
}
