/*
 * Represents an int annotation element kept as a pool integer entry. Each call reads the entry
 * again, so the reflected value, text and written form follow the current pool contents, and the
 * reported class is primitive int.
 */
package selrovo;

import java.io.IOException;
import java.lang.reflect.Method;

/** Annotation element value of tag 'I' (int constant, held as a constant pool index). */
public class IntWriter extends BaseValue {
    public IntWriter(int index, ConstantPool2 constantPool) {
        super('I', index, constantPool);
    }

    public IntWriter(ConstantPool2 constantPool) {
        // Adds a new pool integer 0 and binds to its index.
        this(constantPool.addInteger(0), constantPool);
    }

    @Override
    Object resolveValue(ClassLoader classLoader, ClassHolder classHolder, Method method, int keyHigh, int keyLow) {
        return Integer.valueOf(getValue());
    }

    @Override
    Class loadClass(ClassLoader classLoader, short keyHigh, int keyMid, int keyLow) {
        return int.class;
    }

    public int getValue() {
        // Reads the pool entry on every call, so changing the entry changes this value.
        return constantPool.getIntegerInfo(index);
    }

    @Override
    public String toString() {
        return Integer.toString(getValue());
    }

    @Override
    public void write(ConstantWriter writer) throws IOException {
        writer.writeIntValue(getValue());
    }

    @Override
    public void accept(TypeVisitor visitor) {
        visitor.visit(this);
    }
}
