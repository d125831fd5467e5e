package selrovo;

/**
 * Turns a class name as written in source or in a class file ("a/b/C", "a.b.C[]", "int[][]") into the
 * binary name {@link Class#forName(String)} accepts ("a.b.C", "[La.b.C;", "[[I").
 */
final class ClassNameDecoder {

    private ClassNameDecoder() {
    }

    static String decode(String className) {
        String name = className.replace('/', '.');
        int dims = 0;
        while (name.endsWith("[]")) {
            name = name.substring(0, name.length() - 2);
            dims++;
        }
        if (dims == 0) {
            return name;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dims; i++) {
            sb.append('[');
        }
        switch (name) {
            case "boolean": return sb.append('Z').toString();
            case "byte": return sb.append('B').toString();
            case "char": return sb.append('C').toString();
            case "short": return sb.append('S').toString();
            case "int": return sb.append('I').toString();
            case "long": return sb.append('J').toString();
            case "float": return sb.append('F').toString();
            case "double": return sb.append('D').toString();
            default: return sb.append('L').append(name).append(';').toString();
        }
    }
}
