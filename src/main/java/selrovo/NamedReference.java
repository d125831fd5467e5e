/*
 * Represents an enum-constant annotation element value by two constant pool indexes, one for the
 * enum type's descriptor and one for the constant's name. Resolving loads the enum class from the
 * Java type name and reads the public static field of that name. Writing emits the raw descriptor
 * and the name.
 */
package selrovo;

import java.io.IOException;
import java.lang.reflect.Method;

/** Annotation element value of tag 'e': an enum constant (type descriptor index and constant name index). */
public class NamedReference extends BaseValue {
    int typeIndex;
    int valueIndex;

    public NamedReference(int typeIndex, int valueIndex, ConstantPool2 constantPool) {
        super('e', constantPool);
        this.typeIndex = typeIndex;
        this.valueIndex = valueIndex;
    }

    public NamedReference(ConstantPool2 constantPool) {
        // Both indexes stay 0 here; setDescriptor fills the type index.
        super('e', constantPool);
    }

    /** Sets the enum type from its Java name. */
    public void setDescriptor(long keyHigh, String typeName, short keyLow) {
        // Stores the descriptor form of the Java name, which getType converts back.
        this.typeIndex = constantPool.addUtf8(TypeUtil.of(typeName));
    }

    public String getType() {
        return TypeUtil.toJavaName(constantPool.getUtf8(typeIndex));
    }

    public String getValue() {
        return constantPool.getUtf8(valueIndex);
    }

    @Override
    Object resolveValue(ClassLoader classLoader, ClassHolder classHolder, Method method, int keyHigh, int keyLow)
            throws ClassNotFoundException {
        Class type = loadClass(classLoader, (short) 0, 0, 0);
        try {
            return type.getField(getValue()).get(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Reflection failures are rethrown unchecked, with Type.CONSTANT as the message.
            throw new RuntimeException(getType() + "." + getValue(), e);
        }
    }

    @Override
    Class loadClass(ClassLoader classLoader, short keyHigh, int keyMid, int keyLow) throws ClassNotFoundException {
        return loadClassByName(classLoader, 0, getType(), 0L);
    }

    @Override
    public String toString() {
        return getType() + "." + getValue();
    }

    @Override
    public void write(ConstantWriter writer) throws IOException {
        writer.writeMemberRef(constantPool.getUtf8(typeIndex), getValue());
    }

    @Override
    public void accept(TypeVisitor visitor) {
        visitor.visit(this);
    }
}
