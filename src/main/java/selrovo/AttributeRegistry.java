package selrovo;

/**
 * The checked "bad bytecode" error raised by frame analysis, instruction iteration, stack-map editing and
 * code rewriting. The name also serves the obfuscator's static flag holder: its getters return the
 * normal value, null, unless a caller sets it.
 */
public class AttributeRegistry extends Exception {

    private static Attribute2[] attributes;
    private static ControlFlag[] flags;

    public AttributeRegistry(String message) {
        super(message);
    }

    public AttributeRegistry(String message, Throwable cause) {
        super(message, cause);
    }

    /** An invalid opcode; the last three arguments only carry keys. */
    public AttributeRegistry(int opcode, int k1, short k2, char k3) {
        super(String.valueOf(opcode));
    }

    public static Attribute2[] getAttributes() {
        return attributes;
    }

    public static Attribute2[] current() {
        return attributes;
    }

    public static Attribute2[] all() {
        return attributes;
    }

    public static Attribute2[] standardAttributes() {
        return attributes;
    }

    public static Attribute2[] attributes() {
        return attributes;
    }

    public static Attribute2[] registered() {
        return attributes;
    }

    public static Attribute2[] defaultAttributes() {
        return attributes;
    }

    public static Attribute2[] getAll() {
        return attributes;
    }

    public static Attribute2[] currentGuard() {
        return attributes;
    }

    public static ControlFlag[] controlFlags() {
        return flags;
    }
}
