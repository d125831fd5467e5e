/*
 * Represents a class constant, tagged 'c', whose name is kept as a UTF-8 entry in a shared
 * constant pool and referred to by index. Constructors either take an existing index or format a
 * type name and add it to the pool through setNameIndex. decodeName reads that entry back as a
 * name. resolveValue maps the name to a primitive Class or otherwise loads it through a class
 * loader. Strings used in comparisons and formatting come from a DES-encrypted table that
 * decryptString decrypts on demand, with cipher objects cached per thread.
 */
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
    /**
     * Base value that is XORed with per-call constants to derive every table index, DES key and
     * helper argument in this class, so changing it changes all of them.
     */
    private static final long key = CachedBitKey.create(8936821515519655635L, -8741709442816559182L, null).mix(94775474182979L);
    /**
     * Encrypted strings filled by the static initializer.
     */
    private static final String[] cipherTexts;
    /**
     * Decrypted strings at the same positions as cipherTexts; each slot stays null until
     * decryptString first fills it.
     */
    private static final String[] plainTexts;

    // Per-thread cipher, key factory and IV used to decrypt the string table
    private static final Map cipherCache = new HashMap(13);

    public PrimitiveClassResolver(int index, ConstantPool2 constPool) {
        // The super call fixes the constant's tag to 'c'; the given pool index is stored as is.
        super('c', constPool);
        this.index = index;
    }

    public PrimitiveClassResolver(String data, ConstantPool2 constPool) {
        super('c', constPool);
        // nameKey is split into a 16-bit high part, a 32-bit middle part and a 16-bit low part,
        // the layout that setNameIndex packs back together.
        long nameKey = key ^ 0x1f8ece0e3f0aL ^ 0x2a678c68bf78L;
        setNameIndex((char) (int) (nameKey >>> 48), (int) (nameKey << 16 >>> 32), data, (char) (int) (nameKey << 48 >>> 48));
    }

    public PrimitiveClassResolver(int k1, int k2, ConstantPool2 constPool, char k3) {
        super('c', constPool);
        // k1 fills bits 63..32, the low 16 bits of k2 fill 31..16 and k3 fills 15..0, before the
        // XOR with key; k1=1, k2=2, k3=3 gives 0x0000000100020003.
        long packed = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ key;
        long nameKey = packed ^ 0x3bb29ce625ffL;
        // Here the type name is a table entry rather than a caller string.
        setNameIndex((char) (int) (nameKey >>> 48), (int) (nameKey << 16 >>> 32), decryptString(14545, 0x771d8c3197bb7314L ^ packed), (char) (int) (nameKey << 48 >>> 48));
    }

    @Override
    Object resolveValue(ClassLoader classLoader, ClassHolder classHolder, Method method, int keyHigh, int keyLow) throws ClassNotFoundException {
        // The <<32>>>32 zero-extends keyLow so that a negative value does not fill the upper 32
        // bits with ones.
        long packed = (long) keyHigh << 32 | (long) keyLow << 32 >>> 32;
        long loadKey = packed ^ 0x521e50ed572cL;
        int loadKeyHigh = (int) (loadKey >>> 32);
        long loadKeyLow = loadKey << 32 >>> 32;
        long nameKey = packed ^ 0x5c85b8d535aL;
        int nameHigh = (int) (nameKey >>> 32);
        int nameMid = (int) (nameKey << 32 >>> 48);
        int nameLow = (int) (nameKey << 48 >>> 48);
        // The ids result is used only as a null check that gates each comparison step.
        int[] ids = BaseValue.ids();
        String name = decodeName(nameHigh, (short) nameMid, (short) nameLow);

        // Each step compares the name with one primitive type; the sign tests on the arguments decide which steps run
        boolean matches = name.equals(decryptString(31317, 0x72b359b892c12292L ^ packed));
        if (ids != null) {
            // A match found in one step is acted on only at the next step whose guard passes, so
            // the class returned depends on which guards hold.
            if (matches) {
                return void.class;
            }
            matches = name.equals(decryptString(26482, 0x3ed238606c013fbbL ^ packed));
        }

        if (keyLow <= 0 && ids != null) {
            if (matches) {
                return int.class;
            }
            matches = name.equals(decryptString(26852, 0x29adb8db66e2302eL ^ packed));
        }

        if (keyLow < 0 && ids != null) {
            if (matches) {
                return byte.class;
            }
            matches = name.equals(decryptString(22007, 0x4d6a3050fd1b0d33L ^ packed));
        }

        if (keyHigh > 0 && ids != null) {
            if (matches) {
                return long.class;
            }
            matches = name.equals(decryptString(3265, 0x2e7456eb43815402L ^ packed));
        }

        if (keyHigh >= 0 && ids != null) {
            if (matches) {
                return double.class;
            }
            matches = name.equals(decryptString(31313, 0x1cc2d16f27672299L ^ packed));
        }

        if (keyHigh >= 0 && ids != null) {
            if (matches) {
                return float.class;
            }
            matches = name.equals(decryptString(29312, 0x5b48043ad5f62a41L ^ packed));
        }

        if (keyLow < 0 && ids != null) {
            if (matches) {
                return char.class;
            }
            matches = name.equals(decryptString(22340, 0x45652f3d1e990f84L ^ packed));
        }

        if ((keyLow >= 0 || keyHigh >= 0) && ids != null) {
            if (matches) {
                return short.class;
            }
            matches = name.equals(decryptString(8745, 0x670da77c01947ae2L ^ packed));
        }

        // The last pending comparison maps to boolean. Any other name is loaded as an ordinary
        // class.
        if (matches) {
            return boolean.class;
        }
        return loadClassByName(classLoader, loadKeyHigh, name, loadKeyLow);
    }

    @Override
    Class loadClass(ClassLoader classLoader, short keyHigh, int keyMid, int keyLow) throws ClassNotFoundException {
        // keyHigh fills bits 63..48, the low 32 bits of keyMid fill 47..16 and the low 16 bits of
        // keyLow fill 15..0.
        long packed = (long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48;
        long loadKey = packed ^ 0x6fed2304f696L;
        // Loads a class named by a fixed table entry, not by this constant's pool name.
        return loadClassByName(classLoader, (int) (loadKey >>> 32), decryptString(22690, 0x491ae99cae7ba1ddL ^ packed), loadKey << 32 >>> 32);
    }

    public String decodeName(int k1, short k2, short k3) {
        long packed = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ key;
        long nameKey = packed ^ 0x5bd1c66382dL;
        int keyHigh = (int) (nameKey >>> 48);
        int keyMid = (int) (nameKey << 16 >>> 32);
        int keyLow = (int) (nameKey << 48 >>> 48);
        long parseKey = packed ^ 0x686ad8586d70L;
        // Reads the descriptor stored at index; parseKey selects how parseTypeArgument reads it.
        String descriptor = this.constantPool.getUtf8(this.index);
        try {
            return StringPoolEntry2.parseTypeArgument(descriptor, parseKey).resolveName((short) keyHigh, keyMid, (short) keyLow);
        } catch (AttributeRegistry e) {
            // AttributeRegistry is checked, so it is wrapped to keep the method signature free of
            // it.
            throw new RuntimeException(e);
        }
    }

    public void setNameIndex(char k1, int k2, String typeName, char k3) {
        // Same 16/32/16 packing as the constructors, with an extra constant in the XOR.
        long packed = ((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48) ^ key ^ 0x348c1785d138L;
        // formatType gets bits 63..56 as a byte, bits 55..24 as an int and the low 24 bits.
        String formatted = TypeUtil.formatType((byte) (int) (packed >>> 56), (int) (packed << 8 >>> 32), typeName, (int) (packed << 40 >>> 40));
        // index is replaced with whatever pool index addUtf8 returns for the formatted name.
        this.index = this.constantPool.addUtf8(formatted);
    }

    @Override
    public String toString() {
        long textKey = key ^ 0x63cf7750de94L;
        long nameKey = textKey ^ 0x4e9508d83b40L;
        // Nested-class separators are shown as dots, and a table entry is appended.
        return this.decodeName((int) (nameKey >>> 32), (short) (int) (nameKey << 32 >>> 48), (short) (int) (nameKey << 48 >>> 48)).replace('$', '.') + decryptString(31211, 0x4c4f3e31f7eac933L ^ textKey);
    }

    @Override
    public void write(ConstantWriter constantWriter) throws IOException {
        // Writes the name currently stored at index, so a later setNameIndex call changes the
        // output.
        constantWriter.writeTypeRef(this.constantPool.getUtf8(this.index));
    }

    @Override
    public void accept(TypeVisitor typeVisitor) {
        typeVisitor.visit(this);
    }

    static {
        try {
            long tableKey = key ^ 0x4e3a951bb8fbL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (tableKey >>> 56);
            for (int i = 1; i < 8; i++) {
                // Builds the DES key big-endian: byte i holds bits (63-8i)..(56-8i) of tableKey.
                keyBytes[i] = (byte) (tableKey << (i * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            // A zero IV is used for CBC decryption.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            // Sized to match plainTexts, since both are indexed the same way.
            String[] strings = new String[12];
            int count = 0;
            String data = "";
            int length = data.length();
            // Each chunk is followed by a char giving the length of the next one
            char chunkLength = '\u0010';
            // pos starts at -1 because the loop increments it first; later passes use that
            // increment to step past the length char.
            int pos = -1;
            boolean lastPart = false;
            while (true) {
                pos++;
                String chunk = data.substring(pos, pos + chunkLength);
                // ISO-8859-1 turns each char into a single byte from 0 to 255.
                byte[] decrypted = cipher.doFinal(chunk.getBytes("ISO-8859-1"));
                strings[count++] = decodeModifiedUtf8(decrypted).intern();
                // When data remains, the char at pos gives the next chunk length.
                if ((pos += chunkLength) < length) {
                    chunkLength = data.charAt(pos);
                    continue;
                }
                // The data is read in two segments. The second pass resets pos and the length, and
                // the loop ends once that segment is used up.
                if (lastPart) {
                    break;
                }
                data = "";
                length = data.length();
                chunkLength = '\u0010';
                pos = -1;
                lastPart = true;
            }
            cipherTexts = strings;
            plainTexts = new String[12];
        } catch (Throwable e) {
            // rethrow passes the original throwable on unchanged.
            throw rethrow(e);
        }
    }

    /**
     * Decodes bytes in the modified UTF-8 form. For example, 0xC3 0xA9 gives (3<<6)|0x29 = 0xE9.
     * Bytes below 0xC0, including continuation bytes, are copied as single chars.
     */
    private static String decodeModifiedUtf8(byte[] bytes) {
        int count = 0;
        int length = bytes.length;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            int value = 0xff & bytes[i];
            if (value < 0xc0) { // single byte
                chars[count++] = (char) value;
            } else if (value < 0xe0) { // 2 byte format: 110xxxxx 10xxxxxx
                char high = (char) ((char) (value & 0x1f) << 6);
                i++;
                chars[count++] = (char) (high | (char) (bytes[i] & 0x3f));
            } else if (i < length - 2) { // 3 byte format: 1110xxxx 10xxxxxx 10xxxxxx; a lead byte too close to the end is skipped
                char high = (char) ((char) (value & 0xf) << 12);
                i++;
                char mid = (char) (high | (char) (bytes[i] & 0x3f) << 6);
                i++;
                chars[count++] = (char) (mid | (char) (bytes[i] & 0x3f));
            }
        }
        return new String(chars, 0, count);
    }

    private static String decryptString(int index, long key) {
        try {
            // The slot is index XOR 0xa2c XOR the low 15 bits of key. For example, index 0xa2c
            // with those key bits all zero selects slot 0.
            index ^= 0xa2c ^ (int) (key & 0x7fffL);
            if (plainTexts[index] == null) {
                Object[] cached;
                try {
                    // Cipher objects are keyed by thread id, so each thread re-initialises its own
                    // instance.
                    Long threadId = Thread.currentThread().getId();
                    cached = (Object[]) cipherCache.get(threadId);
                    if (cached == null) {
                        cached = new Object[3];
                        cached[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cached[1] = SecretKeyFactory.getInstance("DES");
                        cached[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(threadId, cached);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("selrovo/bO", e);
                }
                byte[] keyBytes = new byte[8];
                // Same big-endian key layout as the static initializer, but taken from the key
                // argument.
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (key << (i * 8) >>> 56);
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cached[1]).generateSecret(keySpec);
                ((Cipher) cached[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cached[2]);
                // The plaintext is cached, so later calls for the slot skip decryption.
                byte[] encrypted = cipherTexts[index].getBytes("ISO-8859-1");
                plainTexts[index] = decodeModifiedUtf8(((Cipher) cached[0]).doFinal(encrypted));
            }
            return plainTexts[index];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked cast to T is erased, so checked throwables escape without being declared. The
     * RuntimeException return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T { throw (T) thrown; }
}
