package selrovo;

import java.io.IOException;
import java.lang.reflect.Method;

/** Annotation element value of tag 'F' (float constant, held as a constant pool index). */
public class FloatWriter extends BaseValue {
    int index;

    public FloatWriter(int index, ConstantPool2 constantPool) {
        super('F', constantPool);
        this.index = index;
    }

    public FloatWriter(ConstantPool2 constantPool) {
        super('F', constantPool);
        setValue(0.0F);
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
        return number(index).floatValue();
    }

    public void setValue(float value) {
        this.index = constantPool.addFloat(value);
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
