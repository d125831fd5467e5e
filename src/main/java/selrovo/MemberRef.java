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

public class MemberRef extends Attribute2 {
    public static final String TYPE_NAME;

    private static final long SEED = CachedBitKey.create(866098742420295431L, 4973971136471934936L, null).mix(207038541976705L);

    private static final String[] ENCRYPTED;
    private static final String[] DECRYPTED;

    // One cipher, key factory and IV per thread id
    private static final Map cipherCache = new HashMap<>(13);

    MemberRef(ConstantPool2 pool, int nameIdx, DataInputStream in) throws IOException {
        super(pool, nameIdx, in);
    }

    public MemberRef(short n1, ConstantPool2 pool, short n2, int n3, String owner, String name, String desc) {
        super(pool, decryptString(20379, 0x5c621a4469401148L ^ (((long) n1 << 48 | (long) n2 << 48 >>> 16 | (long) n3 << 32 >>> 32) ^ SEED)));
        long seed = ((long) n1 << 48 | (long) n2 << 48 >>> 16 | (long) n3 << 32 >>> 32) ^ SEED;
        long key = seed ^ 0x4eeb7865b8c9L;
        int key1 = (int) (key >>> 32);
        int key2 = (int) (key << 32 >>> 56);
        int key3 = (int) (key << 40 >>> 40);
        int owner_idx = pool.addClass(owner);
        int name_idx = pool.addNameAndType(name, desc);
        byte[] buf = new byte[4];
        buf[0] = (byte) (owner_idx >>> 8);
        buf[1] = (byte) owner_idx;
        buf[2] = (byte) (name_idx >>> 8);
        buf[3] = (byte) name_idx;
        setData(key1, buf, (byte) key2, key3);
    }

    public MemberRef(ConstantPool2 pool, String owner, int n1, char n2, int n3) {
        super(pool, decryptString(20603, 0x7a39eb371446ccceL ^ (((long) n1 << 32 | (long) n2 << 48 >>> 32 | (long) n3 << 48 >>> 48) ^ SEED)));
        long seed = ((long) n1 << 32 | (long) n2 << 48 >>> 32 | (long) n3 << 48 >>> 48) ^ SEED;
        long key = seed ^ 0x273fe8377aaeL;
        int key1 = (int) (key >>> 32);
        int key2 = (int) (key << 32 >>> 56);
        int key3 = (int) (key << 40 >>> 40);
        int owner_idx = pool.addClass(owner);
        int type_idx = 0;
        byte[] buf = new byte[4];
        buf[0] = (byte) (owner_idx >>> 8);
        buf[1] = (byte) owner_idx;
        buf[2] = (byte) (type_idx >>> 8);
        buf[3] = (byte) type_idx;
        setData(key1, buf, (byte) key2, key3);
    }

    public int readOwnerIndex(int n1, char n2, char n3) {
        long seed = ((long) n1 << 32 | (long) n2 << 48 >>> 32 | (long) n3 << 48 >>> 48) ^ SEED ^ 0x381386961affL;
        return ByteUtil.readUnsignedShort(getData((byte) (int) (seed >>> 56), seed << 8 >>> 8), 0);
    }

    public int readTypeIndex(int n1, short n2, int n3) {
        long seed = ((long) n1 << 32 | (long) n2 << 48 >>> 32 | (long) n3 << 48 >>> 48) ^ SEED ^ 0x26cf77c16b75L;
        return ByteUtil.readUnsignedShort(getData((byte) (int) (seed >>> 56), seed << 8 >>> 8), 2);
    }

    public String getOwnerName() {
        long seed = SEED ^ 0x125e8ac3ffbfL ^ 0x1af78ca0eeebL;
        return getPool().getClassName(readOwnerIndex((int) (seed >>> 32), (char) (int) (seed << 32 >>> 48), (char) (int) (seed << 48 >>> 48)));
    }

    public String getDescriptor(char n1, int n2, short n3) {
        long seed = ((long) n1 << 48 | (long) n2 << 32 >>> 16 | (long) n3 << 48 >>> 48) ^ SEED;
        long key = seed ^ 0x6b01169645a0L;
        int key1 = (int) (key >>> 32);
        int key2 = (int) (key << 32 >>> 48);
        int key3 = (int) (key << 48 >>> 48);
        Attribute2[] argValue = AttributeRegistry.getAttributes();
        ConstantPool2 cp = getPool();
        int typeIndex = readTypeIndex(key1, (short) key2, key3);
        int index = typeIndex;
        if (argValue == null) {
            // Entries without a name-and-type reference fall back to a fixed string
            if (typeIndex == 0) {
                return decryptString(14571, 0xfac340b67a17fa9L ^ seed);
            }
            index = cp.getNameIndex(typeIndex);
        }
        return cp.getUtf8(index);
    }

    public String getMemberName() {
        long seed = SEED ^ 0x5aaf6266597eL ^ 0x4cda955239a0L;
        ConstantPool2 cp = getPool();
        return cp.getUtf8(cp.getDescriptorIndex(readTypeIndex((int) (seed >>> 32), (short) (seed << 32 >>> 48), (int) (seed << 48 >>> 48))));
    }

    @Override
    public Attribute2 copy(ConstantPool2 cp, Map map, byte b, int n1, int n2) {
        long seed = (long) b << 56 | (long) n1 << 32 >>> 8 | (long) n2 << 40 >>> 40;
        long descKey = seed ^ 0x5e4d241ab439L;
        long shortKey = seed ^ 0x5b3996b9efcdL;
        long fullKey = seed ^ 0x32ed06eb2daaL;
        long typeKey = seed ^ 0x3cbcf8eab0e0L;
        Attribute2[] argValue = AttributeRegistry.getAttributes();
        if (argValue != null) {
            return this;
        }
        if (readTypeIndex((int) (typeKey >>> 32), (short) (int) (typeKey << 32 >>> 48), (int) (typeKey << 48 >>> 48)) == 0) {
            return new MemberRef(cp, getOwnerName(), (int) (shortKey >>> 32), (char) (int) (shortKey << 32 >>> 48), (int) (shortKey << 48 >>> 48));
        }
        return new MemberRef((short) (int) (fullKey >>> 48), cp, (short) (int) (fullKey << 16 >>> 48), (int) (fullKey << 32 >>> 32), getOwnerName(),
                getDescriptor((char) (int) (descKey >>> 48), (int) (descKey << 16 >>> 32), (short) (int) (descKey << 48 >>> 48)), getMemberName());
    }

    private static String decodeUtf8(byte[] bytes) {
        int idx = 0;
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            int temp;
            if ((temp = 0xff & bytes[i]) < 192) {
                chars[idx++] = (char) temp;
            } else if (temp < 224) {
                char c = (char) bytes[++i];
                chars[idx++] = (char) ((char) ((char) (temp & 0x1f) << 6) | (char) (c & 63));
            } else if (i < bytes.length - 2) {
                char second = (char) bytes[++i];
                char third = (char) bytes[++i];
                chars[idx++] = (char) ((char) ((char) ((char) (temp & 0xf) << 12) | (char) ((char) (second & 63) << 6)) | (char) (third & 63));
            }
        }
        return new String(chars, 0, idx);
    }

    private static String decryptString(int i, long seed) {
        try {
            int index = (i ^ ((int) (seed & 0x7fffL))) ^ 0x2346;
            if (DECRYPTED[index] == null) {
                Object[] caches;
                try {
                    Long l = Thread.currentThread().getId();
                    caches = (Object[]) cipherCache.get(l);
                    if (caches == null) {
                        caches = new Object[3];
                        caches[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        caches[1] = SecretKeyFactory.getInstance("DES");
                        caches[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(l, caches);
                    }
                } catch (Exception e2) {
                    throw new RuntimeException("selrovo/df", e2);
                }
                byte[] bs = new byte[8];
                bs[0] = (byte) ((int) (seed >>> 56));
                for (int i4 = 1; i4 < 8; i4++) {
                    bs[i4] = (byte) ((int) ((seed << (i4 * 8)) >>> 56));
                }
                DESKeySpec spec = new DESKeySpec(bs);
                SecretKey key = ((SecretKeyFactory) caches[1]).generateSecret(spec);
                ((Cipher) caches[0]).init(2, key, (IvParameterSpec) caches[2]);
                byte[] bytes = ENCRYPTED[index].getBytes("ISO-8859-1");
                DECRYPTED[index] = decodeUtf8(((Cipher) caches[0]).doFinal(bytes));
            }
            return DECRYPTED[index];
        } catch (Throwable e3) {
            throw sneakyThrow(e3);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        try {
            long key = SEED ^ 0x4b793798076fL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (int) (key << k * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] strings = new String[4];
            int count = 0;
            String s = "";
            int v7 = ""
                    .length();
            char c26 = '\u0018';
            int v8 = -1;
            // Each chunk is prefixed by its length; two encrypted blobs are read in turn
            outer: while (true) {
                v8++;
                String part = s.substring(v8, v8 + c26);
                int stage = -1;
                while (true) {
                    String str = decodeUtf8(cipher.doFinal(part.getBytes("ISO-8859-1"))).intern();
                    switch (stage) {
                        case 0:
                            strings[count++] = str;
                            if ((v8 += c26) < v7) {
                                c26 = s.charAt(v8);
                                break;
                            }
                            ENCRYPTED = strings;
                            DECRYPTED = new String[4];
                            TYPE_NAME = decryptString(4329, 0x4f61e9a3eee2f5bbL ^ key);
                            break outer;
                        default:
                            strings[count++] = str;
                            if ((v8 += c26) < v7) {
                                c26 = s.charAt(v8);
                                continue outer;
                            }
                            s = "";
                            v7 = ""
                                    .length();
                            c26 = '\u0018';
                            v8 = -1;
                            break;
                    }
                    v8++;
                    part = s.substring(v8, v8 + c26);
                    stage = 0;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
}
