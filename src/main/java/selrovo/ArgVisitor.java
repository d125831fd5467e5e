package selrovo;

class ArgVisitor extends ExprVisitor   {
    ArgVisitor(TypeInfo ci, int[] args)  {
        type = ci;
        indices = args;
    }

    @Override
    void checkBracket(short key, int opCode, String text, char value)
            throws ProcessingException  {
        long info = (long)key << 48 | (long)opCode << 32 >>> 16 | (long)value << 48 >>> 48;
        if (text.charAt(0) != 91)
            throw new ProcessingException(NAME);
    }

    @Override
    int evalWithStack(TypeInfo ci, String fieldName, CodeWriter code, TypeInfo[] context,
                      BytecodeBuilder toplvl, int cookie, long stockRef) throws ProcessingException  {
        code.addLoad(0);
        int maxStack = code.addMultiNewArray(ci, indices);
        code.addPutField(CodeWriter.THIS, fieldName, TypeUtil.descriptorOf(ci));
        return maxStack + 1;
    }

    @Override
    int evalWithLong(TypeInfo ci, long one, byte flags, String fieldName, CodeWriter code,
                     BytecodeBuilder toplvl) throws ProcessingException  {
        int maxStack = code.addMultiNewArray(ci, indices);
        code.addPutStatic(CodeWriter.THIS, fieldName, TypeUtil.descriptorOf(ci));
        return maxStack;
    }

    TypeInfo type;

    int[] indices;

    private static final String NAME;
    static {
        char[] chars = "".toCharArray();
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
