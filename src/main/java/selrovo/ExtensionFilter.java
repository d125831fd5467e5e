/*
 * Filters file names by checking the lowercased name against suffix strings that are stored
 * encrypted and decrypted when first needed. The static initializer builds a DES cipher from a key
 * derived from keyMaterial, decrypts the packed chunks into the strings table, and sizes
 * decryptCache to match. accept derives a second key and calls decrypt, which turns the passed
 * index and key into a table slot. decrypt then decrypts that slot with a per-thread cipher set
 * taken from cipherCache and memoizes the result. Both decryption paths turn plaintext bytes into
 * text through decodeModifiedUtf8.
 */
package selrovo;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class ExtensionFilter implements FilenameFilter {

    final DirectoryResourceSet owner;

    /**
     * Base value for every DES key in this class; each key comes from XORing it with a different
     * constant.
     */
    private static final long keyMaterial = CachedBitKey.create(5259267275032470200L, 5137197134116625045L, null).mix(198369947095937L);
    private static final String[] strings;
    private static final String[] decryptCache;
    private static final Map cipherCache = new HashMap<Long, Object[]>(13);

    static {
        try {
            // The seed's eight bytes become the key, most significant first.
            long seed = keyMaterial ^ 0x67805fa9c440L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int j = 1; j < 8; j++)
                keyBytes[j] = (byte) ((seed << j * 8) >>> 56);
            // The IV is eight zero bytes, and decrypt uses the same zero IV.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String packed = "";
            int length = packed.length();
            String[] table = new String[2];
            int count = 0;
            // The first chunk has no length char before it, so its length is fixed at 16.
            int chunkLength = 16;
            // each chunk is preceded by a char holding the length of the next one
            int pos = -1;
            while (true) {
                // pos starts at -1 so the first increment lands on 0; later increments step past
                // the length char just read.
                pos++;
                // ISO-8859-1 maps each char 0-255 to exactly one byte, so ciphertext bytes kept in
                // a String survive the round trip unchanged.
                String value = decodeModifiedUtf8(cipher.doFinal(packed.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
                table[count++] = value;
                if ((pos += chunkLength) >= length)
                    break;
                chunkLength = packed.charAt(pos);
            }
            strings = table;
            // Has the same two slots as the table; decrypt fills each slot on first request.
            decryptCache = new String[2];
        } catch (Throwable thrown) {
            // rethrow throws the caught throwable itself rather than a wrapper.
            throw rethrow(thrown);
        }
    }

    ExtensionFilter(DirectoryResourceSet directory) {
        owner = directory;
    }

    @Override
    public boolean accept(File dir, String name) {
        // Per-call key that decrypt combines with each constant below to pick and decrypt its
        // slot.
        long key = keyMaterial ^ 0x6ae213170fd1L;
        String[] flags = BaseType.getStrings();
        // Suffix comparison runs on the name lowercased with the default locale.
        String lowerName = name.toLowerCase();
        try {
            // Returns true when the first suffix matches. The second suffix is tried only when the
            // first fails and BaseType.getStrings() returned null; with a non-null result the
            // answer is false.
            boolean endsWith = lowerName.endsWith(decrypt(13553, 0x11d83a82b53621a8L ^ key));
            if (flags != null || endsWith)
                return endsWith;
            return lowerName.endsWith(decrypt(5053, 0x2b4442547d9986e5L ^ key));
        } catch (DecodeException e) {
            try {
                // Both passThrough calls return the same exception object, so a DecodeException
                // leaves accept unchanged.
                throw passThrough(e);
            } catch (DecodeException e2) {
                throw passThrough(e2);
            }
        }
    }

    private static DecodeException passThrough(DecodeException e) {
        return e;
    }

    /**
     * Decodes one-, two- and three-byte sequences. A lead below 0xC0 is copied as is. A lead from
     * 0xC0 to 0xDF contributes five bits plus six from the next byte, and a higher lead
     * contributes four bits plus six from each of the next two. Example: C3 A9 gives (0x03 << 6) |
     * 0x29 = 0xE9.
     */
    private static String decodeModifiedUtf8(byte[] bytes) {
        // Each char consumes at least one byte, so the byte count bounds the output length; count
        // tracks chars actually written.
        char[] chars = new char[bytes.length];
        int pos = 0, count = 0;
        while (pos < chars.length) {
            int lead = bytes[pos] & 0xFF;
            if (lead < 0xC0) {
                chars[count++] = (char) lead;
            } else if (lead < 0xE0) {
                char decoded = (char) (((char) (lead &= 0x1F)) << 6);
                pos += 1;
                decoded |= bytes[pos] & 0x3F;
                chars[count++] = decoded;
            } else if (pos < chars.length - 2) {
                char decoded = (char) (((char) (lead &= 0xF)) << 12);
                pos += 1;
                decoded |= (bytes[pos] & 0x3F) << 6;
                pos += 1;
                decoded |= bytes[pos] & 0x3F;
                chars[count++] = decoded;
            }
            pos += 1;
        }
        return new String(chars, 0, count);
    }

    // decrypts and caches one of the encrypted strings, keeping one cipher set per thread
    private static String decrypt(int index, long key) {
        try {
            String value;
            // The slot is the index XORed with the key's low 15 bits and a fixed constant; the
            // result must fall inside decryptCache or the array access throws.
            index ^= (0x7fff & (int) key) ^ 0x3524;
            // A cached slot returns at once without touching any cipher.
            if (null == decryptCache[index]) {
                Object[] cipherState = null;
                Object[] newValue;
                try {
                    final int initialSize = 3;
                    // Each thread id gets its own Cipher, factory and zero IV, so init and doFinal
                    // on one thread's Cipher are not interleaved with another thread's calls.
                    Long threadId = Thread.currentThread().getId();
                    cipherState = (Object[]) cipherCache.get(threadId);
                    if (null == cipherState) {
                        newValue = new Object[initialSize];
                        newValue[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        newValue[1] = SecretKeyFactory.getInstance("DES");
                        newValue[2] = new IvParameterSpec(new byte[8]);

                        cipherCache.put(threadId, newValue);
                        cipherState = newValue;
                    }
                } catch (Exception e) {
                    // A failure while creating the cipher set is wrapped with a fixed message.
                    throw new RuntimeException("selrovo/fD", e);
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int j = 1; j < 8; j++) keyBytes[j] = (byte) ((key << j * 8) >>> 56);
                SecretKey secretKey = ((SecretKeyFactory) cipherState[1]).generateSecret(new DESKeySpec(keyBytes));
                ((Cipher) cipherState[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherState[2]);
                byte[] encrypted = strings[index].getBytes("ISO-8859-1");
                value = decodeModifiedUtf8(((Cipher) cipherState[0]).doFinal(encrypted));
                // Later calls for this slot return the stored string without decrypting again.
                decryptCache[index] = value;
            }
            return decryptCache[index];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, is thrown as it is. The
     * RuntimeException return type lets callers write throw rethrow(...) where the compiler
     * requires a throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception)
            throws T {
        throw (T) exception;
    }

}
