/*
 * Renders the signature as a String by having appendTo fill a new buffer.
 */
package selrovo;

public abstract class Printable extends JavaTypeSignature {

    public String toText() {

        StringBuffer buffer = new StringBuffer();

        appendTo(buffer);

        return buffer.toString();
    }
}
