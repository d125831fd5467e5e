package selrovo;

/**
 * Static flag holder left by the obfuscator: holds its normal value unless a caller sets it.
 * Also the element type of the flag array {@code AttributeRegistry.controlFlags()}, which is normally null.
 */
public final class ControlFlag {

    private static int value;

    public static int value() {
        return value;
    }
}
