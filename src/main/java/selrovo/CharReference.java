/*
 * Wraps a char annotation value whose char is stored in the constant pool as an integer entry at
 * index; every accessor reads it through getValue.
 */
package selrovo;

import java.io.IOException;
import java.lang.reflect.Method;

/** Annotation element value of tag 'C' (char constant, held as a constant pool index). */
public class CharReference extends BaseValue {
    public CharReference(int index, ConstantPool2 constantPool) {
        super('C', index, constantPool);
    }

    public CharReference(ConstantPool2 constantPool) {
        // A new value starts as char 0, added to the pool as integer constant 0.
        this(constantPool.addInteger(0), constantPool);
    }

    @Override
    Object resolveValue(ClassLoader classLoader, ClassHolder classHolder, Method method, int keyHigh, int keyLow) {
        return Character.valueOf(getValue());
    }

    @Override
    Class loadClass(ClassLoader classLoader, short keyHigh, int keyMid, int keyLow) {
        return char.class;
    }

    public char getValue() {
        // The cast keeps the low 16 bits, so an integer entry of 65 yields 'A'.
        return (char) constantPool.getIntegerInfo(index);
    }

    @Override
    public String toString() {
        return Character.toString(getValue());
    }

    @Override
    public void write(ConstantWriter writer) throws IOException {
        writer.writeCharValue(getValue());
    }

    @Override
    public void accept(TypeVisitor visitor) {
        visitor.visit(this);
    }
}
