package selrovo;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PrimitiveClassResolver extends BaseValue {
    private static final long key = CachedBitKey.create(8936821515519655635L, -8741709442816559182L, null).mix(94775474182979L);
    private static final String[] cipherTexts;
    private static final String[] plainTexts;

    // Per-thread cipher, key factory and IV used to decrypt the string table
    private static final Map cipherCache = new HashMap(13);

    public PrimitiveClassResolver(int index, ConstantPool2 constPool) {
        super('c', constPool);
        this.index = index;
    }

    public PrimitiveClassResolver(String data, ConstantPool2 constPool) {
        super('c', constPool);
        long nameKey = key ^ 0x1f8ece0e3f0aL ^ 0x2a678c68bf78L;
        setNameIndex((char) (int) (nameKey >>> 48), (int) (nameKey << 16 >>> 32), data, (char) (int) (nameKey << 48 >>> 48));
    }

    public PrimitiveClassResolver(int index, int index2, ConstantPool2 constPool, char c) {
        super('c', constPool);
        long packed = ((long) index << 32 | (long) index2 << 48 >>> 32 | (long) c << 48 >>> 48) ^ key;
        long nameKey = packed ^ 0x3bb29ce625ffL;
        setNameIndex((char) (int) (nameKey >>> 48), (int) (nameKey << 16 >>> 32), decryptString(14545, 0x771d8c3197bb7314L ^ packed), (char) (int) (nameKey << 48 >>> 48));
    }

    @Override
    Object resolveValue(ClassLoader classLoader, ClassHolder classHolder, Method method, int index, int index2) throws ClassNotFoundException {
        long packed = (long) index << 32 | (long) index2 << 32 >>> 32;
        long loadKey = packed ^ 0x521e50ed572cL;
        int loadIndex = (int) (loadKey >>> 32);
        long loadSalt = loadKey << 32 >>> 32;
        long nameKey = packed ^ 0x5c85b8d535aL;
        int nameHigh = (int) (nameKey >>> 32);
        int nameMid = (int) (nameKey << 32 >>> 48);
        int nameLow = (int) (nameKey << 48 >>> 48);
        int[] ids = BaseValue.ids();
        String name = decodeName(nameHigh, (short) nameMid, (short) nameLow);

        // Each step compares the name with one primitive type; the sign tests on the arguments decide which steps run
        boolean matches = name.equals(decryptString(31317, 0x72b359b892c12292L ^ packed));
        if (ids != null) {
            if (matches) {
                return void.class;
            }
            matches = name.equals(decryptString(26482, 0x3ed238606c013fbbL ^ packed));
        }

        if (index2 <= 0 && ids != null) {
            if (matches) {
                return int.class;
            }
            matches = name.equals(decryptString(26852, 0x29adb8db66e2302eL ^ packed));
        }

        if (index2 < 0 && ids != null) {
            if (matches) {
                return byte.class;
            }
            matches = name.equals(decryptString(22007, 0x4d6a3050fd1b0d33L ^ packed));
        }

        if (index > 0 && ids != null) {
            if (matches) {
                return long.class;
            }
            matches = name.equals(decryptString(3265, 0x2e7456eb43815402L ^ packed));
        }

        if (index >= 0 && ids != null) {
            if (matches) {
                return double.class;
            }
            matches = name.equals(decryptString(31313, 0x1cc2d16f27672299L ^ packed));
        }

        if (index >= 0 && ids != null) {
            if (matches) {
                return float.class;
            }
            matches = name.equals(decryptString(29312, 0x5b48043ad5f62a41L ^ packed));
        }

        if (index2 < 0 && ids != null) {
            if (matches) {
                return char.class;
            }
            matches = name.equals(decryptString(22340, 0x45652f3d1e990f84L ^ packed));
        }

        if ((index2 >= 0 || index >= 0) && ids != null) {
            if (matches) {
                return short.class;
            }
            matches = name.equals(decryptString(8745, 0x670da77c01947ae2L ^ packed));
        }

        if (matches) {
            return boolean.class;
        }
        return loadClassByName(classLoader, loadIndex, name, loadSalt);
    }

    @Override
    Class loadClass(ClassLoader classLoader, short index, int index2, int index3) throws ClassNotFoundException {
        long packed = (long) index << 48 | (long) index2 << 32 >>> 16 | (long) index3 << 48 >>> 48;
        long loadKey = packed ^ 0x6fed2304f696L;
        return loadClassByName(classLoader, (int) (loadKey >>> 32), decryptString(22690, 0x491ae99cae7ba1ddL ^ packed), loadKey << 32 >>> 32);
    }

    public String decodeName(int index, short index2, short index3) {
        long packed = ((long) index << 32 | (long) index2 << 48 >>> 32 | (long) index3 << 48 >>> 48) ^ key;
        long nameKey = packed ^ 0x5bd1c66382dL;
        int high = (int) (nameKey >>> 48);
        int mid = (int) (nameKey << 16 >>> 32);
        int low = (int) (nameKey << 48 >>> 48);
        long parseKey = packed ^ 0x686ad8586d70L;
        String descriptor = this.constantPool.getUtf8(this.index);
        try {
            return StringPoolEntry2.parseTypeArgument(descriptor, parseKey).resolveName((short) high, mid, (short) low);
        } catch (AttributeRegistry e) {
            throw new RuntimeException(e);
        }
    }

    public void setNameIndex(char index, int index2, String string, char c) {
        long packed = ((long) index << 48 | (long) index2 << 32 >>> 16 | (long) c << 48 >>> 48) ^ key ^ 0x348c1785d138L;
        String formatted = TypeUtil.formatType((byte) (int) (packed >>> 56), (int) (packed << 8 >>> 32), string, (int) (packed << 40 >>> 40));
        this.index = this.constantPool.addUtf8(formatted);
    }

    @Override
    public String toString() {
        long textKey = key ^ 0x63cf7750de94L;
        long nameKey = textKey ^ 0x4e9508d83b40L;
        return this.decodeName((int) (nameKey >>> 32), (short) (int) (nameKey << 32 >>> 48), (short) (int) (nameKey << 48 >>> 48)).replace('$', '.') + decryptString(31211, 0x4c4f3e31f7eac933L ^ textKey);
    }

    @Override
    public void write(ConstantWriter constantWriter) throws IOException {
        constantWriter.writeTypeRef(this.constantPool.getUtf8(this.index));
    }

    @Override
    public void accept(TypeVisitor typeVisitor) {
        typeVisitor.visit(this);
    }

    static {
        try {
            long theKey = key ^ 0x4e3a951bb8fbL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (theKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (theKey << (i * 8) >>> 56);
            }
            DESKeySpec dkey = new DESKeySpec(keyBytes);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            SecretKey pbeKey = keyFactory.generateSecret(dkey);
            cipher.init(Cipher.DECRYPT_MODE, pbeKey, iv);
            String[] subEncs = new String[12];
            int nextNdx = 0;
            String enc = "";
            int z = enc.length();
            // Each chunk is followed by a char giving the length of the next one
            char chunkLength = '\u0010';
            int ndx = -1;
            boolean lastPart = false;
            while (true) {
                ndx++;
                String encSub = enc.substring(ndx, ndx + chunkLength);
                byte[] decBytes = cipher.doFinal(encSub.getBytes("ISO-8859-1"));
                subEncs[nextNdx++] = decodeModifiedUtf8(decBytes).intern();
                if ((ndx += chunkLength) < z) {
                    chunkLength = enc.charAt(ndx);
                    continue;
                }
                if (lastPart) {
                    break;
                }
                enc = "";
                z = enc.length();
                chunkLength = '\u0010';
                ndx = -1;
                lastPart = true;
            }
            cipherTexts = subEncs;
            plainTexts = new String[12];
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private static String decodeModifiedUtf8(byte[] src) {
        int dp = 0;
        int sl = src.length;
        char[] dst = new char[sl];
        for (int sp = 0; sp < sl; sp++) {
            int b1 = 0xff & src[sp];
            if (b1 < 0xc0) { // single byte
                dst[dp++] = (char) b1;
            } else if (b1 < 0xe0) { // 2 byte format: 110xxxxx 10xxxxxx
                char high = (char) ((char) (b1 & 0x1f) << 6);
                sp++;
                dst[dp++] = (char) (high | (char) (src[sp] & 0x3f));
            } else if (sp < sl - 2) { // 3 byte format: 1110xxxx 10xxxxxx 10xxxxxx; a lead byte too close to the end is skipped
                char high = (char) ((char) (b1 & 0xf) << 12);
                sp++;
                char mid = (char) (high | (char) (src[sp] & 0x3f) << 6);
                sp++;
                dst[dp++] = (char) (mid | (char) (src[sp] & 0x3f));
            }
        }
        return new String(dst, 0, dp);
    }

    private static String decryptString(int ndx, long loc) {
        try {
            ndx ^= 0xa2c ^ (int) (loc & 0x7fffL);
            if (plainTexts[ndx] == null) {
                Object[] os;
                try {
                    Long th = Thread.currentThread().getId();
                    os = (Object[]) cipherCache.get(th);
                    if (os == null) {
                        os = new Object[3];
                        os[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        os[1] = SecretKeyFactory.getInstance("DES");
                        os[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(th, os);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("selrovo/bO", e);
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (loc >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (loc << (i * 8) >>> 56);
                }
                DESKeySpec dkey = new DESKeySpec(keyBytes);
                SecretKey pbeKey = ((SecretKeyFactory) os[1]).generateSecret(dkey);
                ((Cipher) os[0]).init(Cipher.DECRYPT_MODE, pbeKey, (IvParameterSpec) os[2]);
                byte[] encBytes = cipherTexts[ndx].getBytes("ISO-8859-1");
                plainTexts[ndx] = decodeModifiedUtf8(((Cipher) os[0]).doFinal(encBytes));
            }
            return plainTexts[ndx];
        } catch (Throwable _ex) {
            throw rethrow(_ex);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T { throw (T) x; }
}
