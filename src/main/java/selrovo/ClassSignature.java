/*
 * Holds the parts of a parsed generic class signature and renders them as source-like text;
 * toString reads interfaces.length, so interfaces must be non-null, with an empty array meaning no
 * implements clause.
 */
package selrovo;

// Parsed generic class signature: type parameters, superclass and superinterfaces.
public class ClassSignature {
    TypeParameter[] typeParams;
    ClassTypeSignature superClass;
    ClassTypeSignature[] interfaces;

    ClassSignature(TypeParameter[] typeParams, ClassTypeSignature superClass, ClassTypeSignature[] interfaces) {
        this.typeParams = typeParams;
        this.superClass = superClass;
        this.interfaces = interfaces;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        TypeParameter.appendAll(buf, this.typeParams, 0L, (short) 0);
        // The space is added only when type parameters were written, so the text never starts with
        // a space.
        if (buf.length() > 0) {
            buf.append(' ');
        }
        buf.append("extends ").append(this.superClass);
        if (this.interfaces.length > 0) {
            buf.append(" implements ");
            JavaTypeSignature.appendAll((short) 0, (char) 0, buf, this.interfaces, 0);
        }
        return buf.toString();
    }
}
