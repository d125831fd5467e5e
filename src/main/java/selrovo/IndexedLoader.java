/*
 * An ExprVisitor that holds one int and feeds it to every emission path: emitIndexed prepares,
 * pushes it and emits a CALL_OP invoke, emitSimple pushes it and emits a simple invoke, and
 * resolveIndex maps it through the constant pool. checkChar validates a descriptor's first
 * character and throws ProcessingException with the message built in the static initializer.
 */
package selrovo;

class IndexedLoader extends ExprVisitor {

    int value;

    IndexedLoader(int value) {
        this.value = value;
    }

    @Override
    void checkChar(short k1, int k2, String descriptor, char k3) throws ProcessingException {
        String[] strings = BaseType.getStrings();
        char first = descriptor.charAt(0);
        // the accepted character codes depend on k1 and on whether strings are present
        int expected = 73;
        // With getStrings() non-null only 73 passes; otherwise 73 and 83 pass, plus 66 and 67 when
        // k1 is non-negative, and finally 90.
        if (strings == null) {
            if (first == expected) {
                return;
            }
            expected = 83;
            if (k1 >= 0) {
                if (first == expected) {
                    return;
                }
                expected = 66;
                if (first == expected) {
                    return;
                }
                expected = 67;
            }
            if (first == expected) {
                return;
            }
            expected = 90;
        }
        // Reached with expected 73 when strings exist, or 90 after the null-strings chain; any
        // other first character throws.
        if (first != expected) {
            throw new ProcessingException(message);
        }
    }

    @Override
    int emitIndexed(TypeInfo type, String field, CodeWriter code, TypeInfo params[], BytecodeBuilder builder, int k1, long k2)
        throws ProcessingException
    {
        code.prepare(0);
        code.pushInt(value);
        code.invoke(CodeWriter.CALL_OP, field, TypeUtil.descriptorOf(type));
        // The fixed result is 2 here and 1 in emitSimple, independent of the stored value.
        return 2;
    }

    @Override
    int emitSimple(TypeInfo type, long k1, byte k2, String field, CodeWriter code, BytecodeBuilder builder)
        throws ProcessingException
    {
        code.pushInt(value);
        code.invokeSimple(CodeWriter.CALL_OP, field, TypeUtil.descriptorOf(type));
        return 1;
    }

    @Override
    int resolveIndex(ConstantPool2 pool, int k1, TypeInfo type, char k2, char k3)
    {
        // The result is whatever index the pool assigns to the stored value; the other arguments
        // are ignored.
        return pool.indexFor(value);
    }

    private static final String message;
    static 
    {
        char chars[] = "".toCharArray();
        int i = 0;
        // decode the message characters in place
        do {
            int key;
            // The key repeats every seven positions, so position 9 takes case 2 and key 15, and
            // that character is XORed with 73 ^ 15.
            switch (i % 7) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 67;
                    break;
                case 4:
                    key = 43;
                    break;
                case 5:
                    key = 116;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (73 ^ key));
            i++;
        } while (i < chars.length);
        // The interned result is the only text checkChar passes to ProcessingException.
        message = new String(chars).intern();
    }
}
