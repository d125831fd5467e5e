/*
 * A code visitor that replaces reads of one field, recorded at construction, with calls to a
 * static method on a named class. rewriteInvocation examines the instruction at the given
 * position. For a getfield or getstatic whose pool entry findMatchingOwner accepts, it overwrites
 * the instruction with invokestatic, and a getstatic first gets a one-byte instruction inserted
 * before it. findMatchingOwner and isSameOwner judge by name, owner and visibility whether the
 * referenced field is the recorded one. The new method descriptor is a prefix decrypted at class
 * load followed by the field's type descriptor.
 */
package selrovo;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class MethodRef extends BaseVisitor {
    /**
     * Name of the field whose reads are replaced, taken from the field passed to the constructor.
     */
    protected String targetName;
    protected TypeInfo targetType;
    /**
     * When set, only a reference naming the declaring class itself matches, and isSameOwner is not
     * consulted.
     */
    protected boolean isPrivate;
    /**
     * Class that holds the static replacement method.
     */
    protected String ownerClass;
    protected String methodName;
    private static final long seed = CachedBitKey.create(6345242109150437619L, -2831060504131347202L, null).derive(222150117271527L);
    /**
     * Decrypted once in the static initializer and put in front of the field type in every new
     * method descriptor.
     */
    private static final String prefix;

    public MethodRef(BaseVisitor next, FieldInfo field, char k1, String className, long k2, String methodName) {
        super(next);
        // k1 fills the top 16 bits and k2's low 48 bits fill the rest. After the XOR, bits 32 to
        // 63, bits 24 to 31 and the low 24 bits are passed to getName.
        long nameKey = ((long) k1 << 48 | k2 << 16 >>> 16) ^ seed ^ 0x4fb7981c92f2L;
        int nameKeyHigh = (int) (nameKey >>> 32);
        int nameKeyByte = (int) (nameKey << 32 >>> 56);
        this.ownerClass = className;
        this.methodName = methodName;
        this.targetType = field.getDeclaringClass();
        this.targetName = field.getName(nameKeyHigh, (byte) nameKeyByte, (int) (nameKey << 40 >>> 40));
        this.isPrivate = FlagUtil.isPrivate(field.getModifiers());
    }

    /**
     * Returns the fieldref's type descriptor when the entry at index has the given name and its
     * class is either type itself or, for a non-private field, a class that isSameOwner accepts. A
     * name mismatch, a rejected owner or a LoaderException gives null.
     */
    static String findMatchingOwner(ClassHolder holder, ConstantPool2 pool, TypeInfo type, String name, boolean isPrivate, int index) {
        // seed and two fixed constants fold into one key, which is split into top 16, middle 32
        // and low 16 bits for isSameOwner.
        long checkKey = seed ^ 0x63df031f9d63L ^ 0x28edc3613031L;
        int keyHigh = (int) (checkKey >>> 48);
        int keyMiddle = (int) (checkKey << 16 >>> 32);
        int keyLow = (int) (checkKey << 48 >>> 48);
        if (pool.getFieldrefName(index).equals(name)) {
            try {
                TypeInfo owner = holder.get(pool.getFieldrefClassName(index));
                if (owner != type && (isPrivate || !isSameOwner((char) keyHigh, owner, keyMiddle, (short) keyLow, type, name))) {
                    return null;
                }
                return pool.getFieldrefType(index);
            } catch (LoaderException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Accepts type only when its isAssignableFrom check against declaringType passes and the
     * member looked up by name on type reports declaringType as its declaring class. A
     * LoaderException counts as no match.
     */
    static boolean isSameOwner(char k1, TypeInfo type, int k2, short k3, TypeInfo declaringType, String name) {
        long mixedKey = ((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48) ^ seed;
        long subclassKey = mixedKey ^ 0x695475c77e48L;
        int subclassKeyHigh = (int) (subclassKey >>> 48);
        int subclassKeyMiddle = (int) (subclassKey << 16 >>> 32);
        int subclassKeyLow = (int) (subclassKey << 48 >>> 48);
        long fieldKey = mixedKey ^ 0x6db6f70ccd13L;
        int fieldKeyLow = (int) (fieldKey << 32 >>> 32);
        if (!type.isAssignableFrom((short) subclassKeyHigh, subclassKeyMiddle, (char) subclassKeyLow, declaringType)) {
            return false;
        }
        try {
            return type.getMethod(name, fieldKey >>> 32, fieldKeyLow).getDeclaringClass() == declaringType;
        } catch (LoaderException e) {
            return false;
        }
    }

    @Override
    public int rewriteInvocation(long key, TypeInfo type, int startPos, CodeWriter2 cw, ConstantPool2 pool, short keyPart) throws AttributeRegistry {
        // key's low 48 bits move up by 16 with keyPart's low 16 bits below them, and the three
        // parts of the result go to cw.next.
        long mixedKey = (key << 16 | (long) keyPart << 48 >>> 48) ^ 0x4cf72360365aL;
        int widePos = (int) (mixedKey >>> 32);
        int bytePos = (int) (mixedKey << 32 >>> 48);
        int shortPos = (int) (mixedKey << 48 >>> 48);
        int[] flowState = BaseVisitor.flowState();
        int opcode = cw.byteAt(startPos);
        if (flowState != null) {
            return opcode;
        }
        // only getfield (180) and getstatic (178) are rewritten
        if (opcode != 180 && opcode != 178) {
            // Any other instruction is left as it is, and its position is returned.
            return startPos;
        }
        String matchingOwner = findMatchingOwner(type.getContext(), pool, this.targetType, this.targetName, this.isPrivate, cw.u16bitAt(startPos + 1));
        // A reference that findMatchingOwner rejects is left unchanged when key is non-negative.
        if (key >= 0L && matchingOwner == null) {
            return startPos;
        }
        // getstatic leaves no object reference on the stack, so opcode 1 (aconst_null) is inserted
        // to push null where getfield would consume a receiver. cw.next then gives the shifted
        // position of the original instruction.
        if (opcode == 178) {
            cw.move(startPos);
            cw.writeByte(1, cw.insertGap(1));
            startPos = cw.next(widePos, (char) bytePos, (char) shortPos);
        }
        // The three-byte getfield or getstatic is overwritten in place by a three-byte
        // invokestatic (184) naming the new method reference, so the code length stays the same
        // apart from the gap inserted above.
        int methodRef = pool.addMethodrefInfo(pool.addClassInfo(this.ownerClass), this.methodName, prefix + matchingOwner);
        cw.writeByte(184, startPos);
        cw.write16bit(methodRef, startPos + 1);
        return startPos;
    }

    // Decodes UTF-8 style bytes into a string
    private static String decode(byte[] bs) {
        int count = 0;
        int length;
        char[] cs = new char[length = bs.length];
        for (int pos = 0; pos < length; pos++) {
            int value;
            if ((value = 0xff & bs[pos]) < 192) {
                cs[count++] = (char) value;
            } else if (value < 224) {
                char high = (char) ((char) (value & 0x1f) << 6);
                pos++;
                char combined = (char) (high | (char) (bs[pos] & 0x3f));
                cs[count++] = combined;
            } else if (pos < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                pos++;
                char middle = (char) (high | (char) (bs[pos] & 0x3f) << 6);
                pos++;
                char combined = (char) (middle | (char) (bs[pos] & 0x3f));
                cs[count++] = combined;
            }
        }
        return new String(cs, 0, count);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        try {
            // Key used only to decrypt prefix, once, at class load.
            long keySeed = seed ^ 0x16ac30710a52L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (keySeed >>> 56));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((int) ((keySeed << (i * 8)) >>> 56));
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            prefix = decode(cipher.doFinal(""
                    .getBytes("ISO-8859-1"))).intern();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }
}
