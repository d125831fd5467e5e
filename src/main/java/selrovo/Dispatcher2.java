/*
 * Forwards invoke calls to a RemoteCallClient, passing the stored id, the method index, the
 * argument array and three values split from the class key. The key comes from CachedBitKey at
 * class load, and the static block uses it to build a DES key that yields the name string. fail
 * throws ClassFormatException with that name whatever its arguments are.
 */
package selrovo;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Dispatcher2   {
    public Object invoke(Object[] values, int methodIndex) {
        // Its top 16 bits become the short argument, the middle 32 bits the int and the low 16
        // bits the char.
        long key = Dispatcher2.key ^ 0x6c79c7408e76L ^ 0x2e8c9a0b2e08L;
        return dispatcher.callRemote(id, methodIndex, (short)(key >>> 48), values, (int)((key << 16) >>> 32), (char)((key << 48) >>> 48));
    }

    public static Object fail(int k1, int k2, Object[] values, byte k3, int index) throws ClassFormatException  {
        long key = ((long)k1 << 32 | (long)k2 << 40 >>> 32 | (long)k3 << 56 >>> 56) ^ Dispatcher2.key;
        throw new ClassFormatException(Dispatcher2.name);
    }

    private RemoteCallClient dispatcher;

    /**
     * Passed to callRemote on every invoke.
     */
    private int id;

    private static final long key = CachedBitKey.create(4841473382827135027L, -8990876889662553930L, null).mix(208324512788678L);

    private static final String name;

    static {
        try {
            long k = key ^ 0x2876d64ce5c9L;
            Cipher desCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory desKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] desKeyBytes = new byte[8];
            desKeyBytes[0] = (byte)(k >>> 56);
            for (int i = 1; i < 8; ++i) {
                k <<= 8;
                // Fills the DES key bytes from k, most significant byte first.
                desKeyBytes[i] = (byte)(k >>> 56);
            }
            desCipher.init(Cipher.DECRYPT_MODE,
                desKeyFactory.generateSecret(new DESKeySpec(desKeyBytes)), new IvParameterSpec(new byte[8]));
            name = decode(desCipher.doFinal(""
                    .getBytes("ISO-8859-1"))).intern();
        }
        catch (Throwable e) {
            // Any failure during setup is rethrown unchecked, so class initialization fails.
            throw sneakyThrow(e);
        }
    }

    // Decodes modified UTF-8 bytes
    private static String decode(byte[] bytes) {
        int count = 0;
        int length = bytes.length;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            int value = 0xff & bytes[i];
            // Bytes below 192 become one char, 192–223 lead a two-byte sequence, and higher leads
            // decode three bytes only when two more remain.
            if (value < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                char high = (char) ((char) (value & 0x1f) << 6);
                i++;
                chars[count++] = (char) (high | (char) (bytes[i] & 0x3f));
            } else if (i < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                i++;
                char mid = (char) (high | (char) (bytes[i] & 0x3f) << 6);
                i++;
                chars[count++] = (char) (mid | (char) (bytes[i] & 0x3f));
            }
        }
        return new String(chars, 0, count);
    }

    /**
     * The erased cast lets a checked Throwable escape without being declared.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
