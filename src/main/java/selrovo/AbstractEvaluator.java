/*
 * Emits bytecode that stores a value into a field of the class being built, either an instance
 * field or a static field, and picks a constant-pool entry for a field initializer's constant
 * value. Subclasses implement applyContext to emit the code that produces the value. evalWithStack
 * and evalWithLong wrap that code with the matching field store and return the writer's maximum
 * stack depth. Either of them turns a VisitException into a ProcessingException. The class-level
 * NAME string, set once in the static block, is what dispatchValue compares a reference field's
 * type name against.
 */
package selrovo;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

abstract class AbstractEvaluator extends ExprVisitor   {
    /**
     * Subclass hook that emits the code leaving the value on the operand stack; a VisitException
     * thrown here is wrapped by both callers.
     */
    abstract void applyContext(BytecodeBuilder builder)
            throws VisitException;

    @Override
    int evalWithStack(TypeInfo type, String fieldName, CodeWriter code, TypeInfo[] params,
                      BytecodeBuilder builder, int k1, long k2) throws ProcessingException  {
        // k1 becomes the high 32 bits and the low 32 bits of k2 the low half; after the XOR, the
        // top 16 bits, middle 32 bits and bottom 16 bits become the three ProcessingException
        // arguments.
        long packed = ((long)k1 << 32 | k2 << 32 >>> 32) ^ 0x2f7327b2cb0bL;
        int errorShort = (int)(packed >>> 48);
        int errorInt = (int)(packed << 16 >>> 32);
        int errorChar = (int)(packed << 48 >>> 48);
        try {
            // Local 0 (the receiver) must be pushed before the value, so that putfield finds the
            // object beneath the value on the stack.
            code.addLoad(0);
            applyContext(builder);
            code.addPutField(CodeWriter.THIS, fieldName, TypeUtil.descriptorOf(type));
            return code.getMaxStack();
        }
        catch (VisitException e) {
            throw new ProcessingException((short)errorShort, errorInt, (char)errorChar, e);
        }
    }

    @Override
    int evalWithLong(TypeInfo type, long k1, byte k2, String fieldName, CodeWriter code,
                     BytecodeBuilder builder) throws ProcessingException  {
        // k1 is shifted up one byte, and k2's byte is masked to 0..255 to fill the low 8 bits, so
        // a negative k2 cannot sign-extend over k1.
        long packed = (k1 << 8 | (long)k2 << 56 >>> 56) ^ 0x195fa56b4855L;
        int errorShort = (int)(packed >>> 48);
        int errorInt = (int)(packed << 16 >>> 32);
        int errorChar = (int)(packed << 48 >>> 48);
        try {
            // No receiver load here, because putstatic consumes only the value.
            applyContext(builder);
            code.addPutStatic(CodeWriter.THIS, fieldName, TypeUtil.descriptorOf(type));
            return code.getMaxStack();
        }
        catch (VisitException e) {
            throw new ProcessingException((short)errorShort, errorInt, (char)errorChar, e);
        }
    }

    /**
     * Class-wide key shared by the static initializer and dispatchValue.
     */
    private static final long key = CachedBitKey.create(-7156712066744451372L, -2534753670997557026L, null).mix(96456566401461L);

    private static final String NAME;

    static {
        try {
            long k = key ^ 0x13750b7ef02bL;
            Cipher desCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory desKeyFactory = SecretKeyFactory.getInstance("DES");
            // The 8 DES key bytes are taken from k most significant byte first, one shift of 8
            // bits per step.
            byte[] desKeyBytes = new byte[8];
            desKeyBytes[0] = (byte)(k >>> 56);
            for (int i = 1; i < 8; ++i) {
                k <<= 8;
                desKeyBytes[i] = (byte)(k >>> 56);
            }
            desCipher.init(Cipher.DECRYPT_MODE,
                desKeyFactory.generateSecret(new DESKeySpec(desKeyBytes)), new IvParameterSpec(new byte[8]));
            NAME = decode(desCipher.doFinal(""
                    .getBytes("ISO-8859-1"))).intern();
        }
        catch (Throwable e) {
            // Any failure is rethrown unchecked, which makes class initialization fail.
            throw sneakyThrow(e);
        }
    }

    // Adds the constant value of a field initializer to the pool; 0 when there is none
    int dispatchValue(long keyHigh, char keyLow, ConstantPool2 pool, TypeInfo fieldType, AbstractNode value) {
        long mixed = (keyHigh << 16 | ((long)keyLow << 48) >>> 48) ^ key;
        // When BaseType.getStrings() is non-null, the pool is left untouched and the result is
        // just 1 for primitive fields and 0 otherwise.
        String[] flags = BaseType.getStrings();
        boolean primitive = fieldType.isPrimitive();
        if (flags != null) {
            return primitive ? 1 : 0;
        }
        // For a reference-typed field, only a StringLiteral whose field type name equals NAME gets
        // a string entry.
        if (!primitive) {
            if (!(value instanceof StringLiteral)) {
                return 0;
            }
            if (!fieldType.getName2().equals(AbstractEvaluator.NAME)) {
                return 0;
            }
            return pool.addString(((StringLiteral)value).getValue());
        }
        // With keyLow zero, only a LongValue on a FLOAT field gets an entry, which is added
        // through addDouble.
        if (keyLow <= '\000') {
            if (!(value instanceof LongValue)) {
                return 0;
            }
            double number = ((NumericValue)value).getValue();
            if (fieldType == TypeInfo.FLOAT) {
                return pool.addDouble(number);
            }
            return 0;
        }
        // For integral values the entry kind depends on keyHigh: for example, keyHigh 5 with value
        // 300 on an INT field falls past the FLOAT and LONG checks to addInteger(300).
        if (value instanceof LongValue) {
            long number = ((LongValue)value).getValue();
            if (fieldType == TypeInfo.DOUBLE) {
                return pool.addDouble(number);
            }
            if (keyHigh < 0L) {
                if (fieldType == TypeInfo.FLOAT) {
                    return pool.addLong(number);
                }
            } else {
                if (fieldType == TypeInfo.FLOAT) {
                    return pool.addFloat(number);
                }
                if (keyHigh == 0L) {
                    if (fieldType != TypeInfo.LONG) {
                        return pool.addInteger((int)number);
                    }
                    return 0;
                }
                if (fieldType == TypeInfo.LONG) {
                    return pool.addLong(number);
                }
            }
            if (fieldType != TypeInfo.VOID) {
                return pool.addInteger((int)number);
            }
            return 0;
        }
        // Other numeric values give a float entry, narrowed from double, for FLOAT fields and a
        // double entry for DOUBLE fields; any other type yields 0.
        if (!(value instanceof NumericValue)) {
            return 0;
        }
        double number = ((NumericValue)value).getValue();
        if (fieldType == TypeInfo.FLOAT) {
            return pool.addFloat((float)number);
        }
        if (fieldType == TypeInfo.DOUBLE) {
            return pool.addDouble(number);
        }
        return 0;
    }

    // Decodes modified UTF-8 bytes
    private static String decode(byte[] bytes) {
        int count = 0;
        int length = bytes.length;
        // Sized to the byte count, since no sequence produces more chars than bytes; count tracks
        // how many chars are filled.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            int value = 0xff & bytes[i];
            // Bytes below 192 map straight to one char; 192–223 start a two-byte sequence, e.g.
            // 0xC3 0xA9 gives (3<<6)|0x29 = 233; a three-byte lead is dropped unless two bytes
            // follow.
            if (value < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                char high = (char) ((char) (value & 0x1f) << 6);
                i++;
                chars[count++] = (char) (high | (char) (bytes[i] & 0x3f));
            } else if (i < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                i++;
                char mid = (char) (high | (char) (bytes[i] & 0x3f) << 6);
                i++;
                chars[count++] = (char) (mid | (char) (bytes[i] & 0x3f));
            }
        }
        return new String(chars, 0, count);
    }

    /**
     * The erased generic cast lets a checked Throwable escape without a throws clause; the return
     * type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
