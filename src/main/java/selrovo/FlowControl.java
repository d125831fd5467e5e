package selrovo;

/** Static flag holder left by the obfuscator: holds its normal value unless a caller sets it. */
public final class FlowControl {

    private static String[] flags;
    private static FlowMarker[] markers;

    public static String[] flags() {
        return flags;
    }

    public static FlowMarker[] getMarkers() {
        return markers;
    }
}
