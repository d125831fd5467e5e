/*
 * Class type signature nested in an outer class signature. It is built either from a begin/end
 * range of a signature string or from a name, and getComponent returns the outer signature.
 */
package selrovo;

public class ComponentType extends ClassTypeSignature {
    ClassTypeSignature outer;

    ComponentType(String sig, int begin, int end, NameTag2[] typeArgs, ClassTypeSignature outer) {
        super(sig, begin, end, typeArgs);
        this.outer = outer;
    }

    public ComponentType(ClassTypeSignature outer, String name, NameTag2[] typeArgs) {
        super(name, typeArgs);
        this.outer = outer;
    }

    @Override
    public ClassTypeSignature getComponent() {
        return this.outer;
    }
}
