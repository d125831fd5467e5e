package selrovo;

// Field initialisers for TypeInfo.addField / bindMethod, one factory for each kind.
public final class FieldIndex {
    private FieldIndex() {
    }

    /** The value of constructor parameter #index. */
    public static ExprVisitor of(int index) {
        CountEmitter initializer = new CountEmitter();
        initializer.count = index;
        return initializer;
    }

    /** An int constant (int, short, byte, char and boolean fields). */
    public static ExprVisitor ofInt(int value) {
        return new IndexedLoader(value);
    }

    public static ExprVisitor ofLong(long value) {
        return new OffsetWriter(value);
    }

    public static ExprVisitor ofString(String value) {
        return new OwnerMatchingEmitter(value);
    }

    /** A new array of the field's type with the given dimensions. */
    public static ExprVisitor ofArray(TypeInfo type, int[] dimensions) {
        return new ArgVisitor(type, dimensions);
    }

    /** A new array of the array type (e.g. int[]) with size elements. */
    public static ExprVisitor ofNewArray(TypeInfo arrayType, int size) {
        return new TargetEmitter(arrayType, size);
    }

    /** new type(strings), or with withParameters new type(strings, the constructor's parameters as Object[]); strings may be null. */
    public static ExprVisitor ofNew(TypeInfo type, String[] strings, boolean withParameters) {
        return fill(new StringArrayBuilder(), type, strings, withParameters);
    }

    /** The static call type.method(this [, strings] [, the constructor's parameters as Object[]]). */
    public static ExprVisitor ofCall(TypeInfo type, String method, String[] strings, boolean withParameters) {
        StringDecryptor initializer = new StringDecryptor();
        initializer.sourceName = method;
        return fill(initializer, type, strings, withParameters);
    }

    /** The value of a source expression. */
    public static ExprVisitor ofExpression(String source) {
        return new NameEmitter(source);
    }

    private static ExprVisitor fill(StringArrayBuilder initializer, TypeInfo type, String[] strings, boolean withParameters) {
        initializer.classRef = type;
        initializer.values = strings;
        initializer.enabled = withParameters;
        return initializer;
    }
}
