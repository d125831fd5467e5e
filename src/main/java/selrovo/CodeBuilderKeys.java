package selrovo;

/** Static flag holder left by the obfuscator: Range.update grows the locals and stack it records only while it is non-null. */
public final class CodeBuilderKeys {

    private static String decodeKey = "";

    public static String getDecodeKey() {
        return decodeKey;
    }
}
