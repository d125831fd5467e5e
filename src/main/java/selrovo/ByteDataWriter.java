package selrovo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

final class ByteDataWriter extends OutputStream {

    public ByteDataWriter() {
        this(32);
    }

    public ByteDataWriter(int i) {
        buf = new byte[i];
        count = 0;
    }

    public int size() {
        return count;
    }

    public int length3() {
        return count;
    }

    public void skipBytes(int i) {
        ensureCapacity(i);
        count += i;
    }

    @Override
    public void write(byte abyte0[]) {
        write(abyte0, 0, abyte0.length);
    }

    @Override
    public void write(byte abyte0[], int i, int j) {
        ensureCapacity(j);
        System.arraycopy(abyte0, i, buf, count, j);
        count += j;
    }

    @Override
    public void write(int i) {
        ensureCapacity(1);
        buf[count++] = (byte) i;
    }

    public void writeShort(int i) {
        ensureCapacity(2);
        buf[count++] = (byte) (i >>> 8);
        buf[count++] = (byte) i;
    }

    public void writeInt(int i) {
        ensureCapacity(4);
        buf[count++] = (byte) (i >>> 24);
        buf[count++] = (byte) (i >>> 16);
        buf[count++] = (byte) (i >>> 8);
        buf[count++] = (byte) i;
    }

    public void writeLong(long l) {
        ensureCapacity(8);
        buf[count++] = (byte) (int) (l >>> 56);
        buf[count++] = (byte) (int) (l >>> 48);
        buf[count++] = (byte) (int) (l >>> 40);
        buf[count++] = (byte) (int) (l >>> 32);
        buf[count++] = (byte) (int) (l >>> 24);
        buf[count++] = (byte) (int) (l >>> 16);
        buf[count++] = (byte) (int) (l >>> 8);
        buf[count++] = (byte) (int) l;
    }

    public void writeFloat(float f) {
        writeInt(Float.floatToIntBits(f));
    }

    public void writeDouble(double d) {
        writeLong(Double.doubleToLongBits(d));
    }

    /**
     * Writes a 2-byte length followed by the string in modified UTF-8.
     * The key is split into three parts that are handed to the slow path,
     * where they select the encrypted error message.
     */
    public void writeString(long key, String s) {
        long mixed = seed ^ key ^ 0x7f0404a16479L;
        int keyHigh = (int) (mixed >>> 56);
        int keyMid = (int) (mixed << 8 >>> 32);
        int keyLow = (int) (mixed << 40 >>> 40);
        int length = s.length();
        int j = count;
        ensureCapacity(length + 2);
        byte abyte0[] = buf;
        abyte0[j++] = (byte) (length >>> 8);
        abyte0[j++] = (byte) length;
        for (int k = 0; k < length; k++) {
            char c = s.charAt(k);
            if ('\u0001' > c || c > '\u007f') {
                // not plain ASCII: rewrite the length and continue with the multi-byte encoder
                writeUtf8Chars((byte) keyHigh, keyMid, s, length, k, keyLow);
                return;
            }
            abyte0[j++] = (byte) c;
        }
        count = j;
    }

    private void writeUtf8Chars(byte keyHigh, int keyMid, String s, int length, int start, int keyLow) {
        long key = ((long) keyHigh << 56 | (long) keyMid << 32 >>> 8 | (long) keyLow << 40 >>> 40) ^ seed;
        // the characters before start are ASCII and already counted in length
        int utfLength = length;
        for (int k = start; k < length; k++) {
            char c = s.charAt(k);
            if (c > '\u07ff') {
                utfLength += 2;
            } else if (c == 0 || c > '\u007f') {
                utfLength++;
            }
        }
        if (utfLength > 65535) {
            throw new RuntimeException(decryptString(27638, 0x57fb55b7f4e27ba2L ^ key) + length + utfLength
                    + decryptString(17959, 0x3709ae3837895672L ^ key));
        }
        ensureCapacity(utfLength + 2);
        int j = count;
        byte abyte0[] = buf;
        abyte0[j] = (byte) (utfLength >>> 8);
        abyte0[j + 1] = (byte) utfLength;
        // write the ASCII prefix again: a grown buffer holds only the first count bytes
        int k3 = j + 2;
        for (int k = 0; k < length; k++) {
            char c = s.charAt(k);
            if ('\u0001' <= c && c <= '\u007f') {
                abyte0[k3++] = (byte) c;
            } else if (c > '\u07ff') {
                abyte0[k3] = (byte) (0xe0 | c >> 12 & 0xf);
                abyte0[k3 + 1] = (byte) (0x80 | c >> 6 & 0x3f);
                abyte0[k3 + 2] = (byte) (0x80 | c & 0x3f);
                k3 += 3;
            } else {
                abyte0[k3] = (byte) (0xc0 | c >> 6 & 0x1f);
                abyte0[k3 + 1] = (byte) (0x80 | c & 0x3f);
                k3 += 2;
            }
        }
        count = k3;
    }
    
    public void setByte(int i, int j) {
        buf[i] = (byte) j;
    }

    public void setShort(int i, int j) {
        buf[i++] = (byte) (j >>> 8);
        buf[i] = (byte) j;
    }

    public void setInt(int i, int j) {
        buf[i++] = (byte) (j >>> 24);
        buf[i++] = (byte) (j >>> 16);
        buf[i++] = (byte) (j >>> 8);
        buf[i] = (byte) j;
    }

    public byte[] toByteArray() {
        byte abyte0[] = new byte[count];
        System.arraycopy(buf, 0, abyte0, 0, count);
        return abyte0;
    }

    public void writeTo(OutputStream outputstream) throws IOException {
        outputstream.write(buf, 0, count);
    }

    public void ensureCapacity(int i) {
        int j = count + i;
        if (j > buf.length) {
            byte abyte0[] = new byte[Math.max(buf.length << 1, j)];
            System.arraycopy(buf, 0, abyte0, 0, count);
            buf = abyte0;
        }
    }

    private byte buf[];
    private int count;

    private static final long seed;

    static {
        CachedBitKey integritycheck = CachedBitKey.create(4694272062579355844L, 5333158936431650757L, null);
        seed = integritycheck.mix(165177259516256L);
    }

    // encrypted strings and their decrypted forms, filled on demand
    private static final String[] encryptedStrings;
    private static final String[] decryptedStrings;
    // per-thread cipher, key factory and IV
    private static final Map cipherCache = new HashMap(13);

    static {
        try {
            long key = seed ^ 0x24e9f121a2dcL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte abyte0[] = new byte[8];
            abyte0[0] = (byte) (int) (key >>> 56);
            for (int k = 1; k < 8; k++)
                abyte0[k] = (byte) (int) (key << k * 8 >>> 56);
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(abyte0)), new IvParameterSpec(new byte[8]));
            String as[] = new String[2];
            int n = 0;
            String data = "";
            int length = data.length();
            // each chunk is preceded by its length as a char
            char chunkLength = '8';
            int pos = -1;
            while (true) {
                pos++;
                String s = decodeUtf8(cipher.doFinal(data.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
                as[n++] = s;
                if ((pos += chunkLength) >= length) {
                    break;
                }
                chunkLength = data.charAt(pos);
            }
            encryptedStrings = as;
            decryptedStrings = new String[2];
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static String decryptString(int i, long l) {
        try {
            int j = i ^ (int) (l & 32767L) ^ 0x62b7;
            if (decryptedStrings[j] == null) {
                Object aobj[];
                try {
                    Long long1 = Thread.currentThread().getId();
                    aobj = (Object[]) cipherCache.get(long1);
                    if (aobj == null) {
                        aobj = (new Object[]{
                                Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])
                        });
                        cipherCache.put(long1, aobj);
                    }
                } catch (Exception ex) {
                    throw new RuntimeException("selrovo/bn", ex);
                }
                byte abyte0[] = new byte[8];
                abyte0[0] = (byte) (int) (l >>> 56);
                for (int k = 1; k < 8; k++)
                    abyte0[k] = (byte) (int) (l << 8 * k >>> 56);

                DESKeySpec deskeyspec = new DESKeySpec(abyte0);
                SecretKey secretkey = ((SecretKeyFactory) aobj[1]).generateSecret(deskeyspec);
                ((Cipher) aobj[0]).init(2, secretkey, (IvParameterSpec) aobj[2]);
                byte abyte1[] = encryptedStrings[j].getBytes("ISO-8859-1");
                decryptedStrings[j] = decodeUtf8(((Cipher) aobj[0]).doFinal(abyte1));
            }
            return decryptedStrings[j];
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static String decodeUtf8(byte abyte0[]) {
        int i = abyte0.length;
        char ac[] = new char[i];
        int j = 0;
        for (int k = 0; k < i; k++) {
            int l;
            if ((l = 0xff & abyte0[k]) < 192) {
                ac[j++] = (char) l;
                continue;
            }
            if (l < 224) {
                char c = (char) ((char) (l & 0x1f) << 6);
                char c1 = (char) (abyte0[++k] & 0x3f);
                ac[j++] = (char) (c | c1);
                continue;
            }
            if (k < i - 2) {
                char c = (char) ((char) (l & 0xf) << 12);
                char c2 = (char) (((char) (abyte0[++k] & 0x3f)) << 6);
                char c3 = (char) (abyte0[++k] & 0x3f);
                ac[j++] = (char) (c | c2 | c3);
            }
        }

        return new String(ac, 0, j);
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
