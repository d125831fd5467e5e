package selrovo;

/** Formats type lists as Java source text. */
final class TypeNames {

    private TypeNames() {
    }

    /** The parameter list as in source, e.g. "(int, java.lang.String)". */
    static String formatParameters(TypeInfo[] types) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(types[i].getJavaName());
        }
        return sb.append(')').toString();
    }
}
