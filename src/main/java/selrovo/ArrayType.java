/*
 * Wraps a constant-pool integer as a byte annotation value. getValue narrows the stored int, and
 * toString, write and resolveValue all read through it.
 */
package selrovo;

import java.io.IOException;
import java.lang.reflect.Method;

/** Annotation element value of tag 'B' (byte constant, held as a constant pool index). */
public class ArrayType extends BaseValue {
    public ArrayType(int index, ConstantPool2 constantPool) {
        super('B', index, constantPool);
    }

    public ArrayType(ConstantPool2 constantPool) {
        // Adds the integer 0 to the pool and uses its index, so a new value starts at zero.
        this(constantPool.addInteger(0), constantPool);
    }

    @Override
    Object resolveValue(ClassLoader classLoader, ClassHolder classHolder, Method method, int keyHigh, int keyLow) {
        return Byte.valueOf(getValue());
    }

    @Override
    Class loadClass(ClassLoader classLoader, short keyHigh, int keyMid, int keyLow) {
        return byte.class;
    }

    public byte getValue() {
        // The cast keeps the low 8 bits, so a stored 200 reads back as -56.
        return (byte) constantPool.getIntegerInfo(index);
    }

    @Override
    public String toString() {
        return Byte.toString(getValue());
    }

    @Override
    public void write(ConstantWriter writer) throws IOException {
        writer.writeByteValue(getValue());
    }

    @Override
    public void accept(TypeVisitor visitor) {
        visitor.visit(this);
    }
}
