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

public class StringPoolEntry extends Attribute2 {
    public static final String label;
    private static final long key = CachedBitKey.create(-2085366627650103417L, -7879748296649744354L, null).derive(78868022155884L);
    private static final String[] encryptedStrings;
    private static final String[] decryptedStrings;
    private static final Map cipherByThread = new HashMap(13);



    StringPoolEntry(ConstantPool2 constantPool2, int i, DataInputStream dataInputStream) throws IOException {
        super(constantPool2, i, dataInputStream);
    }

    private StringPoolEntry(ConstantPool2 constantPool2, short s, long l, byte[] bs) {
        super(constantPool2, decryptString(1181, 0x2dd53218cc09b550L ^ (((long) s << 48 | l << 16 >>> 16) ^ key)), bs);
    }

    public StringPoolEntry(ConstantPool2 constantPool2, char c, int i, int i2) {
        super(constantPool2, decryptString(30931, 0x72977d774c8f97d3L ^ (((long) c << 48 | (long) i << 32 >>> 16 | (long) i2 << 48 >>> 48) ^ key)), new byte[2]);
        long l = ((long) c << 48 | (long) i << 32 >>> 16 | (long) i2 << 48 >>> 48) ^ key ^ 0x24471f62f0dfL /*24471f62f0df*/;
        byte b = (byte) (l >>> 56);
        l = (l << 8 & 0xffffffffffffffffL) >>> 8;
        byte[] arrayOfByte = getInfo(b, l);
        ByteUtil.writeShort(0, arrayOfByte, 0);
    }

    // Data layout: u2 entry count, then 8 bytes per entry
    // (inner class index, outer class index, inner name index, access flags).
    public int getEntryCount(int i, int i2, int i3) {
        long l = ((long) i << 32 | (long) i2 << 48 >>> 32 | (long) i3 << 48 >>> 48) ^ key ^ 0x7fd7c143918aL /*7fd7c143918a*/;
        byte b = (byte) (l >>> 56);
        l = (l << 8 & 0xffffffffffffffffL) >>> 8;
        byte[] arrayOfByte = getInfo(b, l);
        return ByteUtil.readUnsignedShort(arrayOfByte, 0);
    }

    public int getInnerClassIndex(short s, char c, int i, int i2) {
        long l = ((long) s << 48 | (long) c << 48 >>> 16 | (long) i2 << 32 >>> 32) ^ key ^ 0x1fa8ce6c2831L /*1fa8ce6c2831*/;
        byte b = (byte) (l >>> 56);
        l = (l << 8 & 0xffffffffffffffffL) >>> 8;
        byte[] arrayOfByte = getInfo(b, l);
        return ByteUtil.readUnsignedShort(arrayOfByte, i * 8 + 2);
    }


    public String getInnerClassName(int i) {
        long l = key ^ 0x257b55d21924L /*257b55d21924*/ ^ 0xa691b4b3abeL /*0a691b4b3abe*/;
        int i2 = getInnerClassIndex((short) (l >>> 48), (char) (l << 16 >>> 48), i, (int) (l << 32 >>> 32));
        return i2 == 0 ? null : constPool.getClassName(i2);
    }

    public void setInnerClassIndex(int i, int i2, short s, int i3, int i4) {
        long l = ((long) i << 32 | (long) i2 << 48 >>> 32 | (long) s << 48 >>> 48) ^ key ^ 0x3acddeefbcbaL /*3acddeefbcba*/;
        byte b = (byte) (l >>> 56);
        l = (l << 8 & 0xffffffffffffffffL) >>> 8;
        byte[] arrayOfByte = getInfo(b, l);
        ByteUtil.writeShort(i4, arrayOfByte, i3 * 8 + 2);
    }

    public int getOuterClassIndex(long l, int i, int i2) {
        l = key ^ (l << 32 | (long) i2 << 32 >>> 32) ^ 0x67d92e3d4824L /*67d92e3d4824*/;
        byte b = (byte) (l >>> 56);
        l = (l << 8 & 0xffffffffffffffffL) >>> 8;
        byte[] arrayOfByte = getInfo(b, l);
        return ByteUtil.readUnsignedShort(arrayOfByte, i * 8 + 4);
    }

    public String getOuterClassName(int i) {
        long l = key ^ 0x2ca28803e3faL /*2ca28803e3fa*/ ^ 0x7bc126cba075L /*07bc126cba075*/;
        int i2 = getOuterClassIndex(l >>> 32, i, (int) (l << 32 >>> 32));
        return i2 == 0 ? null : this.constPool.getClassName(i2);
    }


    public void setOuterClassIndex(int i, short s, int i2, int i3, int i4) {
        long l = ((long) s << 48 | (long) i3 << 32 >>> 16 | (long) i4 << 48 >>> 48) ^ key ^ 0x6634c91f6d5dL /*6634c91f6d5d*/;
        byte b = (byte) (l >>> 56);
        l = (l << 8 & 0xffffffffffffffffL) >>> 8;
        byte[] arrayOfByte = getInfo(b, l);
        ByteUtil.writeShort(i2, arrayOfByte, i * 8 + 4);
    }

    public int getInnerNameIndex(char c, int i, char c2, int i2) {
        long l = ((long) c << 48 | (long) i << 32 >>> 16 | (long) c2 << 48 >>> 48) ^ key ^ 0xa5365727574L /*0a5365727574*/;
        byte b = (byte) (l >>> 56);
        l = (l << 8 & 0xffffffffffffffffL) >>> 8;
        byte[] arrayOfByte = getInfo(b, l);
        return ByteUtil.readUnsignedShort(arrayOfByte, i2 * 8 + 6);
    }

    public String getInnerName(int i) {
        long l = key ^ 0x500e7da938e9L /*500e7da938e9*/ ^ 0x6ae7982e4636L /*06ae7982e4636*/;
        int i2 = getInnerNameIndex((char) (l >>> 48), (int) (l << 16 >>> 32), (char) (l << 48 >>> 48), i);
        return i2 == 0 ? null : constPool.getUtf8(i2);
    }

    public void setInnerNameIndex(int i, long l, int i2, short s) {
        l = key ^ (l << 16 | (long) s << 48 >>> 48) ^ 0x4225518cb566L /*4225518cb566*/;
        byte b = (byte) (l >>> 56);
        l = (l << 8 & 0xffffffffffffffffL) >>> 8;
        byte[] arrayOfByte = getInfo(b, l);
        ByteUtil.writeShort(i2, arrayOfByte, i * 8 + 6);
    }

    public int getAccessFlags(int i, long l, short s) {
        l = key ^ (l << 16 | (long) s << 48 >>> 48) ^ 0x2a9c77e7f2c7L /*2a9c77e7f2c7*/;
        byte b = (byte) (l >>> 56);
        l = (l << 8 & 0xffffffffffffffffL) >>> 8;
        byte[] arrayOfByte = getInfo(b, l);
        return ByteUtil.readUnsignedShort(arrayOfByte, i * 8 + 8);
    }

    public void setAccessFlags(int i, char c, int i2, int i3, short s) {
        long l = ((long) c << 48 | (long) i3 << 32 >>> 16 | (long) s << 48 >>> 48) ^ key ^ 0xef04963c968L /*0ef04963c968*/;
        byte b = (byte) (l >>> 56);
        l = (l << 8 & 0xffffffffffffffffL) >>> 8;
        byte[] arrayOfByte = getInfo(b, l);
        ByteUtil.writeShort(i2, arrayOfByte, i * 8 + 8);
    }

    public void addInnerClass(String string, String string2, String string3, int i) {
        long l = key ^ 0x15beb24d35ebL /*15beb24d35eb*/ ^ 0x31967236af77L /*031967236af77*/;
        addEntry(constPool.addClass(string),
                (char) (l >>> 48 & 0xffff),
                constPool.addClass(string2),
                constPool.addUtf8(string3),
                i,
                (short) (l << 16 >>> 48 & 0xffff),
                (int) (l << 32 >>> 32));
    }

    public void addEntry(int i, char c, int i2, int i3, int i4, short s, int i5) {
        long l = ((long) c << 48 | (long) s << 48 >>> 16 | (long) i5 << 32 >>> 32) ^ key;
        long l1 = l ^ 0x1492408e9137L /*1492408e9137*/;
        byte b0 = (byte) (l1 >>> 56);
        l1 = (l1 << 8 & 0xffffffffffffffffL) >>> 8;
        long l2 = l ^ 0x72e7b12bdfc1L /*72e7b12bdfc1*/;
        int i6 = (int) (l2 >>> 32);
        byte b7 = (byte) (l2 << 32 >>> 56);
        int i8 = (int) (l2 << 40 >>> 40);
        byte[] arrayOfByte1 = getInfo(b0, l1);
        int i7 = arrayOfByte1.length;
        byte[] arrayOfByte2 = new byte[i7 + 8];
        int j = 2;
        try {
            for (; j < i7; j++) {
                arrayOfByte2[j] = arrayOfByte1[j];
            }
        } catch (DecodeException ica) {
            throw wrapError(ica);
        }

        ByteUtil.writeShort(ByteUtil.readUnsignedShort(arrayOfByte1, 0) + 1, arrayOfByte2, 0);
        ByteUtil.writeShort(i, arrayOfByte2, i7);
        ByteUtil.writeShort(i2, arrayOfByte2, i7 + 2);
        ByteUtil.writeShort(i3, arrayOfByte2, i7 + 4);
        ByteUtil.writeShort(i4, arrayOfByte2, i7 + 6);
        setInfo(i6, arrayOfByte2, b7, i8);
    }

    public int removeEntry(long l, int i, short s) {
        long l1 = (l << 16 | (long) s << 48 >>> 48) ^ key;
        long l2 = l1 ^ 0x2798f4d1262cL /*2798f4d1262c*/;
        byte b0 = (byte) (l2 >>> 56);
        l2 = (l2 << 8 & 0xffffffffffffffffL) >>> 8;
        long l3 = l1 ^ 0x41ed057468daL /*41ed057468da*/;
        int i1 = (int) (l3 >>> 32);
        byte b1 = (byte) (l3 << 32 >>> 56);
        int i2 = (int) (l3 << 40 >>> 40);
        byte[] arrayOfByte1 = getInfo(b0, l2);
        int i3 = arrayOfByte1.length;
        if (i3 < 10) return 0;
        int i4 = ByteUtil.readUnsignedShort(arrayOfByte1, 0);
        int i5 = 2 + i * 8;

        if (i4 <= i) return i4;
        int i8 = 2;
        byte[] arrayOfByte2 = new byte[i3 - 8];
        ByteUtil.writeShort(i4 - 1, arrayOfByte2, 0);
        int i6 = 2;

        try {
            while (i6 < i3) {
                if (i6 == i5) {
                    i6 += 8;
                } else {
                    arrayOfByte2[i8++] = arrayOfByte1[i6++];
                }
            }
        } catch (DecodeException ica) {
            throw wrapError(ica);
        }

        setInfo(i1, arrayOfByte2, b1, i2);

        return i4 - 1;
    }

    @Override
    public Attribute2 copy(ConstantPool2 constantPool2, Map map, byte b, int i, int i2) {
        long l1 = (long) b << 56 | (long) i << 32 >>> 8 | (long) i2 << 40 >>> 40;
        long l2 = l1 ^ 0x1383454d9aecL /*1383454d9aec*/;
        byte b0 = (byte) (l2 >>> 56);
        l2 = (l2 << 8 & 0xffffffffffffffffL) >>> 8;
        long l3 = l1 ^ 0x1d2cb67e2684L /*1d2cb67e2684*/;
        int i3 = (int) (l3 >>> 48);
        long l = l3 << 16 >>> 16;
        Attribute2[] as = AttributeRegistry.getAll()
                ;
        byte[] arrayOfByte1 = getInfo(b0, l2);
        byte[] arrayOfByte2 = new byte[arrayOfByte1.length];
        ConstantPool2 constantPool21 = getConstantPool();
        StringPoolEntry stringPoolEntry = new StringPoolEntry(constantPool2, (short) i3, l, arrayOfByte2);
        int length = ByteUtil.readUnsignedShort(arrayOfByte1, 0);
        ByteUtil.writeShort(length, arrayOfByte2, 0);
        int j = 2;
        int numSteps;
        for (numSteps = 0; numSteps < length; numSteps++) {
            int i5 = ByteUtil.readUnsignedShort(arrayOfByte1, j);
            int i6 = ByteUtil.readUnsignedShort(arrayOfByte1, j + 2);
            int i7 = ByteUtil.readUnsignedShort(arrayOfByte1, j + 4);
            int i8 = ByteUtil.readUnsignedShort(arrayOfByte1, j + 6);
            // value written to the last slot; it moves along with each field that gets copied
            int next = i5;
            if (i > 0 && as == null) {
                if (i5 != 0)
                    i5 = constantPool21.copyEntry(i5, constantPool2, map);
                ByteUtil.writeShort(i5, arrayOfByte2, j);
                next = i6;
            }
            if (i2 > 0 && as == null) {
                if (next != 0)
                    i6 = constantPool21.copyEntry(i6, constantPool2, map);
                ByteUtil.writeShort(i6, arrayOfByte2, j + 2);
                next = i7;
            }
            if (as == null) {
                if (next != 0)
                    i7 = constantPool21.copyEntry(i7, constantPool2, map);
                ByteUtil.writeShort(i7, arrayOfByte2, j + 4);
                next = i8;
            }
            ByteUtil.writeShort(next, arrayOfByte2, j + 6);
            j += 8;
            if (as != null) break;
        }
        return stringPoolEntry;
    }

    private static DecodeException wrapError(DecodeException e) {
        return e;
    }


    private static String decodeModifiedUtf8(byte[] arr) {
        int len = arr.length;
        char[] chars = new char[len];
        int count = 0;
        for (int i = 0; i < len; i++) {
            int temp = arr[i] & 0xff;
            if (temp < 0xc0) {
                chars[count++] = (char)temp;
            }
            else if (temp >= 0xe0) {
                if (i < len - 2) {
                    chars[count++] = (char)(((temp & 0x0f) << 12) | ((arr[++i] & 0x3f) << 6) | (arr[++i] & 0x3f));
                }
            }
            else {
                chars[count++] = (char)(((temp & 0x1f) << 6) | (arr[++i] & 0x3f));
            }
        }

        return new String(chars, 0, count);
    }

    // Decrypts the pooled string once and caches it; ciphers are kept per thread.
    private static String decryptString(int pos, long key) {
        try {
            pos ^= (int)(key & 0x7fffL) ^ 5236;
            if (decryptedStrings[pos] == null) {
                Object state;
                try {
                    Long threadId = Thread.currentThread().getId();
                    if ((state = StringPoolEntry.cipherByThread.get(threadId)) == null) {
                        state = new Object[] {
                                Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                        StringPoolEntry.cipherByThread.put(threadId, state);
                    }
                }
                catch (Exception e) {
                    throw new RuntimeException("selrovo/dI", e);
                }

                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte)(key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte)(key << i * 8 >>> 56);
                }

                DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
                SecretKey key2 = ((SecretKeyFactory)((Object[])state)[1]).generateSecret(desKeySpec);
                ((Cipher)((Object[])state)[0]).init(2, key2, (IvParameterSpec)((Object[])state)[2]);

                byte[] encryptedStringBytes = StringPoolEntry.encryptedStrings[pos].getBytes("ISO-8859-1");
                byte[] decryptedStringBytes = ((Cipher)((Object[])state)[0]).doFinal(encryptedStringBytes);
                StringPoolEntry.decryptedStrings[pos] = decodeModifiedUtf8(decryptedStringBytes);
            }
            return StringPoolEntry.decryptedStrings[pos];
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        try {
            long key = StringPoolEntry.key ^ 0x4cb968ca4225L /*4cb968ca4225*/;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            String encryptedData = "";
            int length = encryptedData.length();
            int batch = 24;
            String[] strings = new String[3];
            int stringIndex = 0;
            int pos = -1;
            while (true) {
                String decryptedString = decodeModifiedUtf8(cipher.doFinal(encryptedData.substring(++pos, pos + batch).getBytes("ISO-8859-1"))).intern();
                strings[stringIndex++] = decryptedString;
                if ((pos += batch) >= length) {
                    break;
                }
                batch = encryptedData.charAt(pos);
            }
            encryptedStrings = strings;
            decryptedStrings = new String[3];
            label = decryptString(6444, 0x386a06dd1c39dd04L /*386a06dd1c39dd04*/ ^ key);
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
}
