/*
 * Represents a short annotation element kept as a pool integer entry. Each access reads the entry
 * again and narrows it to short, so the reflected value, the text and the written form always
 * agree.
 */
package selrovo;

import java.io.IOException;
import java.lang.reflect.Method;

/** Annotation element value of tag 'S' (short constant, held as a constant pool index). */
public class InnerClassType extends BaseValue {
    public InnerClassType(int index, ConstantPool2 constantPool) {
        super('S', index, constantPool);
    }

    public InnerClassType(ConstantPool2 constantPool) {
        // Adds a new pool integer 0 and binds to its index.
        this(constantPool.addInteger(0), constantPool);
    }

    @Override
    Object resolveValue(ClassLoader classLoader, ClassHolder classHolder, Method method, int keyHigh, int keyLow) {
        return Short.valueOf(getValue());
    }

    @Override
    Class loadClass(ClassLoader classLoader, short keyHigh, int keyMid, int keyLow) {
        return short.class;
    }

    public short getValue() {
        // The cast keeps the low 16 bits, so a pool integer of 70000 reads as 4464.
        return (short) constantPool.getIntegerInfo(index);
    }

    @Override
    public String toString() {
        return Short.toString(getValue());
    }

    @Override
    public void write(ConstantWriter writer) throws IOException {
        writer.writeShortValue(getValue());
    }

    @Override
    public void accept(TypeVisitor visitor) {
        visitor.visit(this);
    }
}
