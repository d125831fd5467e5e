/*
 * Defines a LocalVariableTableAttribute subclass whose attribute name is decrypted at run time
 * from ciphertext kept in the class. The static initializer derives a DES key from seed, splits a
 * packed string into encrypted chunks stored in encodedStrings, and resolves displayName. Both
 * name-taking constructors and create call decryptString5, which turns a numeric code and a 64-bit
 * key into a table slot, decrypts that slot once and caches the plaintext. Signature renaming is
 * handed to StringPoolEntry2.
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

public class EncryptedTextNode
    extends LocalVariableTableAttribute
{
    public static final String displayName;

    /**
     * Base value XORed into every key derivation in this class, so changing it changes the key
     * used for every slot.
     */
    private static final long seed=CachedBitKey.create(-7806732224924193872L,-7119090838201813289L,null).mix(233811616425358L);

    /**
     * Ciphertext per slot, filled once by the static block; three slots exist, so any computed
     * index must fall in 0..2.
     */
    private static final String[] encodedStrings;

    /**
     * Plaintext cache parallel to encodedStrings; a null entry means that slot has not been
     * decrypted yet.
     */
    private static final String[] decodedStrings;

    /**
     * Maps a thread id to {Cipher, SecretKeyFactory, IvParameterSpec} so each thread reuses its
     * own cipher objects.
     */
    private static final Map threadCiphers;

    static {
        try {
            threadCiphers = new HashMap(13);

            final long seed1 = seed ^ 0x3d6db0fedb46L;
            final Cipher sharedCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory sharedKeyFactory = SecretKeyFactory.getInstance("DES");
            final byte[] keyBytes = new byte[8];
            // Key bytes are taken most significant first: byte i is (seed1 << 8*i) >>> 56, e.g.
            // 0x0102030405060708 gives bytes 01, 02, ..., 08.
            keyBytes[0] = (byte) (seed1 >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (seed1 << i * 8 >>> 56);
            }
            final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            final SecretKey secretKey = sharedKeyFactory.generateSecret(desKeySpec);
            final IvParameterSpec sharedIv = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            sharedCipher.init(2, secretKey, sharedIv);
            int index = 0;
            final String[] encodedStringsArray = new String[3];
            final String packed = "";
            int packedLength = ((String) packed).length();
            // The packed text is a run of chunks: the first is 40 chars, and the char right after
            // each chunk gives the next chunk's length; the ++pos at the top of the loop skips
            // that length char.
            int chunkLength = 40;
            int pos = -1;
            String str;
            do {
                ++pos;
                // ISO-8859-1 maps each char 0-255 to one byte, so ciphertext bytes survive the
                // trip through a String unchanged.
                final byte[] dataChunk = packed.substring(pos, pos + chunkLength).getBytes("ISO-8859-1");
                final byte[] plainChunk = sharedCipher.doFinal(dataChunk);
                str = decodeModifiedUtf86(plainChunk);
                encodedStringsArray[index++] = str.intern();
                pos += chunkLength;
                if (pos >= packedLength) {
                    break;
                }
                chunkLength = ((String) packed).charAt(pos);
            } while (true);
            encodedStrings = encodedStringsArray;
            decodedStrings = new String[3];
            // displayName goes through the same slot lookup as the constructors, keyed from seed1.
            final long key = 0x5cab78433c4d2960L ^ seed1;
            displayName =
                decryptString5(
                    19425,
                    key);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The key packs keyHigh into bits 48-63, keyMiddle into bits 32-47 and keyLow's low 32 bits
     * into 0-31, then XORs in seed and a constant; the name it decrypts goes to the superclass
     * with a fresh two-byte info, which ByteUtil.writeShort then writes.
     */
    public EncryptedTextNode(final char keyHigh, final char keyMiddle, final ConstantPool2 pool, final int keyLow) {
        super(pool, decryptString5(11214, 0x31462193e3cdb0adL ^ (((long) keyHigh << 48 | (long) keyMiddle << 48 >>> 16 | (long) keyLow << 32 >>> 32) ^ seed)), new byte[2]);
        ByteUtil.writeShort(0, this.info, 0);
    }

    /**
     * Reads an existing attribute; pool, name index and stream go straight to the superclass.
     */
    EncryptedTextNode(final ConstantPool2 pool,final int nameIndex,final DataInputStream in)throws IOException{super(pool,nameIndex,in);}

    private EncryptedTextNode(final int keyHigh, final ConstantPool2 pool, final long keyLow, final byte[] info) {
        // keyHigh forms the upper 32 bits of the key and keyLow's low 32 bits the lower half,
        // before the XOR with seed and a constant.
        super(pool, decryptString5(31035, 0x718d9eafe8c9c6edL ^ (((long) keyHigh << 32 | keyLow << 32 >>> 32) ^ seed)), info);
    }

    @Override
    String mapName(final String signature, final String oldName, final String newName) {
        return StringPoolEntry2.substituteOne(signature, oldName, newName);
    }

    @Override
    String mapName(final String signature, final Map classMap) {
        return StringPoolEntry2.substitute(signature, classMap);
    }

    @Override
    LocalVariableTableAttribute create(final ConstantPool2 pool, final byte[] info, final short keyHigh, final int keyMiddle, final int keyLow) {
        // Bits 48-63 come from keyHigh (sign-extended short), 16-47 from all 32 bits of keyMiddle
        // and 0-15 from keyLow's low 16 bits; after the XOR the value is split into high and low
        // 32-bit halves for the private constructor.
        final long packed = ((long) keyHigh << 48 | (long) keyMiddle << 32 >>> 16 | (long) keyLow << 48 >>> 48) ^ 0x4efb10b50531L;
        return new EncryptedTextNode((int) (packed >>> 32), pool, packed << 32 >>> 32, info);
    }

    // Decodes the modified UTF-8 form of the decrypted bytes
    private static String decodeModifiedUtf86(byte[] rawBytes) {
        String str = null;
        int length = rawBytes.length;
        char[] charArray = new char[length];
        char[] charArray2 = charArray;
        int count = 0;
        for (int i = 0; i < length; ++i) {
            int byte1 = 0xFF & rawBytes[i];
            // Bytes below 0xC0 are one char each; 0xC0-0xDF start a two-byte sequence (5 + 6
            // bits), higher bytes a three-byte one (4 + 6 + 6 bits), e.g. C3 A9 gives (3 << 6) |
            // 0x29 = 0xE9.
            if (byte1 < 192) {
                charArray2[count++] = (char) byte1;
            } else if (byte1 < 224) {
                char a =  (char) (byte1 & 31);
                char b = (char) (char)a;
                b <<= 6;
                b |= (char) (rawBytes[++i] & 63);
                charArray2[count++] = b;
            } else if (i < length - 2) {
                char a = (char) ((char) (byte1 & 15) << 12) ;
                a |= (char) ((char) (rawBytes[++i] & 63) << 6);
                a |= (char) (rawBytes[++i] & 63);
                charArray2[count++] = a;
            }
        }
        // Only count chars are kept, since multi-byte sequences give fewer chars than bytes.
        str = new String(charArray2, 0, count);
        return str;

    }

    // Decrypts the string in the slot derived from the seed once and caches it; ciphers are kept per thread
    private static String decryptString5(final int i, final long seedKey) {
        try {
            String str = null;
            // Slot = i XOR (seedKey & 0x7FFF) XOR 25772; code and key must agree so the slot is
            // 0..2, or the array access throws.
            final int index = i ^ ((int) (seedKey & 32767L)) ^ 25772;
            // Only the first request for a slot decrypts; later calls return the cached plaintext.
            if (decodedStrings[index] == null) {
                Object[] cachedCipherTriple = null;
                try {
                    final Long threadId = Thread.currentThread().getId();
                    cachedCipherTriple = (Object[]) threadCiphers.get(threadId);
                    if (cachedCipherTriple == null) {
                        cachedCipherTriple = new Object[3];
                        cachedCipherTriple[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cachedCipherTriple[1] = SecretKeyFactory.getInstance("DES");
                        cachedCipherTriple[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(threadId, cachedCipherTriple);
                    }
                } catch (Exception e) {
                    // Provider lookup failures are wrapped in an unchecked exception.
                    throw new RuntimeException("selrovo/dk", e);
                }
                // Same most-significant-first key byte split as in the static block.
                final byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (seedKey >>> 56);
                for (int idx = 1; idx < 8; ++idx) {
                    keyBytes[idx] = (byte) (seedKey << idx * 8 >>> 56);
                }
                final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
                final SecretKey secretKey = ((SecretKeyFactory) cachedCipherTriple[1]).generateSecret(desKeySpec);
                ((Cipher) cachedCipherTriple[0]).init(2, secretKey, (IvParameterSpec) cachedCipherTriple[2]);
                final byte[] encryptedData = encodedStrings[index].getBytes("ISO-8859-1");
                final byte[] decryptedData = ((Cipher) cachedCipherTriple[0]).doFinal(encryptedData);
                decodedStrings[index] = decodeModifiedUtf86(decryptedData);
            }
            str = decodedStrings[index];
            return str;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
