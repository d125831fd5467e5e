package selrovo;

/** Static flag holder left by the obfuscator: CodeEmitter and FieldWriteEmitter check the argument count and emit the array creation or field write only while it is non-null. */
public final class DecodeContext {

    private static String decodeKey = "";

    public static String getDecodeKey() {
        return decodeKey;
    }
}
