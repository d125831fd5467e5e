package selrovo;

/** A class, member or resource that the type pool or class path cannot find or open. */
public class LoaderException extends Exception {

    public LoaderException(String message) {
        super(message);
    }
}
