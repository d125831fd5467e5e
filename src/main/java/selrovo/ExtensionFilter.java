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

    private static final long keyMaterial = CachedBitKey.create(5259267275032470200L, 5137197134116625045L, null).mix(198369947095937L);
    private static final String[] strings;
    private static final String[] decryptCache;
    private static final Map cipherCache = new HashMap<Long, Object[]>(13);

    static {
        try {
            long k = keyMaterial ^ 0x67805fa9c440L;
            Cipher i = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory kf = SecretKeyFactory.getInstance("DES");
            byte[] kb = new byte[8];
            kb[0] = (byte) (k >>> 56);
            for (int i5 = 1; i5 < 8; i5++)
                kb[i5] = (byte) ((k << i5 * 8) >>> 56);
            i.init(Cipher.DECRYPT_MODE, kf.generateSecret(new DESKeySpec(kb)), new IvParameterSpec(new byte[8]));
            String b = "";
            int l = b.length();
            String[] s = new String[2];
            int x = 0;
            int s9 = 16;
            // each chunk is preceded by a char holding the length of the next one
            int j = -1;
            while (true) {
                j++;
                String s8 = decodeModifiedUtf8(i.doFinal(b.substring(j, j + s9).getBytes("ISO-8859-1"))).intern();
                s[x++] = s8;
                if ((j += s9) >= l)
                    break;
                s9 = b.charAt(j);
            }
            strings = s;
            decryptCache = new String[2];
        } catch (Throwable U) {
            throw rethrow(U);
        }
    }

    ExtensionFilter(DirectoryResourceSet directoryResourceSet) {
        owner = directoryResourceSet;
    }

    @Override
    public boolean accept(File dir, String name) {
        long k = keyMaterial ^ 0x6ae213170fd1L;
        String[] k0 = BaseType.getStrings();
        String s = name.toLowerCase();
        try {
            boolean endsWith = s.endsWith(decrypt(13553, 0x11d83a82b53621a8L ^ k));
            if (k0 != null || endsWith)
                return endsWith;
            return s.endsWith(decrypt(5053, 0x2b4442547d9986e5L ^ k));
        } catch (DecodeException fdfe) {
            try {
                throw passThrough(fdfe);
            } catch (DecodeException fdfe2) {
                throw passThrough(fdfe2);
            }
        }
    }

    private static DecodeException passThrough(DecodeException fDecodeException) {
        return fDecodeException;
    }

    private static String decodeModifiedUtf8(byte[] b) {
        char[] res = new char[b.length];
        int i = 0, n = 0;
        while (i < res.length) {
            int c = b[i] & 0xFF;
            if (c < 0xC0) {
                res[n++] = (char) c;
            } else if (c < 0xE0) {
                char c1 = (char) (((char) (c &= 0x1F)) << 6);
                i += 1;
                c1 |= b[i] & 0x3F;
                res[n++] = c1;
            } else if (i < res.length - 2) {
                char c1 = (char) (((char) (c &= 0xF)) << 12);
                i += 1;
                c1 |= (b[i] & 0x3F) << 6;
                i += 1;
                c1 |= b[i] & 0x3F;
                res[n++] = c1;
            }
            i += 1;
        }
        return new String(res, 0, n);
    }

    // decrypts and caches one of the encrypted strings, keeping one cipher set per thread
    private static String decrypt(int i, long l) {
        try {
            String s;
            i ^= (0x7fff & (int) l) ^ 0x3524;
            if (null == decryptCache[i]) {
                Object[] o = null;
                Object[] newValue;
                try {
                    final int initialSize = 3;
                    Long t = Thread.currentThread().getId();
                    o = (Object[]) cipherCache.get(t);
                    if (null == o) {
                        newValue = new Object[initialSize];
                        newValue[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        newValue[1] = SecretKeyFactory.getInstance("DES");
                        newValue[2] = new IvParameterSpec(new byte[8]);

                        cipherCache.put(t, newValue);
                        o = newValue;
                    }
                } catch (Exception e1) {
                    throw new RuntimeException("selrovo/fD", e1);
                }
                byte[] k2 = new byte[8];
                k2[0] = (byte) (l >>> 56);
                for (int i5 = 1; i5 < 8; i5++) k2[i5] = (byte) ((l << i5 * 8) >>> 56);
                SecretKey k4 = ((SecretKeyFactory) o[1]).generateSecret(new DESKeySpec(k2));
                ((Cipher) o[0]).init(Cipher.DECRYPT_MODE, k4, (IvParameterSpec) o[2]);
                byte[] b = strings[i].getBytes("ISO-8859-1");
                s = decodeModifiedUtf8(((Cipher) o[0]).doFinal(b));
                decryptCache[i] = s;
            }
            return decryptCache[i];
        } catch (Throwable U) {
            throw rethrow(U);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable exception)
            throws T {
        throw (T) exception;
    }

}
