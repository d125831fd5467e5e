package selrovo;

/** An attribute whose bytes cannot be copied into another constant pool. */
public class ParseException extends RuntimeException {

    public ParseException(String message) {
        super(message);
    }
}
