package selrovo;

// A name map that renames nothing: every class name looked up in it is recorded (as a Java
// name), so values() lists the classes a class file refers to.
class CollectingSink extends ChainedStringMap {

    private final TypeInfo owner;

    CollectingSink(TypeInfo owner) {
        this.owner = owner;
    }

    @Override
    public Object get(Object name) {
        String javaName = TypeUtil.toClassName((String) name);
        if (!javaName.equals(owner.getName2())) {
            super.put(name, javaName);
        }
        return null;
    }
}
