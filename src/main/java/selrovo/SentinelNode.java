package selrovo;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class SentinelNode extends Literal {

    private static final long keyMaterial = CachedBitKey.create(5111276227900955053L, -8905613081179563070L, null).mix(37344546269915L);
    private static final String emptyString;

    static {
        try {
            long k = keyMaterial ^ 0x3de68101a1eaL;
            Cipher i = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory kf = SecretKeyFactory.getInstance("DES");
            byte[] kb = new byte[8];
            kb[0] = (byte) (k >>> 56);
            for (int i5 = 1; i5 < 8; i5++)
                kb[i5] = (byte) ((k << i5 * 8) >>> 56);
            i.init(Cipher.DECRYPT_MODE, kf.generateSecret(new DESKeySpec(kb)), new IvParameterSpec(new byte[8]));
            byte[] b = "".getBytes("ISO-8859-1");
            emptyString = decodeModifiedUtf8(i.doFinal(b)).intern();
        } catch (Throwable U) {
            throw rethrow(U);
        }
    }

    public SentinelNode(byte type, int it, int he) {
        super(emptyString);
        long k = (long) type << 56 | ((long) it << 32 >>> 8) | ((long) he << 40 >>> 40);
        k ^= keyMaterial;
    }

    @Override
    public int size() {
        return 5;
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public int resolve(short pu, ConstantPool2 pr, int sd, short ph) {
        return 0;
    }

    @Override
    public Expr reuse(int ty, short rs, short rc, int ss) {
        return this;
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

    private static <T extends Throwable> RuntimeException rethrow(Throwable exception)
            throws T {
        throw (T) exception;
    }
}
