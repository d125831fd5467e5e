/*
 * A Literal leaf whose text is a string decrypted once in the static initializer and passed to the
 * superclass by every instance. It reports a fixed size of 5, and resolve returns 0 whatever its
 * arguments. reuse hands back the same instance. Decryption derives a DES key from keyMaterial,
 * decrypts with a zero IV, and decodes the bytes with decodeModifiedUtf8.
 */
package selrovo;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class SentinelNode extends Literal {

    /**
     * Base value that is XORed with a constant to give the DES key seed.
     */
    private static final long keyMaterial = CachedBitKey.create(5111276227900955053L, -8905613081179563070L, null).mix(37344546269915L);
    private static final String emptyString;

    static {
        try {
            long seed = keyMaterial ^ 0x3de68101a1eaL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            // The key bytes are taken from the seed most significant byte first, as in the other
            // decryption helpers.
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) ((seed << i * 8) >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // ISO-8859-1 turns each char into one byte, which preserves the ciphertext bytes.
            byte[] encrypted = "".getBytes("ISO-8859-1");
            // Interned, so every instance shares one String object as its text.
            emptyString = decodeModifiedUtf8(cipher.doFinal(encrypted)).intern();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public SentinelNode(byte k1, int k2, int k3) {
        super(emptyString);
        // Places the low 8 bits of k1 in bits 63..56, all 32 bits of k2 in bits 55..24 and the low
        // 24 bits of k3 in bits 23..0. The packed value is then XORed with keyMaterial.
        long packed = (long) k1 << 56 | ((long) k2 << 32 >>> 8) | ((long) k3 << 40 >>> 40);
        packed ^= keyMaterial;
    }

    @Override
    public int size() {
        // Fixed size, independent of the constructor arguments.
        return 5;
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public int resolve(short k1, ConstantPool2 pool, int k2, short k3) {
        // Ignores the pool and every argument.
        return 0;
    }

    @Override
    public Expr reuse(int level, short k1, short k2, int k3) {
        // Returns this, so no copy is made at any level.
        return this;
    }

    /**
     * Same decoding rules as ExtensionFilter.decodeModifiedUtf8; a three-byte lead in either of
     * the last two positions is dropped.
     */
    private static String decodeModifiedUtf8(byte[] bytes) {
        char[] chars = new char[bytes.length];
        int i = 0, count = 0;
        while (i < chars.length) {
            int value = bytes[i] & 0xFF;
            if (value < 0xC0) {
                chars[count++] = (char) value;
            } else if (value < 0xE0) {
                char decoded = (char) (((char) (value &= 0x1F)) << 6);
                i += 1;
                decoded |= bytes[i] & 0x3F;
                chars[count++] = decoded;
            } else if (i < chars.length - 2) {
                char decoded = (char) (((char) (value &= 0xF)) << 12);
                i += 1;
                decoded |= (bytes[i] & 0x3F) << 6;
                i += 1;
                decoded |= bytes[i] & 0x3F;
                chars[count++] = decoded;
            }
            i += 1;
        }
        return new String(chars, 0, count);
    }

    /**
     * Throws the given throwable unchanged, bypassing the checked-exception rule; the return type
     * only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception)
            throws T {
        throw (T) exception;
    }
}
