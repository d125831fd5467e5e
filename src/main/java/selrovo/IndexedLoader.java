package selrovo;

class IndexedLoader extends ExprVisitor {

    int index;

    IndexedLoader(int i) {
        index = i;
    }

    @Override
    void checkChar(short selector, int i, String s, char c) throws ProcessingException {
        String[] strings = BaseType.getStrings();
        char first = s.charAt(0);
        // the accepted character codes depend on the selector and on whether strings are present
        int expected = 73;
        if (strings == null) {
            if (first == expected) {
                return;
            }
            expected = 83;
            if (selector >= 0) {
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
        if (first != expected) {
            throw new ProcessingException(message);
        }
    }

    @Override
    int emitIndexed(TypeInfo typeinfo, String s, CodeWriter codewriter, TypeInfo types[], BytecodeBuilder bytecodebuilder, int i, long l)
        throws ProcessingException
    {
        codewriter.prepare(0);
        codewriter.pushInt(index);
        codewriter.invoke(CodeWriter.CALL_OP, s, TypeUtil.descriptorOf(typeinfo));
        return 2;
    }

    @Override
    int emitSimple(TypeInfo typeinfo, long l, byte b, String s, CodeWriter codewriter, BytecodeBuilder bytecodebuilder)
        throws ProcessingException
    {
        codewriter.pushInt(index);
        codewriter.invokeSimple(CodeWriter.CALL_OP, s, TypeUtil.descriptorOf(typeinfo));
        return 1;
    }

    @Override
    int resolveIndex(ConstantPool2 constantpool, int i, TypeInfo typeinfo, char c, char c1)
    {
        return constantpool.indexFor(index);
    }

    private static final String message;
    static 
    {
        char chars[] = "".toCharArray();
        int i = 0;
        // decode the message characters in place
        do {
            int key;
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
        message = new String(chars).intern();
    }
}
