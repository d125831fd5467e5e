package selrovo;

/** A constructor or class initializer of a pool class. */
public class ClassEntry extends MethodRef3 {

    /** A new public constructor taking the given parameters. */
    public ClassEntry(TypeInfo[] params, TypeInfo declaring, int k1, int k2) {
        super(declaring, new MemberInfo(declaring.lookup((short) k1, k2, (short) 0).getConstantPool(), "<init>",
                TypeUtil.methodDescriptor(TypeInfo.VOID, params)));
        methodInfo.setAccessFlags(0x0001);
    }

    /** An existing method_info of declaring. */
    public ClassEntry(MemberInfo info, TypeInfo declaring) {
        super(declaring, info);
    }

    public boolean isConstructor() {
        return "<init>".equals(methodInfo.getName());
    }
}
