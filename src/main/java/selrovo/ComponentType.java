package selrovo;

public class ComponentType extends ClassTypeSignature {
    ClassTypeSignature component;

    ComponentType(String packagePath, int file, int line, NameTag2[] paths, ClassTypeSignature component) {
        super(packagePath, file, line, paths);
        this.component = component;
    }

    public ComponentType(ClassTypeSignature derived, String context, NameTag2[] path) {
        super(context, path);
        this.component = derived;
    }

    @Override
    public ClassTypeSignature getComponent() {
        return this.component;
    }
}
