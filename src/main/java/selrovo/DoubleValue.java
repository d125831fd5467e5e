/*
 * Models an annotation element of tag 'D' whose double lives in the constant pool as an index.
 * getValue reads the number back through the base class, resolveValue boxes it for reflection, and
 * write hands it to a ConstantWriter.
 */
package selrovo;

import java.io.IOException;
import java.lang.reflect.Method;

/** Annotation element value of tag 'D' (double constant, held as a constant pool index). */
public class DoubleValue extends BaseValue {
    public DoubleValue(int index, ConstantPool2 constantPool) {
        super('D', index, constantPool);
    }

    public DoubleValue(ConstantPool2 constantPool) {
        // Adds 0.0 to the pool and takes that entry's index.
        this(constantPool.addDouble(0.0), constantPool);
    }

    @Override
    Object resolveValue(ClassLoader classLoader, ClassHolder classHolder, Method method, int keyHigh, int keyLow) {
        return Double.valueOf(getValue());
    }

    @Override
    Class loadClass(ClassLoader classLoader, short keyHigh, int keyMid, int keyLow) {
        return double.class;
    }

    public double getValue() {
        // Converts whatever number() returns to a double.
        return number().doubleValue();
    }

    @Override
    public String toString() {
        return Double.toString(getValue());
    }

    @Override
    public void write(ConstantWriter writer) throws IOException {
        writer.writeDoubleValue(getValue());
    }

    @Override
    public void accept(TypeVisitor visitor) {
        visitor.visit(this);
    }
}
