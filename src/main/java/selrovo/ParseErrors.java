package selrovo;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Error reporter built on BaseErrors whose messages come from an encrypted string table. The
 * static initializer splits a packed string into length-prefixed chunks, decrypts each with DES
 * under a seed-derived key and stores them in strings. decryptString later decrypts one entry
 * again on demand with a per-call key and caches the plaintext. Each public method takes its key
 * as three small parameters and packs them back into a long, so callers must pass exactly the
 * pieces the key is split into.
 */
public class ParseErrors extends BaseErrors {
    private static final long seed = CachedBitKey.create(8460320010022923744L, 1805946864924994980L, null).mix(265018720179669L);
    /**
     * Entries after the first decryption; decryptString decrypts them once more before use.
     */
    private static final String[] strings;
    /**
     * Plaintexts by table index, filled lazily by decryptString; a null slot means not yet
     * decrypted.
     */
    private static final String[] cache;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and IV, so threads do not share
     * one Cipher's state.
     */
    private static final Map threadCache = new HashMap(13);

    // Decrypts the packed string table with a key derived from the seed.
    static {
        try {
            long key = seed ^ 0x152979571338L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] decoded = new String[3];
            int count = 0;
            String packed = "";
            int length = ""
                    .length();
            // The first chunk is 96 chars long ('`'). After each chunk, the char that follows
            // gives the length of the next chunk, which starts one position later.
            char chunkLength = '`';
            int index = -1;
            while (true) {
                index++;
                String value = decodeUtf8(cipher.doFinal(packed.substring(index, index + chunkLength).getBytes("ISO-8859-1"))).intern();
                decoded[count++] = value;
                // Stops once the read position reaches or passes the end of the packed text.
                if ((index += chunkLength) >= length) {
                    break;
                }
                chunkLength = packed.charAt(index);
            }
            strings = decoded;
            // One cache slot per table entry.
            cache = new String[3];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    protected ParseErrors(int slot, CodeWriter2 code, TypeInfo scope, MemberInfo method) {
        super(slot, code, scope, method);
    }

    @Override
    public String describeError(int k1, int k2, int k3) {
        // Packs k1 into bits 32-63, the low 16 bits of k2 into bits 16-31 and the low 16 bits of
        // k3 into bits 0-15; for k1=1, k2=2, k3=3 the result is 0x0000000100020003.
        long key = (long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48;
        long validKey = key ^ 0x4a7879c7d6eL;

        try {
            // The XORed key is split into its top 16 bits, middle 32 bits and low 16 bits, the
            // shape isValid expects.
            if (isValid((char) (int) (validKey >>> 48), (int) (validKey << 16 >>> 32), (char) (int) (validKey << 48 >>> 48))) {
                // isValid decides which of two table messages is returned.
                return decryptString(22955, 0x3eeb5aabd2f57bd3L ^ key);
            }
        } catch (DecodeException e) {
            throw passThrough(e);
        }

        return decryptString(23212, 0x4de24d89e96af8d7L ^ key);
    }

    @Override
    public MethodWriter fail(char keyHigh, int keyMid, short keyLow) throws LoaderException {
        // Always throws: the message is decrypted under a key built from the char (bits 48-63),
        // the int (bits 16-47) and the short (bits 0-15).
        String message = decryptString(31232, 0x469e16cee42a49e5L ^ ((long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48));
        throw new LoaderException(message);
    }

    public ClassEntry createNode(byte keyHigh, int keyMid, int keyLow) throws LoaderException {
        // The byte fills bits 56-63, the int bits 24-55 and the low 24 bits of keyLow bits 0-23,
        // before XOR with the seed and a constant.
        long key = ((long) keyHigh << 56 | (long) keyMid << 32 >>> 8 | (long) keyLow << 40 >>> 40) ^ seed ^ 0x23fb031c3200L;
        // The top 48 bits of the key go in as a long and the low 16 bits as a char.
        return this.owner().getConstructor(key >>> 16, this.descriptor(), (char) (int) (key << 48 >>> 48));
    }

    @Override
    public boolean isValid(char keyHigh, int keyMid, char keyLow) {
        // XOR with 0 leaves the packed value unchanged, so super.isValid receives the same three
        // values.
        long key = ((long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48) ^ 0L;
        return super.isValid((char) (int) (key >>> 48), (int) (key << 16 >>> 32), (char) (int) (key << 48 >>> 48));
    }

    private static DecodeException passThrough(DecodeException e) {
        return e;
    }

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

    // Decrypts the table entry selected by the slot and key, caching the result.
    private static String decryptString(int slot, long key) {
        try {
            // The table index comes from the slot XOR the key's low 15 bits XOR a constant.
            // Callers must pick slot and key so it falls within the 3-entry table; otherwise the
            // array access throws and rethrow passes the exception on.
            int index = slot ^ (int) (key & 0x7fffL) ^ 0x30de;
            if (cache[index] == null) {
                Object[] state;
                try {
                    // Cipher objects are created once per thread and reused on that thread's later
                    // calls.
                    Long threadId = Thread.currentThread().getId();
                    state = (Object[]) threadCache.get(threadId);
                    if (state == null) {
                        state = new Object[3];
                        state[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        state[1] = SecretKeyFactory.getInstance("DES");
                        state[2] = new IvParameterSpec(new byte[8]);
                        threadCache.put(threadId, state);
                    }
                } catch (Exception e) {
                    // Failures while setting up the crypto objects are wrapped with a fixed tag.
                    throw new RuntimeException("selrovo/c9", e);
                }
                // Same big-endian split as the static initializer, now using the full per-call
                // key.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (int) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) state[1]).generateSecret(spec);
                ((Cipher) state[0]).init(2, secretKey, (IvParameterSpec) state[2]);
                // ISO-8859-1 turns each char of the entry back into a single byte.
                byte[] bytes = strings[index].getBytes("ISO-8859-1");
                cache[index] = decodeUtf8(((Cipher) state[0]).doFinal(bytes));
            }
            // Later calls for the same index return the cached plaintext without decrypting.
            return cache[index];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Throws the given throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
