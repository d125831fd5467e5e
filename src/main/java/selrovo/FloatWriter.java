/*
 * Annotation element value with tag 'F': BaseValue holds the float as a constant pool index. The
 * value is read through number() and can be returned boxed, as text, or written through
 * ConstantWriter. Its reflective type is float.class.
 */
package selrovo;

import java.io.IOException;
import java.lang.reflect.Method;

/** Annotation element value of tag 'F' (float constant, held as a constant pool index). */
public class FloatWriter extends BaseValue {
    public FloatWriter(int index, ConstantPool2 constantPool) {
        super('F', index, constantPool);
    }

    public FloatWriter(ConstantPool2 constantPool) {
        // Without a given value, a 0.0f entry is added to the pool, so the index points to a float
        // constant from the start.
        this(constantPool.addFloat(0.0F), constantPool);
    }

    @Override
    Object resolveValue(ClassLoader classLoader, ClassHolder classHolder, Method method, int keyHigh, int keyLow) {
        return Float.valueOf(getValue());
    }

    @Override
    Class loadClass(ClassLoader classLoader, short keyHigh, int keyMid, int keyLow) {
        return float.class;
    }

    public float getValue() {
        return number().floatValue();
    }

    @Override
    public String toString() {
        return Float.toString(getValue());
    }

    @Override
    public void write(ConstantWriter writer) throws IOException {
        writer.writeFloatValue(getValue());
    }

    @Override
    public void accept(TypeVisitor visitor) {
        visitor.visit(this);
    }
}
