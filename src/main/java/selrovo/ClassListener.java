package selrovo;

// Notified when a method is added to a class.
public interface ClassListener {
    void methodAdded(MethodWriter method);
}
