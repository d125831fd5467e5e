package selrovo;

/** Element type of the obfuscator's marker array ({@link FlowControl#getMarkers()}), which is normally null. */
public final class FlowMarker {
}
