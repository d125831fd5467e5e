/*
 * Annotation string element that stores only a constant-pool index. The text is read from the
 * pool's UTF-8 entry each time it is resolved, printed or written, and the runtime type is always
 * String.
 */
package selrovo;

import java.io.IOException;
import java.lang.reflect.Method;

/** Annotation element value of tag 's' (String constant, held as a constant pool index). */
public class StringWriter extends BaseValue {
    public StringWriter(int index, ConstantPool2 constantPool) {
        super('s', index, constantPool);
    }

    /**
     * Adds an empty UTF-8 entry to the pool and points at it.
     */
    public StringWriter(ConstantPool2 constantPool) {
        this(constantPool.addUtf8(""), constantPool);
    }

    @Override
    Object resolveValue(ClassLoader classLoader, ClassHolder classHolder, Method method, int keyHigh, int keyLow) {
        // The loader, holder and method are ignored: the value is just the pooled text.
        return getValue();
    }

    @Override
    Class loadClass(ClassLoader classLoader, short keyHigh, int keyMid, int keyLow) {
        return String.class;
    }

    public String getValue() {
        return constantPool.getUtf8(index);
    }

    @Override
    public String toString() {
        return "\"" + getValue() + "\"";
    }

    @Override
    public void write(ConstantWriter writer) throws IOException {
        writer.writeStringValue(getValue());
    }

    @Override
    public void accept(TypeVisitor visitor) {
        visitor.visit(this);
    }
}
