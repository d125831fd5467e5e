/*
 * Gives a class-file attribute a name string that is DES-decrypted at run time. The static block
 * derives a DES key from seed, splits the packed text into chunks and decrypts each into
 * encryptedStrings. decrypt then decrypts one of those entries again, with a key built from its
 * caller's arguments, and caches the result in decryptedStrings. One constructor reads the
 * attribute from a stream. The other names it through decrypt with an empty body, and copy
 * rebuilds through that constructor against a new pool.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedAttribute extends Attribute2 {

    public static final String label;

    /**
     * Base value that is XORed into every key below, so all decryption keys depend on it.
     */
    private static final long seed = CachedBitKey.create(-9135277699844209801L, 5663276395703839841L, null).derive(256410001008224L);

    private static final String[] encryptedStrings;

    private static final String[] decryptedStrings;

    /**
     * Holds one cipher, key factory and zero IV per thread id, so decrypt never re-inits another
     * thread's cipher.
     */
    private static final Map threadCiphers = new HashMap<>(13);

    static {
        try {
            long key = seed ^ 0x6a25764d1c06L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Writes the key big-endian. For example, 0x0102030405060708 gives the bytes 01 to
                // 08, with i=1 taking the second-highest byte.
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] decoded = new String[2];
            int count = 0;
            String packed = "";
            int length = ""
                    .length();
            // each chunk is prefixed by its length; the first chunk uses 32
            char chunkLength = ' ';
            int pos = -1;
            while (true) {
                pos++;
                // pos was just moved past the length character, so the substring is exactly one
                // chunk of ciphertext.
                String value = decodeUtf8(cipher.doFinal(packed.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
                decoded[count++] = value;
                if ((pos += chunkLength) >= length) {
                    break;
                }
                // The character after a chunk gives the next chunk's length, and the pos++ at the
                // top of the loop skips it.
                chunkLength = packed.charAt(pos);
            }
            encryptedStrings = decoded;
            decryptedStrings = new String[2];
            // Must run after both arrays are assigned, because decrypt reads them.
            label = decrypt(18370, 0x613e7ca93c117ac3L ^ key);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    EncryptedAttribute(ConstantPool2 pool, int nameIndex, DataInputStream in) throws IOException {
        super(pool, nameIndex, in);
    }

    public EncryptedAttribute(ConstantPool2 pool, short k1, long k2) {
        // Puts k1 into the top 16 bits and the low 48 bits of k2 below it, then folds in seed to
        // form the key.
        super(pool, decrypt(6400, 0x4f5203b10f1fbab1L ^ (((long) k1 << 48 | k2 << 16 >>> 16) ^ seed)), new byte[0]);
    }

    @Override
    public Attribute2 copy(ConstantPool2 newPool, Map classMap, byte k1, int k2, int k3) {
        // Packs k1 into bits 56 to 63, k2 into bits 24 to 55 and the low 24 bits of k3 below. The
        // constructor splits this value back into a short and 48 bits and rejoins them unchanged.
        long packed = ((long) k1 << 56 | (long) k2 << 32 >>> 8 | (long) k3 << 40 >>> 40) ^ 0x5848514693f0L;
        return new EncryptedAttribute(newPool, (short) (int) (packed >>> 48), packed << 16 >>> 16);
    }

    // Decodes modified UTF-8 bytes into a string
    private static String decodeUtf8(byte[] utf8) {
        int len = 0;
        int length;
        char[] result = new char[length = utf8.length];
        for (int i = 0; i < length; i++) {
            int c;
            // Values below 192 are copied as single chars.
            if ((c = 0xff & utf8[i]) < 192) {
                result[len++] = (char) c;
            } else if (c < 224) {
                char high = (char) ((char) (c & 0x1f) << 6);
                i++;
                // Two-byte form: 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9.
                char ch = (char) (high | (char) (utf8[i] & 0x3f));
                result[len++] = ch;
            } else if (i < length - 2) {
                char high = (char) ((char) (c & 0xf) << 12);
                i++;
                char mid = (char) (high | (char) (utf8[i] & 0x3f) << 6);
                i++;
                char ch = (char) (mid | (char) (utf8[i] & 0x3f));
                result[len++] = ch;
            }
        }
        // len can be smaller than the input length, because multi-byte sequences produce one char
        // each.
        return new String(result, 0, len);
    }

    private static String decrypt(int encryptedIdx, long key) {
        try {
            // The slot index comes from encryptedIdx, the low 15 bits of key and a constant, so
            // callers must pass a matching pair.
            int loc = encryptedIdx ^ (int) (key & 0x7fffL) ^ 0x60f2;
            if (decryptedStrings[loc] == null) {
                Object[] tuple;
                try {
                    Long threadId = Thread.currentThread().getId();
                    tuple = (Object[]) threadCiphers.get(threadId);
                    if (tuple == null) {
                        tuple = new Object[3];
                        tuple[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        tuple[1] = SecretKeyFactory.getInstance("DES");
                        tuple[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(threadId, tuple);
                    }
                } catch (Exception ex) {
                    // Failure to create the crypto objects is wrapped unchecked.
                    throw new RuntimeException("selrovo/dS", ex); //$NON-NLS-1$
                }

                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (int) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
                }
                DESKeySpec decryptKey = new DESKeySpec(keyBytes);
                SecretKey generateSecret = ((SecretKeyFactory) tuple[1]).generateSecret(decryptKey);
                ((Cipher) tuple[0]).init(Cipher.DECRYPT_MODE, generateSecret, (IvParameterSpec) tuple[2]);
                byte[] bytes = encryptedStrings[loc].getBytes("ISO-8859-1");
                decryptedStrings[loc] = decodeUtf8(((Cipher) tuple[0]).doFinal(bytes));
            }
            return decryptedStrings[loc];
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The unchecked cast lets checked exceptions escape without being declared. Callers write
        // throw rethrow(e) so the compiler sees the branch end.
        throw (T) t;
    }
}
