package selrovo;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * The value of an annotation element (element_value of the class-file format): converts itself to the Java
 * object an annotation proxy returns, writes itself and accepts a visitor. Also holds a static flag array.
 */
public abstract class BaseValue {
    private static int[] flags = new int[2];

    protected ConstantPool2 constantPool;
    char tag;
    /** Constant pool index of the value, for the constant kinds (tags B C D F I J S Z s c). */
    int index;

    BaseValue(char tag, ConstantPool2 constantPool) {
        this.tag = tag;
        this.constantPool = constantPool;
    }

    BaseValue(char tag, int index, ConstantPool2 constantPool) {
        this(tag, constantPool);
        this.index = index;
    }

    /** The Java object for this value, as returned by the annotation proxy for the member method. */
    abstract Object resolveValue(ClassLoader classLoader, ClassHolder classHolder, Method method, int keyHigh, int keyLow)
            throws ClassNotFoundException;

    /** The Java type of this value. */
    abstract Class loadClass(ClassLoader classLoader, short keyHigh, int keyMid, int keyLow) throws ClassNotFoundException;

    public abstract void write(ConstantWriter writer) throws IOException;

    public abstract void accept(TypeVisitor visitor);

    /** Loads a class by its Java name; "[]" suffixes give array classes. */
    static Class loadClassByName(ClassLoader classLoader, int keyHigh, String name, long keyLow) throws ClassNotFoundException {
        switch (name) {
            case "boolean": return boolean.class;
            case "byte": return byte.class;
            case "char": return char.class;
            case "short": return short.class;
            case "int": return int.class;
            case "long": return long.class;
            case "float": return float.class;
            case "double": return double.class;
            case "void": return void.class;
            default: return Class.forName(ClassNameDecoder.decode(name), true, classLoader);
        }
    }

    /** The numeric constant at {@link #index}. */
    Number number() {
        return ((ConstantPool2.NumberEntry) constantPool.getItem(index)).value;
    }

    static int[] getFlags() {
        return flags;
    }

    static void setFlags(int[] value) {
        flags = value;
    }

    static int[] flowState() {
        return flags;
    }

    static int[] getFlowFlags() {
        return flags;
    }

    static int[] ids() {
        return flags;
    }
}
