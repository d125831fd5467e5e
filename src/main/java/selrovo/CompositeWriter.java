/*
 * Holds an annotation array value as a list of child element values. It turns that list into a
 * Java array, an array Class, text or its serialized form. setChildren records the first child as
 * elementType, and loadClass uses it to build the array class. resolveValue takes the component
 * type from the annotation method's return type instead. write emits the element count and then
 * each child, in order, through the same writer.
 */
package selrovo;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

/** Annotation element value of tag '[': an array of element values. */
public class CompositeWriter extends BaseValue {
    /**
     * The value used as a template for the component class. It is set by the two-argument
     * constructor or by setChildren from the first child, and stays null for an empty array built
     * with the one-argument constructor.
     */
    BaseValue elementType;
    BaseValue[] children;

    public CompositeWriter(ConstantPool2 constantPool) {
        super('[', constantPool);
    }

    public CompositeWriter(BaseValue elementType, ConstantPool2 constantPool) {
        super('[', constantPool);
        this.elementType = elementType;
    }

    public void setChildren(BaseValue[] children) {
        this.children = children;
        // A null or empty array keeps the earlier elementType, so an empty array made with the
        // two-argument constructor can still report its class.
        if (children != null && children.length > 0) {
            this.elementType = children[0];
        }
    }

    @Override
    Object resolveValue(ClassLoader classLoader, ClassHolder classHolder, Method method, int keyHigh, int keyLow)
            throws ClassNotFoundException {
        // Gives the component type of the declared return type, e.g. String for String[]. A
        // non-array return type gives null, and the exception then names the method and its return
        // type.
        Class component = method.getReturnType().getComponentType();
        if (component == null) {
            throw new RuntimeException(method.getName() + ": " + method.getReturnType().getName());
        }
        // Null children count as an empty array, so the result is a zero-length array rather than
        // a failure.
        int count = children == null ? 0 : children.length;
        Object array = Array.newInstance(component, count);
        for (int i = 0; i < count; i++) {
            // Array.set unwraps boxed values for primitive component types, e.g. an Integer stored
            // into an int[].
            Array.set(array, i, children[i].resolveValue(classLoader, classHolder, method, keyHigh, keyLow));
        }
        return array;
    }

    @Override
    Class loadClass(ClassLoader classLoader, short keyHigh, int keyMid, int keyLow) throws ClassNotFoundException {
        if (elementType == null) {
            throw new ClassNotFoundException("[");
        }
        // The zero-length array is created only to obtain its Class, e.g. String.class gives
        // String[].class.
        return Array.newInstance(elementType.loadClass(classLoader, keyHigh, keyMid, keyLow), 0).getClass();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer("{");
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (i > 0) {
                    buffer.append(", ");
                }
                buffer.append(children[i]);
            }
        }
        return buffer.append("}").toString();
    }

    @Override
    public void write(ConstantWriter writer) throws IOException {
        // Writes the count first and then the values, the layout of an array element value, with
        // null children written as zero values.
        int count = children == null ? 0 : children.length;
        writer.writeArrayStart(count);
        for (int i = 0; i < count; i++) {
            children[i].write(writer);
        }
    }

    @Override
    public void accept(TypeVisitor visitor) {
        visitor.visit(this);
    }
}
