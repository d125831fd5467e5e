/*
 * A checked exception whose message is the caller's command text followed by decrypted text and,
 * in the second constructor, the cause's toString. The static block decrypts the packed chunks
 * once with a seed-derived DES key into strings. encryptedString decrypts a slot a second time on
 * first use, caches it in decodedCache and keeps one Cipher set per thread. The seed initializer
 * comes before the static block, so seed is set when the block reads it.
 */
package selrovo;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedException extends Exception
{
    private static final long seed = CachedBitKey.create(-3668203896593725932L, -3640080857984426946L, null).mix(67104985667404L);
    /**
     * First-pass output per chunk, decrypted again by encryptedString.
     */
    private static final String[] strings;
    private static final String[] decodedCache;
    private static final Map threadCiphers = new HashMap<>(13);
    
    static {
        try {
            final long key = seed ^ 0x76bd22e67f71L;
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte)(key << index * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            final String[] decoded = new String[2];
            int count = 0;
            final String packed = "";
            final int length = packed.length();
            // The first chunk is 32 chars long; later lengths are read from the char before each
            // chunk.
            char chunkLength = ' ';
            int offset = -1;
            // every chunk after the first is prefixed by its length
            while (true) {
                ++offset;
                decoded[count++] = decodeUtf8(cipher.doFinal(packed.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
                if ((offset += chunkLength) >= length) {
                    break;
                }
                chunkLength = packed.charAt(offset);
            }
            // decodedCache starts all null and has the same two slots as strings.
            strings = decoded;
            decodedCache = new String[2];
        }
        catch (final Throwable thrown) {
            // Any failure leaves class initialization through rethrow.
            throw rethrow(thrown);
        }
    }
    
    public EncryptedException(final String command, final long k1, final char k2) {
        // k1 supplies bits 63..16 and k2 bits 15..0, zero-extended by << 48 >>> 48, before the
        // seed and a constant are XORed in.
        super(command + encryptedString(21843, 0x50e33eff5a9f0516L ^ ((k1 << 16 | (long)k2 << 48 >>> 48) ^ EncryptedException.seed)));
    }
    
    public EncryptedException(final char k1, final int k2, final String command, final short k3, final Exception cause) {
        // k1 fills bits 63..48, k2 bits 47..16 and k3 bits 15..0; cause.toString() is appended, so
        // a null cause throws NullPointerException.
        super(command + encryptedString(6847, 0x73ce9aa242c989cdL ^ (((long)k1 << 48 | (long)k2 << 32 >>> 16 | (long)k3 << 48 >>> 48) ^ EncryptedException.seed)) + cause.toString());
    }
    
    private static String encryptedString(final int index, final long key) {
        try {
            // The slot must land on 0 or 1; once cached, its text is returned for any key.
            final int slot = index ^ (int)(key & 0x7FFFL) ^ 0x62cf;
            if (EncryptedException.decodedCache[slot] == null) {
                Object[] internals;
                try {
                    final Long threadId = Thread.currentThread().getId();
                    // Each thread id gets its own Cipher, factory and IV, created on first use.
                    internals = (Object[])EncryptedException.threadCiphers.get(threadId);
                    if (internals == null) {
                        internals = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) };
                        EncryptedException.threadCiphers.put(threadId, internals);
                    }
                }
                catch (final Exception ex) {
                    throw new RuntimeException("selrovo/dQ", ex);
                }
                // Big-endian: byte 0 is bits 63..56, byte 7 bits 7..0.
                final byte[] keyBytes = { (byte)(key >>> 56), (byte)(key << 8 >>> 56), (byte)(key << 16 >>> 56), (byte)(key << 24 >>> 56), (byte)(key << 32 >>> 56), (byte)(key << 40 >>> 56), (byte)(key << 48 >>> 56), (byte)(key << 56 >>> 56) };
                final DESKeySpec keySpec = new DESKeySpec(keyBytes);
                final SecretKey secretKey = ((SecretKeyFactory)internals[1]).generateSecret(keySpec);
                ((Cipher)internals[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)internals[2]);
                // The thread's Cipher is re-initialised with this call's key just before this
                // decrypt.
                EncryptedException.decodedCache[slot] = decodeUtf8(((Cipher)internals[0]).doFinal(EncryptedException.strings[slot].getBytes("ISO-8859-1")));
            }
            return EncryptedException.decodedCache[slot];
        }
        catch (final Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    private static String decodeUtf8(final byte[] bytes) {
        // Same decoding as CodeAttribute.decodeUtf8; e.g. 0xE2 0x82 0xAC gives (0x2 << 12) | (0x02
        // << 6) | 0x2C = 0x20AC.
        final int length = bytes.length;
        final char[] chars = new char[length];
        int count = 0;
        for (int pos = 0; pos < length; ++pos) {
            final int lead = 0xFF & bytes[pos];
            if (lead < 192) {
                chars[count++] = (char)lead;
            }
            else if (lead < 224) {
                ++pos;
                chars[count++] = (char)((char)((char)(lead & 0x1F) << 6) | (char)(bytes[pos] & 0x3F));
            }
            else if (pos < length - 2) {
                chars[count++] = (char)((char)((char)(lead & 0xF) << 12) | (char)((char)(bytes[pos + 1] & 0x3F) << 6) | (char)(bytes[pos + 2] & 0x3F));
                pos += 2;
            }
        }
        return new String(chars, 0, count);
    }
    
    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // T is inferred per call site, so callers write throw rethrow(x) with no throws clause.
        throw (T)thrown;
    }
}
