package selrovo;

// Hook attached to a class pool: told when it is attached and when the pool looks up a class.
public interface RuleHandler {
    void initialize(int keyHigh, int keyMid, ClassHolder holder, char keyLow) throws LoaderException;

    void handle(byte kind, ClassHolder holder, int keyHigh, int keyLow, String className);
}
