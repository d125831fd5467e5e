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
            Cipher minLineLen = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory ivSize = SecretKeyFactory.getInstance("DES");
            byte[] result = new byte[8];
            long k = KEY ^ 0x540fd828e242L;
            result[0] = (byte)((int)(k >>> 56));

            for(int i = 1; i < 8; ++i) {
                result[i] = (byte)((int)(k << 8 * i >>> 56));
            }

            DESKeySpec spec = new DESKeySpec(result);
            SecretKey key = ivSize.generateSecret(spec);
            minLineLen.init(2, key, new IvParameterSpec(new byte[8]));
            String encoded = "";
            int length = encoded.length();
            String[] decoded = new String[2];
            int count = 0;
            int chunkLength = 24;
            int index = -1;

            do {
                ++index;
                byte[] plain = minLineLen.doFinal(encoded.substring(index, index + chunkLength).getBytes("ISO-8859-1"));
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

    public void printInfo(int pos, int count, short instruction)
    {
        long packed = ((long) pos << 32 | (long) count << 48 >>> 32 | (long) instruction << 48 >>> 48) ^ KEY;
        long args = packed ^ 0xa6d2dfe2cddL;
        int offset = ByteUtil.readUnsignedShort(data, 0);
        out.println(offset + decrypt(31330, 0x1af53a8827adae9dL ^ packed));
        process((byte) (int) (args >>> 56), (int) (args << 8 >>> 32), (int) (args << 40 >>> 40));
    }

    @Override
    public int processOffset(int pos, int count, int offset, short instruction, int start, int length)
    {
        long packed = (long) instruction << 48 | (long) start << 32 >>> 16 | (long) length << 48 >>> 48;
        out.println(decrypt(390, 0x50a7c06b32ac484fL ^ packed) + count);
        return super.processOffset(pos, count, offset,
                (short) (int) (packed >>> 48), (int) (packed << 16 >>> 32), (int) (packed << 48 >>> 48));
    }

    private static String decodeUtf8(byte[] bytes) {
        int count = 0;
        int len = bytes.length;
        char[] chars = new char[len];

        int ch;
        char c;
        char d;
        for(int i = 0; i < len; ++i) {
            ch = 0xFF & bytes[i];
            if (ch < 192) {
                chars[count++] = (char)ch;
            } else if (ch < 224) {
                c = (char)((char)(ch & 0x1F) << 6);
                ++i;
                d = (char)((char)(bytes[i] & '?') | c);
                chars[count++] = d;
            } else if (i < len - 2) {
                c = (char)((char)(ch & 0xF) << 12);
                ++i;
                d = (char)((char)(bytes[i] & '?') << 6 | c);
                ++i;
                c = (char)((char)(bytes[i] & '?') | d);
                chars[count++] = c;
            }
        }

        return new String(chars, 0, count);
    }

    private static String decrypt(int index, long key) {
        try {
            int keyIndex = index ^ (int)(key & 32767L) ^ 0x534d;
            if (decodedCache[keyIndex] == null) {
                Object[] podFactory;
                try {
                    Long originalString = Thread.currentThread().getId();
                    podFactory = (Object[]) threadCiphers.get(originalString);
                    if (podFactory == null) {
                        podFactory = new Object[3];
                        podFactory[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        podFactory[1] = SecretKeyFactory.getInstance("DES");
                        podFactory[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(originalString, podFactory);
                    }
                } catch (Exception ex) {
                    throw new RuntimeException("selrovo/Q", ex);
                }

                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte)((int)(key >>> 56));

                for(int keySpec = 1; keySpec < 8; ++keySpec) {
                    keyBytes[keySpec] = (byte)((int)(key << 8 * keySpec >>> 56));
                }

                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory)podFactory[1]).generateSecret(spec);
                ((Cipher)podFactory[0]).init(2, secretKey, (IvParameterSpec)podFactory[2]);
                byte[] encData = strings[keyIndex].getBytes("ISO-8859-1");
                decodedCache[keyIndex] = decodeUtf8(((Cipher)podFactory[0]).doFinal(encData));
            }

            return decodedCache[keyIndex];
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static final Map threadCiphers = new HashMap(13);
}
