/*
 * Prints a trace of the StackMap walk to out. printInfo prints the entry count followed by a
 * stored text and then runs the walk. processOffset prints a stored text and each offset before
 * passing the offset on. The texts are held DES-encrypted in strings, which the static block fills
 * with each ciphertext chunk decrypted once under a key from KEY. decrypt decrypts a slot again
 * under the key it is given, caches the result in decodedCache and reuses one set of cipher
 * objects per thread id from threadCiphers.
 */
package selrovo;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class TracingWriter
        extends ByteCodeWriter
{
    private static final long KEY = CachedBitKey.create(2401304735599733901L, 4991797022818049087L, null).mix(258595877012445L);

    private static final String[] strings;
    private static final String[] decodedCache;

    static {
        try {
            // DES is used in CBC mode with PKCS5 padding and an all-zero IV.
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            long tableKey = KEY ^ 0x540fd828e242L;
            // The key bytes are taken big-endian, from the top byte of tableKey down to its lowest
            // byte.
            keyBytes[0] = (byte)((int)(tableKey >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(tableKey << 8 * i >>> 56));
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(spec);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            String encoded = "";
            int length = encoded.length();
            String[] decoded = new String[2];
            int count = 0;
            int chunkLength = 24;
            int index = -1;

            do {
                ++index;
                // The first chunk is 24 characters long. Each later chunk is preceded by one
                // character whose value gives its length, read just below, which is why index is
                // stepped past that character at the top of the loop.
                byte[] plain = cipher.doFinal(encoded.substring(index, index + chunkLength).getBytes("ISO-8859-1"));
                String value = decodeUtf8(plain).intern();

                decoded[count++] = value;
                index = index + chunkLength;
                if (index >= length) {
                    break;
                }

                chunkLength = encoded.charAt(index);
            } while(true);

            strings = decoded;
            decodedCache = new String[2];
        } catch (Throwable t) {
            // sneakyThrow rethrows checked exceptions unchanged without declaring them, so a
            // failure here surfaces as a class initialization error.
            throw sneakyThrow(t);
        }
    }

    private PrintWriter out;

    public TracingWriter(CodeAttribute codeAttribute, PrintWriter out)
    {
        super((char) (int) ((KEY ^ 0x7d1ce482fd20L ^ 0x50c8f17383f3L) >>> 48),
              (short) (int) ((KEY ^ 0x7d1ce482fd20L ^ 0x50c8f17383f3L) << 16 >>> 48),
              (int) ((KEY ^ 0x7d1ce482fd20L ^ 0x50c8f17383f3L) << 32 >>> 32),
              codeAttribute);
        this.out = out;
    }

    public void printInfo(int k1, int k2, short k3)
    {
        // k1 fills the top 32 bits, and the low 16 bits of k2 and of k3 fill the two lower 16-bit
        // slots before the XOR with KEY.
        long packed = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ KEY;
        long processKey = packed ^ 0xa6d2dfe2cddL;
        int entryCount = ByteUtil.readUnsignedShort(data, 0);
        out.println(entryCount + decrypt(31330, 0x1af53a8827adae9dL ^ packed));
        // processKey is split the same way as in ByteArrayWriter.toBytes: the top 8 bits, the next
        // 32 bits and the low 24 bits.
        process((byte) (int) (processKey >>> 56), (int) (processKey << 8 >>> 32), (int) (processKey << 40 >>> 40));
    }

    @Override
    public int processOffset(int pos, int offset, int count, short k1, int k2, int k3)
    {
        // k1 fills the top 16 bits, all of k2 sits in bits 16 to 47, and the low 16 bits of k3 sit
        // at the bottom.
        long packed = (long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48;
        out.println(decrypt(390, 0x50a7c06b32ac484fL ^ packed) + offset);
        // Unpacking the same slots gives back k1 and k2 unchanged, and k3 cut to its low 16 bits,
        // the same cut the other writers apply.
        return super.processOffset(pos, offset, count,
                (short) (int) (packed >>> 48), (int) (packed << 16 >>> 32), (int) (packed << 48 >>> 48));
    }

    /**
     * Decodes one to three byte UTF-8 sequences by hand. Bytes below 0xC0 map straight to a char,
     * including stray continuation bytes. Lead bytes 0xC0 to 0xDF take one continuation byte: C3
     * A9 gives (0x03 << 6) | 0x29 = 0xE9. Higher lead bytes take two continuation bytes, and are
     * dropped when fewer than two bytes follow.
     */
    private static String decodeUtf8(byte[] bytes) {
        int count = 0;
        int length = bytes.length;
        char[] chars = new char[length];

        int ch;
        char c;
        char d;
        for(int i = 0; i < length; ++i) {
            ch = 0xFF & bytes[i];
            if (ch < 192) {
                chars[count++] = (char)ch;
            } else if (ch < 224) {
                c = (char)((char)(ch & 0x1F) << 6);
                ++i;
                d = (char)((char)(bytes[i] & 0x3F) | c);
                chars[count++] = d;
            } else if (i < length - 2) {
                c = (char)((char)(ch & 0xF) << 12);
                ++i;
                d = (char)((char)(bytes[i] & 0x3F) << 6 | c);
                ++i;
                c = (char)((char)(bytes[i] & 0x3F) | d);
                chars[count++] = c;
            }
        }

        return new String(chars, 0, count);
    }

    private static String decrypt(int id, long key) {
        try {
            // The cache slot comes from id combined with the low 15 bits of key.
            int index = id ^ (int)(key & 32767L) ^ 0x534d;
            if (decodedCache[index] == null) {
                Object[] cached;
                try {
                    Long threadId = Thread.currentThread().getId();
                    // Each thread keeps its own cipher, key factory and zero IV, stored in that
                    // order, keyed by its thread id.
                    cached = (Object[]) threadCiphers.get(threadId);
                    if (cached == null) {
                        cached = new Object[3];
                        cached[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cached[1] = SecretKeyFactory.getInstance("DES");
                        cached[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(threadId, cached);
                    }
                } catch (Exception ex) {
                    throw new RuntimeException("selrovo/Q", ex);
                }

                byte[] keyBytes = new byte[8];
                // The DES key is the eight bytes of key, highest byte first, the same layout the
                // static block uses.
                keyBytes[0] = (byte)((int)(key >>> 56));

                for(int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte)((int)(key << 8 * i >>> 56));
                }

                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory)cached[1]).generateSecret(spec);
                ((Cipher)cached[0]).init(2, secretKey, (IvParameterSpec)cached[2]);
                byte[] encrypted = strings[index].getBytes("ISO-8859-1");
                decodedCache[index] = decodeUtf8(((Cipher)cached[0]).doFinal(encrypted));
            }

            return decodedCache[index];
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * This field is set after the static block runs, in textual order, which works because that
     * block never calls decrypt.
     */
    private static final Map threadCiphers = new HashMap(13);
}
