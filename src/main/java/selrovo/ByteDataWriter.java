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

    public ByteDataWriter(int initialSize) {
        buf = new byte[initialSize];
        count = 0;
    }

    public int size() {
        return count;
    }

    public int length() {
        return count;
    }

    public void skipBytes(int length) {
        ensureCapacity(length);
        count += length;
    }

    @Override
    public void write(byte bytes[]) {
        write(bytes, 0, bytes.length);
    }

    @Override
    public void write(byte bytes[], int offset, int length) {
        ensureCapacity(length);
        System.arraycopy(bytes, offset, buf, count, length);
        count += length;
    }

    @Override
    public void write(int value) {
        ensureCapacity(1);
        buf[count++] = (byte) value;
    }

    public void writeShort(int value) {
        ensureCapacity(2);
        buf[count++] = (byte) (value >>> 8);
        buf[count++] = (byte) value;
    }

    public void writeInt(int value) {
        ensureCapacity(4);
        buf[count++] = (byte) (value >>> 24);
        buf[count++] = (byte) (value >>> 16);
        buf[count++] = (byte) (value >>> 8);
        buf[count++] = (byte) value;
    }

    public void writeLong(long value) {
        ensureCapacity(8);
        buf[count++] = (byte) (value >>> 56);
        buf[count++] = (byte) (value >>> 48);
        buf[count++] = (byte) (value >>> 40);
        buf[count++] = (byte) (value >>> 32);
        buf[count++] = (byte) (value >>> 24);
        buf[count++] = (byte) (value >>> 16);
        buf[count++] = (byte) (value >>> 8);
        buf[count++] = (byte) value;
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
    public void writeString(long key, String text) {
        long mixed = seed ^ key ^ 0x7f0404a16479L;
        int keyHigh = (int) (mixed >>> 56);
        int keyMid = (int) (mixed << 8 >>> 32);
        int keyLow = (int) (mixed << 40 >>> 40);
        int length = text.length();
        int pos = count;
        ensureCapacity(length + 2);
        byte bytes[] = buf;
        bytes[pos++] = (byte) (length >>> 8);
        bytes[pos++] = (byte) length;
        for (int index = 0; index < length; index++) {
            char c = text.charAt(index);
            if ('\u0001' > c || c > '\u007f') {
                // not plain ASCII: rewrite the length and continue with the multi-byte encoder
                writeUtf8Chars((byte) keyHigh, keyMid, text, length, index, keyLow);
                return;
            }
            bytes[pos++] = (byte) c;
        }
        count = pos;
    }

    private void writeUtf8Chars(byte keyHigh, int keyMid, String text, int length, int start, int keyLow) {
        long key = ((long) keyHigh << 56 | (long) keyMid << 32 >>> 8 | (long) keyLow << 40 >>> 40) ^ seed;
        // the characters before start are ASCII and already counted in length
        int utfLength = length;
        for (int k = start; k < length; k++) {
            char c = text.charAt(k);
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
        int offset = count;
        byte bytes[] = buf;
        bytes[offset] = (byte) (utfLength >>> 8);
        bytes[offset + 1] = (byte) utfLength;
        // write the ASCII prefix again: a grown buffer holds only the first count bytes
        int pos = offset + 2;
        for (int index = 0; index < length; index++) {
            char c = text.charAt(index);
            if ('\u0001' <= c && c <= '\u007f') {
                bytes[pos++] = (byte) c;
            } else if (c > '\u07ff') {
                bytes[pos] = (byte) (0xe0 | c >> 12 & 0xf);
                bytes[pos + 1] = (byte) (0x80 | c >> 6 & 0x3f);
                bytes[pos + 2] = (byte) (0x80 | c & 0x3f);
                pos += 3;
            } else {
                bytes[pos] = (byte) (0xc0 | c >> 6 & 0x1f);
                bytes[pos + 1] = (byte) (0x80 | c & 0x3f);
                pos += 2;
            }
        }
        count = pos;
    }
    
    public void setByte(int offset, int value) {
        buf[offset] = (byte) value;
    }

    public void setShort(int offset, int value) {
        buf[offset++] = (byte) (value >>> 8);
        buf[offset] = (byte) value;
    }

    public void setInt(int offset, int value) {
        buf[offset++] = (byte) (value >>> 24);
        buf[offset++] = (byte) (value >>> 16);
        buf[offset++] = (byte) (value >>> 8);
        buf[offset] = (byte) value;
    }

    public byte[] toByteArray() {
        byte bytes[] = new byte[count];
        System.arraycopy(buf, 0, bytes, 0, count);
        return bytes;
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(buf, 0, count);
    }

    public void ensureCapacity(int extra) {
        int required = count + extra;
        if (required > buf.length) {
            byte grown[] = new byte[Math.max(buf.length << 1, required)];
            System.arraycopy(buf, 0, grown, 0, count);
            buf = grown;
        }
    }

    private byte buf[];
    private int count;

    private static final long seed;

    static {
        CachedBitKey bitKey = CachedBitKey.create(4694272062579355844L, 5333158936431650757L, null);
        seed = bitKey.mix(165177259516256L);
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
            byte keyBytes[] = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String strings[] = new String[2];
            int count = 0;
            String data = "";
            int length = data.length();
            // each chunk is preceded by its length as a char
            char chunkLength = '8';
            int pos = -1;
            while (true) {
                pos++;
                String text = decodeUtf8(cipher.doFinal(data.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
                strings[count++] = text;
                if ((pos += chunkLength) >= length) {
                    break;
                }
                chunkLength = data.charAt(pos);
            }
            encryptedStrings = strings;
            decryptedStrings = new String[2];
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static String decryptString(int id, long key) {
        try {
            int index = id ^ (int) (key & 32767L) ^ 0x62b7;
            if (decryptedStrings[index] == null) {
                Object cached[];
                try {
                    Long threadId = Thread.currentThread().getId();
                    cached = (Object[]) cipherCache.get(threadId);
                    if (cached == null) {
                        cached = (new Object[]{
                                Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])
                        });
                        cipherCache.put(threadId, cached);
                    }
                } catch (Exception ex) {
                    throw new RuntimeException("selrovo/bn", ex);
                }
                byte keyBytes[] = new byte[8];
                keyBytes[0] = (byte) (int) (key >>> 56);
                for (int i = 1; i < 8; i++)
                    keyBytes[i] = (byte) (int) (key << 8 * i >>> 56);

                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cached[1]).generateSecret(spec);
                ((Cipher) cached[0]).init(2, secretKey, (IvParameterSpec) cached[2]);
                byte encrypted[] = encryptedStrings[index].getBytes("ISO-8859-1");
                decryptedStrings[index] = decodeUtf8(((Cipher) cached[0]).doFinal(encrypted));
            }
            return decryptedStrings[index];
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static String decodeUtf8(byte bytes[]) {
        int length = bytes.length;
        char chars[] = new char[length];
        int count = 0;
        for (int i = 0; i < length; i++) {
            int value;
            if ((value = 0xff & bytes[i]) < 192) {
                chars[count++] = (char) value;
                continue;
            }
            if (value < 224) {
                char high = (char) ((char) (value & 0x1f) << 6);
                char low = (char) (bytes[++i] & 0x3f);
                chars[count++] = (char) (high | low);
                continue;
            }
            if (i < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                char middle = (char) (((char) (bytes[++i] & 0x3f)) << 6);
                char low = (char) (bytes[++i] & 0x3f);
                chars[count++] = (char) (high | middle | low);
            }
        }

        return new String(chars, 0, count);
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
