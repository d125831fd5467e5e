package selrovo;

/** Marker interface for the compiler's token users (CodedValue, TypeResolver). */
public interface ClassLookup {
}
