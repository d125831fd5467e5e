package selrovo;

// Class type "L<name><type arguments>;" of a generic signature; a nested one (ComponentType) keeps its outer class.
public class ClassTypeSignature extends Printable {
    // dotted name for a top-level class, simple name for a nested one
    String name;
    // null when there are no type arguments
    NameTag2[] typeArgs;

    ClassTypeSignature(String sig, int begin, int end, NameTag2[] typeArgs) {
        this.name = sig.substring(begin, end).replace('/', '.');
        this.typeArgs = typeArgs;
    }

    public ClassTypeSignature(String name, NameTag2[] typeArgs) {
        this.name = name;
        this.typeArgs = typeArgs;
    }

    static ClassTypeSignature create(String sig, int begin, int end, NameTag2[] typeArgs, ClassTypeSignature outer) {
        if (outer == null) {
            return new ClassTypeSignature(sig, begin, end, typeArgs);
        }
        return new ComponentType(sig, begin, end, typeArgs, outer);
    }

    // The enclosing class type of a nested class type, null for a top-level one.
    public ClassTypeSignature getComponent() {
        return null;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        ClassTypeSignature outer = getComponent();
        if (outer != null) {
            buf.append(outer).append('.');
        }
        buf.append(this.name);
        if (this.typeArgs != null) {
            buf.append('<');
            for (int i = 0; i < this.typeArgs.length; i++) {
                if (i > 0) {
                    buf.append(", ");
                }
                buf.append(this.typeArgs[i]);
            }
            buf.append('>');
        }
        return buf.toString();
    }

    @Override
    public String resolveName(short keyHigh, int keyMid, short keyLow) {
        ClassTypeSignature outer = getComponent();
        if (outer == null) {
            return this.name;
        }
        return outer.resolveName(keyHigh, keyMid, keyLow) + '$' + this.name;
    }

    @Override
    void appendTo(StringBuffer buf) {
        buf.append('L');
        appendBody(buf);
        buf.append(';');
    }

    private void appendBody(StringBuffer buf) {
        ClassTypeSignature outer = getComponent();
        if (outer == null) {
            buf.append(this.name.replace('.', '/'));
        } else {
            outer.appendBody(buf);
            // '.' must follow type arguments; otherwise keep the binary-name '$'
            buf.append(outer.typeArgs != null ? '.' : '$').append(this.name);
        }
        if (this.typeArgs != null) {
            NameTag2.appendList(buf, this.typeArgs);
        }
    }
}
