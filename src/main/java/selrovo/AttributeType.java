package selrovo;

/** Element type of the obfuscator's flag array {@code VisitException.getAttributeTypes()}, which is normally null. */
public final class AttributeType {
}
