/*
 * Builds distinct names by appending a per-instance prefix and a hexadecimal call counter to the
 * input. The base part of the prefix is decrypted once with DES at class initialization, using the
 * eight bytes of key XOR a constant as the DES key. Each instance adds the low 12 bits of its hash
 * code in hex and an underscore.
 */
package selrovo;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Generates unique names by appending a per-instance prefix and a running hexadecimal counter.
 */
final class UniqueNameGenerator implements StringTransform {
    private final String uniquePrefix;
    /**
     * Number of names produced by this instance, and the next suffix to use.
     */
    private int counter;
    private static final long key = CachedBitKey.create(628869227145911273L, 6749108380432322877L, null).derive(257875352876505L);
    /**
     * Shared by all instances; only the hash part of the prefix differs between them.
     */
    private static final String basePrefix;

    static {
        try {
            // Build DES cipher
            long seed = key ^ 0x282edeef4880L;
            Cipher desCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << (i * 8) >>> 56);
            }

            desCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // Decoded with the same modified UTF-8 rules as NodeWrapper and interned.
            basePrefix = decodeModifiedUtf8(desCipher.doFinal(""
                    .getBytes("ISO-8859-1"))).intern();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    UniqueNameGenerator(short k1, int k2, char k3) {
        long packed = ((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48) ^ key;

        // Per-instance prefix: base + 3-hex-digit hash + underscore
        uniquePrefix = basePrefix
                + Integer.toHexString(hashCode() & 0xFFF)
                + "_";
        counter = 0;
    }

    @Override
    public String transform(String name) {
        // Monotonic per-instance counter keeps generated names distinct
        return name
                + uniquePrefix
                + Integer.toHexString(counter++);
    }

    private static String decodeModifiedUtf8(byte[] bytes) {
        int count = 0;
        int length = bytes.length;
        char[] out = new char[length];
        for (int i = 0; i < length; i++) {
            int value = 0xff & bytes[i];
            if (value < 192) {
                out[count++] = (char) value;
            } else if (value < 224) {
                char high = (char) ((char) (value & 0x1f) << 6);
                i++;
                out[count++] = (char) (high | (char) (bytes[i] & 0x3f));
            } else if (i < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                i++;
                char middle = (char) (high | (char) (bytes[i] & 0x3f) << 6);
                i++;
                out[count++] = (char) (middle | (char) (bytes[i] & 0x3f));
            }
        }
        return new String(out, 0, count);
    }

    /**
     * Lets checked exceptions from the initializer escape undeclared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
