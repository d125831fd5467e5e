package selrovo;

import java.util.Collections;
import java.util.Map;

/** Conversions between descriptors and internal or Java class names, and class renaming inside descriptors. */
final class TypeUtil {

    private TypeUtil() {
    }

    /** java.lang.String to java/lang/String. */
    static String toInternalName(String className) {
        return className.replace('.', '/');
    }

    /** java/lang/String to java.lang.String. */
    static String toClassName(String internalName) {
        return internalName.replace('/', '.');
    }

    static String fromInternalName(String internalName) {
        return toClassName(internalName);
    }

    /** Renames one class (internal names) in a descriptor; returns the same string when nothing changes. */
    static String replaceInDescriptor(String desc, String oldName, String newName) {
        return remapDescriptor(desc, Collections.singletonMap(oldName, newName));
    }

    static String replaceClassName(String desc, String oldName, String newName) {
        return replaceInDescriptor(desc, oldName, newName);
    }

    static String renameType(String desc, String oldName, String newName) {
        return replaceInDescriptor(desc, oldName, newName);
    }

    /** Renames the classes (internal names, old to new) in a descriptor; returns the same string when nothing changes. */
    static String remapDescriptor(String desc, Map classMap) {
        if (desc == null || classMap == null) {
            return desc;
        }
        StringBuilder out = new StringBuilder();
        boolean changed = false;
        int i = 0;
        while (i < desc.length()) {
            char c = desc.charAt(i);
            out.append(c);
            i++;
            if (c == 'L') {
                int end = desc.indexOf(';', i);
                if (end < 0) {
                    out.append(desc, i, desc.length());
                    break;
                }
                String name = desc.substring(i, end);
                String newName = (String) classMap.get(name);
                if (newName != null && !newName.equals(name)) {
                    name = newName;
                    changed = true;
                }
                out.append(name).append(';');
                i = end + 1;
            }
        }
        return changed ? out.toString() : desc;
    }

    static String renameTypes(String desc, Map classMap) {
        return remapDescriptor(desc, classMap);
    }

    static String remap(String desc, Map classMap) {
        return remapDescriptor(desc, classMap);
    }

    /** Whether two method descriptors have the same parameters. */
    static boolean descriptorMatches(String desc1, String desc2) {
        return desc1.substring(0, desc1.indexOf(')') + 1).equals(desc2.substring(0, desc2.indexOf(')') + 1));
    }

    /** The descriptor of a type: I, [I, Ljava/lang/String;. */
    static String descriptorOf(TypeInfo type) {
        if (type instanceof FieldDescriptor) {
            return String.valueOf(((FieldDescriptor) type).getTypeCode());
        }
        return of(type.getName2());
    }

    static String toDescriptor(TypeInfo type) {
        return descriptorOf(type);
    }

    static String typeDescriptor(TypeInfo type) {
        return descriptorOf(type);
    }

    static String descriptor(TypeInfo type) {
        return descriptorOf(type);
    }

    /** The JVM name of a type: the internal name, or the descriptor of an array type. */
    static String nameOf(TypeInfo type) {
        if (type.isArray()) {
            return descriptorOf(type);
        }
        return toInternalName(type.getName2());
    }

    static String typeOf(TypeInfo type) {
        return nameOf(type);
    }

    /** The primitive type of a descriptor character, or null. */
    static TypeInfo typeOf(char c) {
        for (int i = 0; i < TypeInfo.primitives.length; i++) {
            FieldDescriptor p = (FieldDescriptor) TypeInfo.primitives[i];
            if (p.getTypeCode() == c) {
                return p;
            }
        }
        return null;
    }

    /** The descriptor of a Java type name such as int, java.lang.String[]. */
    static String of(String javaName) {
        int dims = 0;
        while (javaName.endsWith("[]")) {
            javaName = javaName.substring(0, javaName.length() - 2);
            dims++;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dims; i++) {
            sb.append('[');
        }
        String prim = null;
        for (int i = 0; i < TypeInfo.primitives.length; i++) {
            if (TypeInfo.primitives[i].getName2().equals(javaName)) {
                prim = String.valueOf(((FieldDescriptor) TypeInfo.primitives[i]).getTypeCode());
            }
        }
        if (prim != null) {
            sb.append(prim);
        } else {
            sb.append('L').append(toInternalName(javaName)).append(';');
        }
        return sb.toString();
    }

    static String toDescriptor(byte k1, int k2, String javaName, int k3) {
        return of(javaName);
    }

    static String formatType(byte k1, int k2, String javaName, int k3) {
        return of(javaName);
    }

    static String expand(byte k1, int k2, String javaName, int k3) {
        return of(javaName);
    }

    /** The Java name of the type at the start of a descriptor: I to int, [Ljava/lang/String; to java.lang.String[]. */
    static String toJavaName(String desc) {
        int dims = 0;
        while (desc.charAt(dims) == '[') {
            dims++;
        }
        char c = desc.charAt(dims);
        String name;
        if (c == 'L') {
            name = toClassName(desc.substring(dims + 1, desc.indexOf(';', dims)));
        } else {
            name = typeOf(c).getName2();
        }
        StringBuilder sb = new StringBuilder(name);
        for (int i = 0; i < dims; i++) {
            sb.append("[]");
        }
        return sb.toString();
    }

    static String toTypeName(char k1, long k2, String desc) {
        return toJavaName(desc);
    }

    static String describe(char k1, long k2, String desc) {
        return toJavaName(desc);
    }

    /** "(" + parameter descriptors + ")". */
    static String toParameterDescriptor(TypeInfo[] params) {
        StringBuilder sb = new StringBuilder("(");
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                sb.append(descriptorOf(params[i]));
            }
        }
        return sb.append(')').toString();
    }

    static String methodDescriptor(TypeInfo returnType, TypeInfo[] params) {
        return toParameterDescriptor(params) + descriptorOf(returnType);
    }

    /** The descriptor of a void method with the given parameters. */
    static String toDescriptor(TypeInfo[] params) {
        return toParameterDescriptor(params) + 'V';
    }

    /** Inserts the class (Java name) as the first parameter of a method descriptor. */
    static String buildDescriptor(String className, int k1, String desc, int k2, int k3) {
        return "(L" + toInternalName(className) + ";" + desc.substring(1);
    }

    /** End index (exclusive) of the type descriptor starting at i. */
    private static int typeEnd(String desc, int i) {
        while (desc.charAt(i) == '[') {
            i++;
        }
        if (desc.charAt(i) == 'L') {
            i = desc.indexOf(';', i);
        }
        return i + 1;
    }

    /** Number of parameters of a method descriptor. */
    static int countParams(int k1, int k2, String desc, int k3) {
        int n = 0;
        int i = 1;
        while (desc.charAt(i) != ')') {
            i = typeEnd(desc, i);
            n++;
        }
        return n;
    }

    /** The Java parameter list of a method descriptor, e.g. (int,java.lang.String). */
    static String toParameterList(String desc) {
        StringBuilder sb = new StringBuilder("(");
        int i = 1;
        while (desc.charAt(i) != ')') {
            int end = typeEnd(desc, i);
            if (i > 1) {
                sb.append(',');
            }
            sb.append(toJavaName(desc.substring(i, end)));
            i = end;
        }
        return sb.append(')').toString();
    }

    /** The type of a field descriptor, looked up in the class pool. */
    static TypeInfo parseType(String desc, ClassHolder pool) throws LoaderException {
        if (desc.length() == 1) {
            return typeOf(desc.charAt(0));
        }
        return pool.forName(toJavaName(desc));
    }

    /** The parameter types of a method descriptor, looked up in the class pool. */
    static TypeInfo[] parseParameters(int k1, String desc, short k2, short k3, ClassHolder pool) throws LoaderException {
        TypeInfo[] types = new TypeInfo[countParams(k1, k2, desc, k3)];
        int i = 1;
        for (int n = 0; n < types.length; n++) {
            int end = typeEnd(desc, i);
            types[n] = parseType(desc.substring(i, end), pool);
            i = end;
        }
        return types;
    }

    static TypeInfo[] resolveArgs(int k1, String desc, short k2, short k3, ClassHolder pool) throws LoaderException {
        return parseParameters(k1, desc, k2, k3, pool);
    }

    /** The return type of a method descriptor, looked up in the class pool. */
    static TypeInfo parseReturnType(String desc, ClassHolder pool) throws LoaderException {
        return parseType(desc.substring(desc.indexOf(')') + 1), pool);
    }
}
