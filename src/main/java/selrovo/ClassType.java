/*
 * Wraps a nested annotation as an element value tagged '@'. Resolving it builds a proxy from the
 * held AnnotationInstance with the given loader and holder. Loading a class goes through the type
 * name that the instance reports. Writing emits the annotation start marker before the instance's
 * own bytes. The key arguments are ignored throughout.
 */
package selrovo;

import java.io.IOException;
import java.lang.reflect.Method;

/** Annotation element value of tag '@': a nested annotation. */
public class ClassType extends BaseValue {
    AnnotationInstance value;

    public ClassType(AnnotationInstance value, ConstantPool2 constantPool) {
        super('@', constantPool);
        this.value = value;
    }

    @Override
    Object resolveValue(ClassLoader classLoader, ClassHolder classHolder, Method method, int keyHigh, int keyLow)
            throws ClassNotFoundException {
        return value.createProxy(classLoader, classHolder);
    }

    @Override
    Class loadClass(ClassLoader classLoader, short keyHigh, int keyMid, int keyLow) throws ClassNotFoundException {
        return loadClassByName(classLoader, 0, value.readTypeName(0L, (short) 0), 0L);
    }

    @Override
    public String toString() {
        return value.toString();
    }

    @Override
    public void write(ConstantWriter writer) throws IOException {
        writer.writeAnnotationStart();
        value.write(writer);
    }

    @Override
    public void accept(TypeVisitor visitor) {
        visitor.visit(this);
    }
}
