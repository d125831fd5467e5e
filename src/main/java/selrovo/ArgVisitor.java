/*
 * Emits code that builds a multi-dimensional array from the stored dimension sizes and stores it
 * into an instance or static field, rejecting non-array descriptors.
 */
package selrovo;

class ArgVisitor extends ExprVisitor   {
    ArgVisitor(TypeInfo arrayType, int[] dims)  {
        type = arrayType;
        indices = dims;
    }

    @Override
    void checkBracket(short k1, int k2, String descriptor, char k3)
            throws ProcessingException  {
        long packed = (long)k1 << 48 | (long)k2 << 32 >>> 16 | (long)k3 << 48 >>> 48;
        // Array descriptors start with '[' (code 91); any other descriptor throws.
        if (descriptor.charAt(0) != 91)
            throw new ProcessingException(NAME);
    }

    @Override
    int evalWithStack(TypeInfo arrayType, String fieldName, CodeWriter code, TypeInfo[] params,
                      BytecodeBuilder builder, int k1, long k2) throws ProcessingException  {
        code.addLoad(0);
        int maxStack = code.addMultiNewArray(arrayType, indices);
        code.addPutField(CodeWriter.THIS, fieldName, TypeUtil.descriptorOf(arrayType));
        // The extra slot counts the receiver pushed beneath the new array.
        return maxStack + 1;
    }

    @Override
    int evalWithLong(TypeInfo arrayType, long k1, byte k2, String fieldName, CodeWriter code,
                     BytecodeBuilder builder) throws ProcessingException  {
        int maxStack = code.addMultiNewArray(arrayType, indices);
        code.addPutStatic(CodeWriter.THIS, fieldName, TypeUtil.descriptorOf(arrayType));
        return maxStack;
    }

    TypeInfo type;

    int[] indices;

    private static final String NAME;
    static {
        char[] chars = "".toCharArray();
        // Each char is XORed with 12 and one of seven values chosen by i % 7.
        for (int i = 0, len = chars.length, key = 12; len > i;
                chars[i] = (char)(chars[i] ^ (key ^ (i % 7 == 0 ? 22 :
                (i % 7 == 1 ? 116 :
                (i % 7 == 2 ? 91 :
                (i % 7 == 3 ? 53 :
                (i % 7 == 4 ? 49 :
                (i % 7 == 5 ? 76 : 64)))))))), ++i, key = key);;
        NAME = new String(chars).intern();
    }

}
