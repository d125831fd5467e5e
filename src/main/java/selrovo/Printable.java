package selrovo;

public abstract class Printable extends JavaTypeSignature {

    public String toText() {

        StringBuffer bf = new StringBuffer();

        appendTo(bf);

        return bf.toString();
    }
}
