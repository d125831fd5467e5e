/*
 * A boolean constant whose value lives as an integer entry in a constant pool, with the instance
 * holding only that entry's index. Setting the value adds a 1 or 0 integer entry and stores the
 * returned index. Reading fetches the entry and tests its low bit. The value reports the primitive
 * boolean class, resolves to a boxed Boolean, is written through a ConstantWriter and is shown as
 * one of two strings. Those strings are held encrypted in a static table built at class load and
 * decrypted on first use by lookupString, which caches each result.
 */
package selrovo;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class BooleanValue extends BaseValue {
    /**
     * Base value from which both the toString key and the static table key are derived by XOR with
     * fixed constants.
     */
    private static final long seed = CachedBitKey.create(-102862990774131167L, 4758209251334542097L, null).derive(60971399520172L);
    /**
     * Encrypted entries, one per string, kept as ISO-8859-1 text so each char maps back to exactly
     * one byte of ciphertext.
     */
    private static final String[] strings;
    /**
     * Decrypted strings under the same index as in strings; a null slot means that entry has not
     * been decrypted yet.
     */
    private static final String[] cache;
    /**
     * Cipher, key factory and IV triples keyed by thread id, so each thread reuses its own Cipher,
     * whose state changes between init and doFinal.
     */
    private static final Map threadCache = new HashMap(13);

    /**
     * Wraps an existing pool entry: number is taken as the pool index as is, and no entry is
     * added.
     */
    public BooleanValue(int number, ConstantPool2 constantPool) {
        super('Z', constantPool);
        this.index = number;
    }

    public BooleanValue(boolean enabled, ConstantPool2 constantPool) {
        super('Z', constantPool);
        setEnabled(enabled);
    }

    public BooleanValue(ConstantPool2 constantPool) {
        super('Z', constantPool);
        setEnabled(false);
    }

    /**
     * Returns the primitive boolean type whatever the arguments are.
     */
    @Override
    Class loadClass(ClassLoader classLoader, short keyHigh, int keyMid, int keyLow) {
        return Boolean.TYPE;
    }

    @Override
    Object resolveValue(ClassLoader classLoader, ClassHolder classHolder, Method method, int keyHigh, int keyLow) {
        return new Boolean(isEnabled());
    }

    public boolean isEnabled() {
        // With a non-null flow state any nonzero entry is first turned into 1; without one only
        // the low bit counts, so an entry of 2 reads as false.
        int[] flowState = BaseValue.flowState();
        try {
            int value = constantPool.getIntegerInfo(this.index);
            if (flowState != null) {
                value = value != 0 ? 1 : 0;
            }
            return (value & 1) != 0;
        } catch (DecodeException e) {
            throw e;
        }
    }

    public void setEnabled(boolean isEnabled) {
        try {
            // The index the pool returns for the new entry replaces the one held before.
            this.index = this.constantPool.addIntegerInfo(isEnabled ? 1 : 0);
        } catch (DecodeException e) {
            throw e;
        }
    }

    @Override
    public String toString() {
        // Each branch XORs its own constant with this key, and the result both selects and
        // decrypts one of the two table entries.
        long key = seed ^ 0x7274af751d55L;
        try {
            if (isEnabled()) {
                return lookupString(316, 0x486e292ca054ef2eL ^ key);
            }
            return lookupString(24374, 0x3151be6d55a23125L ^ key);
        } catch (DecodeException e) {
            throw e;
        }
    }

    @Override
    public void write(ConstantWriter out) throws IOException {
        out.writeBooleanValue(isEnabled());
    }

    @Override
    public void accept(TypeVisitor visitor) {
        visitor.visit(this);
    }

    // Decodes UTF-8 style bytes into a string
    private static String decode(byte[] bytes) {
        // Bytes below 192 become one char each. A byte from 192 to 223 starts a two-byte form of 5
        // plus 6 bits, so 0xC3 0xA9 gives 0xE9. A byte of 224 or more starts a three-byte form of
        // 4, 6 and 6 bits, taken only when two more bytes remain; otherwise that lead byte is
        // dropped. The char array is sized to the byte count, the largest possible result.
        int count = 0;
        int length;
        char[] chars = new char[length = bytes.length];
        for (int pos = 0; pos < length; pos++) {
            int value;
            if ((value = 0xff & bytes[pos]) < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                char high = (char) ((char) (value & 0x1f) << 6);
                pos++;
                char combined = (char) (high | (char) (bytes[pos] & 0x3f));
                chars[count++] = combined;
            } else if (pos < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                pos++;
                char middle = (char) (high | (char) (bytes[pos] & 0x3f) << 6);
                pos++;
                char combined = (char) (middle | (char) (bytes[pos] & 0x3f));
                chars[count++] = combined;
            }
        }
        return new String(chars, 0, count);
    }

    /**
     * The key's low 15 bits, XORed with id and a constant, pick the table slot. The whole key,
     * split into 8 bytes high byte first, is the DES key for that slot. Any failure is rethrown
     * unchecked.
     */
    private static String lookupString(int id, long key) {
        try {
            int index = id ^ (int) (key & 0x7fffL) ^ 0xc85;
            if (cache[index] == null) {
                Object[] ciphers;
                try {
                    Long threadId = Thread.currentThread().getId();
                    ciphers = (Object[]) threadCache.get(threadId);
                    if (ciphers == null) {
                        ciphers = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                        threadCache.put(threadId, ciphers);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("selrovo/bl", e);
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) ((int) (key >>> 56));
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) ((int) ((key << (i * 8)) >>> 56));
                }
                // The init that follows uses mode 2, Cipher.DECRYPT_MODE, with this thread's IV.
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) ciphers[1]).generateSecret(keySpec);
                ((Cipher) ciphers[0]).init(2, secretKey, (IvParameterSpec) ciphers[2]);
                byte[] encrypted = strings[index].getBytes("ISO-8859-1");
                // Later calls for this slot return the cached text without decrypting again.
                cache[index] = decode(((Cipher) ciphers[0]).doFinal(encrypted));
            }
            return cache[index];
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Erasure makes the cast unchecked, so a checked exception escapes without a throws clause;
     * the RuntimeException return type only lets callers write throw before the call.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        try {
            // Derived from seed with a different constant than the key toString uses.
            long tableKey = seed ^ 0x2573c77bd43fL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (tableKey >>> 56));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((int) ((tableKey << (i * 8)) >>> 56));
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            String[] table = new String[2];
            int count = 0;
            String packed = "";
            int packedLength = ""
                    .length();
            // Length of the first chunk; each later length is read from the char that follows the
            // previous chunk.
            char chunkLength = '\u0010';
            // Starts at -1 because pos is advanced past a length char before every chunk,
            // including the first.
            int pos = -1;
            // each encrypted chunk is followed by the length of the next one
            while (true) {
                pos++;
                String chunk = decode(cipher.doFinal(packed.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
                table[count++] = chunk;
                // Stops once the position after this chunk reaches the end of the packed text.
                if ((pos += chunkLength) >= packedLength) {
                    break;
                }
                chunkLength = packed.charAt(pos);
            }
            // cache gets as many slots as the table, so an index names the same string in both.
            strings = table;
            cache = new String[2];
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }
}
