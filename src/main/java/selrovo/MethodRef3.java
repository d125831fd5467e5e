/*
 * Base for a method or constructor of a class in the type pool, pairing the declaring TypeInfo
 * with its method_info. Queries read the name, descriptor, access flags and attributes straight
 * from that MemberInfo, and the many aliases forward to a few core methods. Changes to the
 * modifiers or the thrown exceptions first call the declaring type's checkAccess and then rewrite
 * the method_info in place. The Signature attribute and other named attributes are read and
 * written as raw bytes.
 */
package selrovo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A behavior (method or constructor) of a pool class: wraps its method_info and the declaring type. */
public abstract class MethodRef3 extends BaseType {

    protected MemberInfo methodInfo;

    protected MethodRef3(TypeInfo declaring, MemberInfo info) {
        super(declaring);
        this.methodInfo = info;
    }

    public MemberInfo getMember() {
        return methodInfo;
    }

    public MemberInfo getMethodInfo() {
        return methodInfo;
    }

    public MemberInfo getMemberInfo() {
        return methodInfo;
    }

    public TypeInfo getDeclaringType() {
        return type;
    }

    public String getName(int k1, byte k2, int k3) {
        return methodInfo.getName();
    }

    public String getDescriptor() {
        return methodInfo.getDescriptor();
    }

    /** Declaring class, name and Java parameter list, for messages. */
    public String format(char k1, short k2, int k3) {
        String desc = methodInfo.getDescriptor();
        // E.g. a method run with descriptor (ILjava/lang/String;)V on class a.B gives a.B.run
        // followed by the parameter list that TypeUtil builds from the descriptor.
        return type.getName2() + "." + methodInfo.getName() + TypeUtil.toParameterList(desc);
    }

    @Override
    public int getModifiers() {
        // The method_info access flags are converted to Java modifier bits through AccessFlags.
        return AccessFlags.toModifiers(methodInfo.getAccessFlags());
    }

    public int getAccess() {
        return getModifiers();
    }

    public int getAccessFlags() {
        return getModifiers();
    }

    public int getFlags() {
        return getModifiers();
    }

    /** Sets the modifiers (Java modifier bits). */
    @Override
    public void writeOp(char k1, int modifiers, int k2, int k3) {
        // Runs the declaring type's checkAccess before the method_info is touched.
        type.checkAccess((short) k1, k2, (short) k3);
        methodInfo.setAccessFlags(modifiers);
    }

    public void setModifiers(char k1, int modifiers, int k2, int k3) {
        writeOp(k1, modifiers, k2, k3);
    }

    public void setAccessFlags(char k1, int modifiers, int k2, int k3) {
        writeOp(k1, modifiers, k2, k3);
    }

    public TypeInfo[] getParameterTypes() throws LoaderException {
        // Each call parses the descriptor anew into types resolved in the declaring type's
        // context.
        return TypeUtil.parseParameters(0, methodInfo.getDescriptor(), (short) 0, (short) 0, type.getContext());
    }

    public TypeInfo[] getParams() throws LoaderException {
        return getParameterTypes();
    }

    /** Replaces the Exceptions attribute of the method_info by the given exception classes. */
    public void setExceptionTypes(int k1, int k2, TypeInfo[] types, int k3) throws LoaderException {
        type.checkAccess((short) k1, k2, (short) k3);
        methodInfo.getAttribute(Expression.NAME); // removes the old Exceptions attribute
        // With null or no types, the method is left without an Exceptions attribute.
        if (types == null || types.length == 0) {
            return;
        }
        ConstantPool2 cp = methodInfo.getPool();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        try {
            // The attribute length comes first, then the count and one class index per type: two
            // types give a length of 2 + 2*2 = 6 bytes.
            out.writeInt(2 + types.length * 2);
            out.writeShort(types.length);
            for (int i = 0; i < types.length; i++) {
                // Each exception class is added to the method's own constant pool by its name.
                out.writeShort(cp.addClass(types[i].getName2()));
            }
            out.flush();
            methodInfo.addAttribute(new Expression(cp, cp.addUtf8(Expression.NAME),
                    new DataInputStream(new ByteArrayInputStream(bout.toByteArray()))));
        } catch (IOException e) {
            // The writes go to an in-memory buffer, so the IOException is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    public void setExceptions(int k1, int k2, TypeInfo[] types, int k3) throws LoaderException {
        setExceptionTypes(k1, k2, types, k3);
    }

    public void setAccess(int k1, int k2, TypeInfo[] types, int k3) throws LoaderException {
        setExceptionTypes(k1, k2, types, k3);
    }

    @Override
    protected void appendDetails(StringBuffer sb, int k1, byte k2, int k3) {
        sb.append(' ').append(methodInfo.getName()).append(' ').append(methodInfo.getDescriptor());
    }

    @Override
    public boolean matchesName(int k1, int k2, String name, short k3) {
        // True when the method's attributes hold at least one annotation found for the given name.
        return annotations(methodInfo.getAttributes(), name, null, false).length > 0;
    }

    @Override
    public Object loadValue(long k1, char k2, Class valueClass) throws ClassNotFoundException {
        Object[] found = annotations(methodInfo.getAttributes(), valueClass.getName(), type.getContext(), false);
        // Returns the first annotation of the requested class, or null when none is found.
        return found.length == 0 ? null : found[0];
    }

    @Override
    public Object[] getValues(byte k1, long k2) throws ClassNotFoundException {
        return annotations(methodInfo.getAttributes(), null, type.getContext(), false);
    }

    @Override
    public Object[] fetchArray(int k1, short k2, char k3) {
        return annotations(methodInfo.getAttributes(), null, type.getContext(), true);
    }

    @Override
    public String readString(int k1, byte k2, int k3) {
        return methodInfo.getName();
    }

    /** The method descriptor. */
    @Override
    public String getText() {
        return methodInfo.getDescriptor();
    }

    /** The generic signature (Signature attribute), or null. */
    @Override
    public String formatName(int k1, byte k2, int k3) {
        byte[] info = encodeBytes("Signature", 0L, (char) 0);
        // The Signature attribute body is a two-byte big-endian index of the UTF-8 signature
        // string.
        return info == null ? null : methodInfo.getPool().getUtf8(ByteUtil.readUnsignedShort(info, 0));
    }

    /** Sets the generic signature (Signature attribute). */
    @Override
    public void emit(char k1, long k2, String signature) {
        int index = methodInfo.getPool().addUtf8(signature);
        // Stores the index big-endian, e.g. index 300 becomes bytes 1 and 44.
        writeBytes("Signature", k1, k2, new byte[] { (byte) (index >>> 8), (byte) index });
    }

    /** Raw bytes of the named attribute, or null. */
    @Override
    public byte[] encodeBytes(String name, long k1, char k2) {
        Attribute2 attribute = methodInfo.findAttribute(name);
        return attribute == null ? null : attribute.getInfo((byte) 0, 0L);
    }

    @Override
    public void writeBytes(String name, char k1, long k2, byte[] data) {
        methodInfo.addAttribute(new Attribute2(methodInfo.getPool(), name, data));
    }
}
