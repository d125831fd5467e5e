package selrovo;

import java.io.IOException;
import java.lang.reflect.Method;

/** Annotation element value of tag 'S' (short constant, held as a constant pool index). */
public class InnerClassType extends BaseValue {
    int index;

    public InnerClassType(int index, ConstantPool2 constantPool) {
        super('S', constantPool);
        this.index = index;
    }

    public InnerClassType(ConstantPool2 constantPool) {
        super('S', constantPool);
        setValue((short) 0);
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
        return (short) constantPool.getIntegerInfo(index);
    }

    public void setValue(short value) {
        this.index = constantPool.addInteger(value);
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
