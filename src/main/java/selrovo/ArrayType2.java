/*
 * Represents an array type signature as a dimension count plus an element type signature. toString
 * starts from the element type's text and appends a decrypted suffix string for the dimensions.
 * appendTo writes '[' characters before delegating to the element type's own appendTo. The suffix
 * is decrypted once in the static initializer with DES under a key derived from the seed, so class
 * initialization has to succeed before either rendering method can run.
 */
package selrovo;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ArrayType2 extends Printable {
    /**
     * Number of array dimensions; both rendering methods loop up to this many times.
     */
    int count;
    /**
     * Signature of the array's element type; both rendering methods start from or end with its
     * output.
     */
    JavaTypeSignature elementType;
    /**
     * Computed once at class load; each DES key in this class is this value XORed with a constant.
     */
    private static final long seed = CachedBitKey.create(-3754110425550157543L, -7597277180103415495L, null).mix(197206989106016L);
    private static final String suffix;

    // Decrypts the suffix string with a key derived from the seed.
    static {
        try {
            long key = seed ^ 0x6df4c25ab10dL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // The 64-bit key is split big-endian into the 8 DES key bytes: byte i is bits 63-8i
            // down to 56-8i, so 0x0102030405060708 yields 01 02 ... 08.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; CBC mode requires an 8-byte IV, which is supplied
            // here.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // ISO-8859-1 maps each char of the ciphertext literal to exactly one byte, so the
            // string round-trips to the original bytes.
            suffix = decodeUtf8(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
        } catch (Throwable thrown) {
            // Lets checked crypto exceptions leave the static initializer without a throws clause.
            throw rethrow(thrown);
        }
    }

    public ArrayType2(int count, JavaTypeSignature elementType) {
        this.count = count;
        this.elementType = elementType;
    }

    public int getCount() {
        return this.count;
    }

    public JavaTypeSignature getElementType() {
        return this.elementType;
    }

    @Override
    public String toString() {
        long key = seed ^ 0x138f97cb86f3L;
        Attribute2[] attributes = AttributeRegistry.getAttributes();
        // The element type's text comes first, so the suffixes follow it.
        StringBuffer buffer = new StringBuffer(this.elementType.toString());

        int index;
        try {
            index = 0;

            while (index < this.count) {
                // While AttributeRegistry.getAttributes() returns null, one suffix is appended per
                // dimension.
                buffer.append(suffix);
                if (attributes != null) {
                    break;
                }
                ++index;
            }

            return buffer.toString();
        } catch (DecodeException e) {
            // passThrough hands back the same exception object, so it is rethrown unchanged.
            throw passThrough(e);
        }
    }

    @Override
    void appendTo(StringBuffer buf) {
        Attribute2[] attributes = AttributeRegistry.getAttributes();
        int index;
        try {
            index = 0;

            while (index < this.count) {
                buf.append('[');
                ++index;
                if (attributes != null) {
                    return;
                }
            }
        } catch (DecodeException e) {
            throw passThrough(e);
        }

        // The element's descriptor follows the brackets; with count 2 and an element writing "I"
        // the buffer gains "[[I".
        this.elementType.appendTo(buf);
    }

    private static DecodeException passThrough(DecodeException var0) {
        return var0;
    }

    /**
     * Decodes 1- to 3-byte UTF-8 style sequences: lead bytes below 0xC0 are copied as chars,
     * 0xC0-0xDF take one continuation byte, and higher leads take two when enough bytes remain.
     * For C3 A9 the result is (3 << 6) | 0x29 = 0xE9.
     */
    private static String decodeUtf8(byte[] bytes) {
        char[] chars = new char[bytes.length];
        int count = 0;
        int index = 0;

        do {
            if (index >= chars.length) {
                return new String(chars, 0, count);
            }

            int lead;
            if ((lead = 255 & bytes[index++]) < 192) {
                chars[count++] = (char) lead;
            } else if (lead < 224) {
                chars[count++] = (char) ((char) (lead & 31) << 6 | (char) ((char) bytes[index++] & 63));
            } else if (index <= chars.length - 2) {
                chars[count++] = (char) ((char) (lead & 15) << 12 | (char) ((char) bytes[index++] & 63) << 6 | (char) ((char) bytes[index++] & 63));
            }
        } while (true);
    }

    // Throws the given throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased, so any Throwable is thrown here without being
        // declared.
        throw (T) thrown;
    }
}
