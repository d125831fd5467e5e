package selrovo;

import java.util.HashMap;
import java.util.Map;

/** A method of a pool class (declared or newly created). */
public class MethodWriter extends MethodRef3 {

    /** A new method: public abstract until a body or modifiers are set. */
    public MethodWriter(int k1, TypeInfo returnType, String name, char k2, TypeInfo[] params, int k3, TypeInfo declaring) {
        super(declaring, new MemberInfo(declaring.lookup((short) k1, k3, (short) k2).getConstantPool(), name,
                TypeUtil.methodDescriptor(returnType, params)));
        methodInfo.setAccessFlags(0x0401);
    }

    /** A copy of src for declaring; class names are renamed through map, src's class becomes declaring. */
    public MethodWriter(MethodWriter src, TypeInfo declaring, long k1, ChainedStringMap map, short k2) throws ProcessingException {
        super(declaring, null);
        Map names = new HashMap();
        if (map != null) {
            names.putAll(map);
        }
        names.put(TypeUtil.toInternalName(src.type.getName2()), TypeUtil.toInternalName(declaring.getName2()));
        try {
            methodInfo = new MemberInfo(declaring.lookup((short) 0, 0, (short) 0).getConstantPool(), src.methodInfo.getName(), src.methodInfo, names);
        } catch (AttributeRegistry e) {
            throw new ProcessingException(e.getMessage(), e);
        }
    }

    /** An existing method_info of declaring. */
    public MethodWriter(MemberInfo info, TypeInfo declaring) {
        super(declaring, info);
    }

    @Override
    public int hashCode() {
        return (type.getName2() + "." + methodInfo.getName() + methodInfo.getDescriptor()).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MethodWriter)) {
            return false;
        }
        MethodWriter other = (MethodWriter) obj;
        return other.type.getName2().equals(type.getName2()) && other.methodInfo.getName().equals(methodInfo.getName())
                && other.methodInfo.getDescriptor().equals(methodInfo.getDescriptor());
    }

    public TypeInfo getOwner() {
        return type;
    }

    public TypeInfo getOwnerType() {
        return type;
    }

    public TypeInfo getClassInfo() {
        return type;
    }

    public String getMappedName(int k1, byte k2, int k3) {
        return methodInfo.getName();
    }

    public String describeAt(char k1, short k2, int k3) {
        return format(k1, k2, k3);
    }

    public TypeInfo getReturnType() throws LoaderException {
        return TypeUtil.parseReturnType(methodInfo.getDescriptor(), type.getContext());
    }

    /** The return type, which the code after the call site must return. */
    public TypeInfo getBodyInfo() throws LoaderException {
        return getReturnType();
    }

    /** Renames the method. */
    public void setNamed(int k1, String name, short k2, short k3) {
        type.checkAccess((short) k1, k2, k3);
        methodInfo.setName(name);
    }

    /** Sets the source body (a block, compiled by BytecodeBuilder; the parameters are $1, $2...); null makes the method abstract. */
    public void setSignature(int k1, char k2, int k3, String body) throws LoaderException {
        type.checkAccess((short) k1, k3, (short) k2);
        if (body == null) {
            methodInfo.setAccessFlags(methodInfo.getAccessFlags() | 0x0400);
            return;
        }
        try {
            new BytecodeBuilder((short) k1, k3, type, k2).compileBody(k1, this, body, k2, (char) k3);
        } catch (VisitException e) {
            throw new LoaderException(format(k2, (short) k1, k3) + ": " + e.getMessage());
        }
    }
}
