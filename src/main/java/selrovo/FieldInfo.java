/*
 * Represents one field of a class model by pairing its field_info record, held as a ClassFile
 * object, with the declaring TypeInfo, which the superclass keeps as type. Name, descriptor,
 * access flags and attributes are read from and written to that record. The field type and
 * annotation classes are resolved through the declaring type's context. The signature getter and
 * setter build on the generic attribute helpers encodeBytes and writeBytes.
 */
package selrovo;

/** A field of a pool class: the field_info (ClassFile) and the declaring type. */
public class FieldInfo extends BaseType {

    protected ClassFile fieldInfo;

    /** A new field of the given type and name in declaring. */
    public FieldInfo(int k1, TypeInfo fieldType, short k2, String name, short k3, TypeInfo declaring) {
        super(declaring);
        // The new record uses the constant pool of the class that declaring.lookup returns, and
        // its descriptor is derived from fieldType.
        this.fieldInfo = new ClassFile(declaring.lookup(k2, k1, k3).getConstantPool(), name, TypeUtil.descriptorOf(fieldType));
    }

    /** An existing field_info of declaring. */
    public FieldInfo(ClassFile info, TypeInfo declaring) {
        super(declaring);
        this.fieldInfo = info;
    }

    /** The initializer hook of generated fields; none by default. */
    protected AbstractNode getHandler() {
        return null;
    }

    /** The field_info. */
    public ClassFile getOwner() {
        return fieldInfo;
    }

    /** The field type. */
    public TypeInfo getCodeBody() throws LoaderException {
        // The descriptor is parsed on each call, and class names are resolved in the declaring
        // type's context.
        return TypeUtil.parseType(fieldInfo.getDescriptor(), type.getContext());
    }

    public TypeInfo getDeclaringType() {
        return type;
    }

    public TypeInfo getDeclaringClass() {
        return type;
    }

    public String getName(int k1, byte k2, int k3) {
        return fieldInfo.getName();
    }

    @Override
    public int getModifiers() {
        // The record stores class-file access flags, which AccessFlags.toModifiers turns into the
        // modifier bits callers use.
        return AccessFlags.toModifiers(fieldInfo.getAccessFlags());
    }

    public int getAccess() {
        return getModifiers();
    }

    /** Sets the modifiers (Java modifier bits). */
    @Override
    public void writeOp(char k1, int modifiers, int k2, int k3) {
        // setModifiers and setAccess both come here; the declaring type's checkAccess runs before
        // the flags are stored.
        type.checkAccess((short) k1, k2, (short) k3);
        fieldInfo.setAccessFlags(modifiers);
    }

    public void setModifiers(char k1, int modifiers, int k2, int k3) {
        writeOp(k1, modifiers, k2, k3);
    }

    public void setAccess(char k1, int modifiers, int k2, int k3) {
        writeOp(k1, modifiers, k2, k3);
    }

    @Override
    protected void appendDetails(StringBuffer sb, int k1, byte k2, int k3) {
        sb.append(' ').append(fieldInfo.getName()).append(' ').append(fieldInfo.getDescriptor());
    }

    @Override
    public boolean matchesName(int k1, int k2, String name, short k3) {
        // Searches the record's attributes for annotations with the given class name; any match
        // makes the result true.
        return annotations(fieldInfo.getMembers(), name, null, false).length > 0;
    }

    @Override
    public Object loadValue(long k1, char k2, Class valueClass) throws ClassNotFoundException {
        // Returns the first annotation of the requested class, or null when there is none.
        Object[] found = annotations(fieldInfo.getMembers(), valueClass.getName(), type.getContext(), false);
        return found.length == 0 ? null : found[0];
    }

    @Override
    public Object[] getValues(byte k1, long k2) throws ClassNotFoundException {
        return annotations(fieldInfo.getMembers(), null, type.getContext(), false);
    }

    @Override
    public Object[] fetchArray(int k1, short k2, char k3) {
        // Differs from getValues only in passing true as the last argument.
        return annotations(fieldInfo.getMembers(), null, type.getContext(), true);
    }

    @Override
    public String readString(int k1, byte k2, int k3) {
        return fieldInfo.getName();
    }

    /** The field descriptor. */
    @Override
    public String getText() {
        return fieldInfo.getDescriptor();
    }

    /** The generic signature (Signature attribute), or null. */
    @Override
    public String formatName(int k1, byte k2, int k3) {
        byte[] info = encodeBytes("Signature", 0L, (char) 0);
        // The attribute body is a u2 index to the UTF-8 signature in the field's own pool.
        return info == null ? null : fieldInfo.getConstantPool().getUtf8(ByteUtil.readUnsignedShort(info, 0));
    }

    /** Sets the generic signature (Signature attribute). */
    @Override
    public void emit(char k1, long k2, String signature) {
        // The signature becomes a UTF-8 pool entry, and its index is written big-endian as the
        // two-byte attribute body.
        int index = fieldInfo.getConstantPool().addUtf8(signature);
        writeBytes("Signature", k1, k2, new byte[] { (byte) (index >>> 8), (byte) index });
    }

    /** Raw bytes of the named attribute, or null. */
    @Override
    public byte[] encodeBytes(String name, long k1, char k2) {
        Attribute2 attribute = fieldInfo.findField(name);
        return attribute == null ? null : attribute.getInfo((byte) 0, 0L);
    }

    @Override
    public void writeBytes(String name, char k1, long k2, byte[] data) {
        // The attribute is created in the field's own constant pool.
        fieldInfo.addMember(new Attribute2(fieldInfo.getConstantPool(), name, data));
    }
}
