/*
 * Represents a long annotation element value that is stored in the constant pool as an index.
 * Reading it boxes the pool number, its runtime class is the primitive long, and writing emits the
 * value through the constant writer.
 */
package selrovo;

import java.io.IOException;
import java.lang.reflect.Method;

/** Annotation element value of tag 'J' (long constant, held as a constant pool index). */
public class LongWriter extends BaseValue {
    public LongWriter(int index, ConstantPool2 constantPool) {
        super('J', index, constantPool);
    }

    public LongWriter(ConstantPool2 constantPool) {
        // Gives the value a fresh pool entry holding 0L, so a value built this way reads as 0.
        this(constantPool.addLong(0L), constantPool);
    }

    @Override
    Object resolveValue(ClassLoader classLoader, ClassHolder classHolder, Method method, int keyHigh, int keyLow) {
        return Long.valueOf(getValue());
    }

    @Override
    Class loadClass(ClassLoader classLoader, short keyHigh, int keyMid, int keyLow) {
        return long.class;
    }

    public long getValue() {
        return number().longValue();
    }

    @Override
    public String toString() {
        return Long.toString(getValue());
    }

    @Override
    public void write(ConstantWriter writer) throws IOException {
        writer.writeLongValue(getValue());
    }

    @Override
    public void accept(TypeVisitor visitor) {
        visitor.visit(this);
    }
}
