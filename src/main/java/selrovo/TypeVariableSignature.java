/*
 * Holds a type variable's name cut from a signature string; toString gives the bare name and
 * appendTo writes it back in the T<name>; signature form.
 */
package selrovo;

// Type variable reference "T<name>;" of a generic signature.
public class TypeVariableSignature extends Printable {
    String name;

    TypeVariableSignature(String sig, int begin, int end) {
        this.name = sig.substring(begin, end);
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    void appendTo(StringBuffer buf) {
        buf.append('T').append(this.name).append(';');
    }
}
