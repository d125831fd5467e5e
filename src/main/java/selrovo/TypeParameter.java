package selrovo;

// Formal type parameter "<name>:<class bound>{:<interface bound>}" of a generic signature.
public class TypeParameter {
    String name;
    // null when the class bound is empty (only interface bounds)
    Printable classBound;
    Printable[] interfaceBounds;

    TypeParameter(String sig, int start, int colon, Printable classBound, Printable[] interfaceBounds) {
        this.name = sig.substring(start, colon);
        this.classBound = classBound;
        this.interfaceBounds = interfaceBounds;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(this.name);
        String sep = " extends ";
        if (this.classBound != null
                && !(this.interfaceBounds.length == 0 && "java.lang.Object".equals(this.classBound.toString()))) {
            buf.append(sep).append(this.classBound);
            sep = " & ";
        }
        for (int i = 0; i < this.interfaceBounds.length; i++) {
            buf.append(sep).append(this.interfaceBounds[i]);
            sep = " & ";
        }
        return buf.toString();
    }

    // Appends the declaration in signature form.
    void appendDeclaration(long keyHigh, char keyLow, StringBuffer buf) {
        buf.append(this.name).append(':');
        if (this.classBound != null) {
            this.classBound.appendTo(buf);
        }
        for (int i = 0; i < this.interfaceBounds.length; i++) {
            buf.append(':');
            this.interfaceBounds[i].appendTo(buf);
        }
    }

    // Appends "<A, B extends X>" (nothing when there are no type parameters).
    static void appendAll(StringBuffer buf, TypeParameter[] params, long keyHigh, short keyLow) {
        if (params.length == 0) {
            return;
        }
        buf.append('<');
        for (int i = 0; i < params.length; i++) {
            if (i > 0) {
                buf.append(", ");
            }
            buf.append(params[i]);
        }
        buf.append('>');
    }
}
