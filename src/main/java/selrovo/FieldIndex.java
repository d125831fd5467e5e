package selrovo;

// Field initialisers of generated classes: the value of constructor parameter #index.
final class FieldIndex {
    private FieldIndex() {
    }

    static ExprVisitor of(int index) {
        CountEmitter initializer = new CountEmitter();
        initializer.count = index;
        return initializer;
    }
}
