package selrovo;

import java.io.IOException;
import java.lang.reflect.Method;

/** Annotation element value of tag 'B' (byte constant, held as a constant pool index). */
public class ArrayType extends BaseValue {
    int index;

    public ArrayType(int index, ConstantPool2 constantPool) {
        super('B', constantPool);
        this.index = index;
    }

    public ArrayType(ConstantPool2 constantPool) {
        super('B', constantPool);
        setValue((byte) 0);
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
        return (byte) constantPool.getIntegerInfo(index);
    }

    public void setValue(byte value) {
        this.index = constantPool.addInteger(value);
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
