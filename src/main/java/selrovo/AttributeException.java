package selrovo;

/**
 * Exception type the obfuscator uses in its opaque control flow (never thrown in practice), and a static
 * flag holder: {@link #marker()} holds its normal value (null) unless set.
 */
public class AttributeException extends RuntimeException {

    private static Attribute2[] marker;

    public static Attribute2[] marker() {
        return marker;
    }
}
