package selrovo;

// Root of the generic-signature type model (JVMS 4.7.9.1): base types (CharNode) and reference types (Printable).
public abstract class JavaTypeSignature {

    // Appends this type in signature (descriptor) form.
    abstract void appendTo(StringBuffer buf);

    void appendDescriptor(StringBuffer buf) {
        appendTo(buf);
    }

    // Name as used by Class.forName-style lookups (nested classes joined with '$').
    public String resolveName(short keyHigh, int keyMid, short keyLow) {
        return toString();
    }

    // Appends the Java-ish forms of the types, separated by ", ".
    static void appendAll(short keyHigh, char keyMid, StringBuffer buf, JavaTypeSignature[] types, int keyLow) {
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                buf.append(", ");
            }
            buf.append(types[i]);
        }
    }
}
