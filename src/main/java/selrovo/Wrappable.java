package selrovo;

// Client-side remote stub: sent to the server as a NamedCode reference to the object index.
public interface Wrappable {
	int wrap();
}
