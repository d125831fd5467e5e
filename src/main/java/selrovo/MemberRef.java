/*
 * Models a constant-pool entry that refers to a class member. The entry is four bytes: a two-byte
 * owner class index followed by a two-byte name-and-type index, both big-endian. Constructors
 * register the owner and name-and-type in a ConstantPool2 and store the packed bytes through
 * setData. The readers fetch the bytes with getData and ByteUtil.readUnsignedShort, and the name
 * lookups resolve through getPool(). Most methods take extra numeric arguments that are mixed with
 * SEED and fixed constants to form keys for setData, getData and decryptString. String constants
 * are DES-decrypted lazily from ENCRYPTED into DECRYPTED, and copy rebuilds the entry against
 * another pool.
 */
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
    /**
     * Assigned once, at the end of the static initializer, after ENCRYPTED and DECRYPTED exist.
     */
    public static final String TYPE_NAME;

    /**
     * Static field initializers run in textual order, so SEED is set before the static block below
     * reads it.
     */
    private static final long SEED = CachedBitKey.create(866098742420295431L, 4973971136471934936L, null).mix(207038541976705L);

    /**
     * ENCRYPTED holds ciphertext strings from the static block, and DECRYPTED is a cache with the
     * same indexing that decryptString fills on first use.
     */
    private static final String[] ENCRYPTED;
    private static final String[] DECRYPTED;

    // One cipher, key factory and IV per thread id
    private static final Map cipherCache = new HashMap<>(13);

    /**
     * Reading constructor: the superclass consumes the stream.
     */
    MemberRef(ConstantPool2 pool, int nameIndex, DataInputStream in) throws IOException {
        super(pool, nameIndex, in);
    }

    /**
     * The key arguments are packed into one long, with k1 in bits 48-63, k2 in bits 32-47 and k3
     * in bits 0-31, then XORed with SEED.
     */
    public MemberRef(short k1, ConstantPool2 pool, short k2, int k3, String owner, String name, String desc) {
        // The packing is repeated inline because the super call must come first.
        super(pool, decryptString(20379, 0x5c621a4469401148L ^ (((long) k1 << 48 | (long) k2 << 48 >>> 16 | (long) k3 << 32 >>> 32) ^ SEED)));
        long seed = ((long) k1 << 48 | (long) k2 << 48 >>> 16 | (long) k3 << 32 >>> 32) ^ SEED;
        long packed = seed ^ 0x4eeb7865b8c9L;
        int setKey1 = (int) (packed >>> 32);
        // The packed value is split into setData's keys: the high 32 bits, then bits 24-31 as a
        // byte, then the low 24 bits.
        int setKey2 = (int) (packed << 32 >>> 56);
        int setKey3 = (int) (packed << 40 >>> 40);
        // The owner class is added before the name-and-type.
        int ownerIndex = pool.addClass(owner);
        int nameAndTypeIndex = pool.addNameAndType(name, desc);
        byte[] data = new byte[4];
        // Big-endian encoding, so owner index 0x0123 gives data[0]=0x01 and data[1]=0x23; bits
        // above 16 are dropped.
        data[0] = (byte) (ownerIndex >>> 8);
        data[1] = (byte) ownerIndex;
        data[2] = (byte) (nameAndTypeIndex >>> 8);
        data[3] = (byte) nameAndTypeIndex;
        setData(setKey1, data, (byte) setKey2, setKey3);
    }

    /**
     * Owner-only variant, packing k1 into bits 32-63, k2 into bits 16-31 and k3 into bits 0-15.
     */
    public MemberRef(ConstantPool2 pool, String owner, int k1, char k2, int k3) {
        super(pool, decryptString(20603, 0x7a39eb371446ccceL ^ (((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ SEED)));
        long seed = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ SEED;
        long packed = seed ^ 0x273fe8377aaeL;
        int setKey1 = (int) (packed >>> 32);
        int setKey2 = (int) (packed << 32 >>> 56);
        int setKey3 = (int) (packed << 40 >>> 40);
        int ownerIndex = pool.addClass(owner);
        // A zero name-and-type index is the value getDescriptor and copy test to detect this
        // variant.
        int nameAndTypeIndex = 0;
        byte[] data = new byte[4];
        data[0] = (byte) (ownerIndex >>> 8);
        data[1] = (byte) ownerIndex;
        data[2] = (byte) (nameAndTypeIndex >>> 8);
        data[3] = (byte) nameAndTypeIndex;
        setData(setKey1, data, (byte) setKey2, setKey3);
    }

    /**
     * The key arguments are packed and mixed with SEED; the top byte and the low 56 bits become
     * getData's keys, and the unsigned short at offset 0 is read.
     */
    public int readOwnerIndex(int k1, char k2, char k3) {
        long seed = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ SEED ^ 0x381386961affL;
        return ByteUtil.readUnsignedShort(getData((byte) (int) (seed >>> 56), seed << 8 >>> 8), 0);
    }

    /**
     * Same scheme as readOwnerIndex, but reads the unsigned short at offset 2.
     */
    public int readTypeIndex(int k1, short k2, int k3) {
        long seed = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ SEED ^ 0x26cf77c16b75L;
        return ByteUtil.readUnsignedShort(getData((byte) (int) (seed >>> 56), seed << 8 >>> 8), 2);
    }

    /**
     * The key is derived from SEED alone, so callers supply none.
     */
    public String getOwnerName() {
        long seed = SEED ^ 0x125e8ac3ffbfL ^ 0x1af78ca0eeebL;
        return getPool().getClassName(readOwnerIndex((int) (seed >>> 32), (char) (int) (seed << 32 >>> 48), (char) (int) (seed << 48 >>> 48)));
    }

    /**
     * Packs k1 into bits 48-63, k2 into bits 16-47 and k3 into bits 0-15. When the registry is
     * null, a nonzero index is followed to its name index before the UTF-8 lookup. copy passes
     * this result as the name argument.
     */
    public String getDescriptor(char k1, int k2, short k3) {
        long seed = ((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48) ^ SEED;
        long packed = seed ^ 0x6b01169645a0L;
        int typeKey1 = (int) (packed >>> 32);
        int typeKey2 = (int) (packed << 32 >>> 48);
        int typeKey3 = (int) (packed << 48 >>> 48);
        // Only whether the registry array is null matters here.
        Attribute2[] flag = AttributeRegistry.getAttributes();
        ConstantPool2 cp = getPool();
        int typeIndex = readTypeIndex(typeKey1, (short) typeKey2, typeKey3);
        int index = typeIndex;
        if (flag == null) {
            // Entries without a name-and-type reference fall back to a fixed string
            if (typeIndex == 0) {
                return decryptString(14571, 0xfac340b67a17fa9L ^ seed);
            }
            index = cp.getNameIndex(typeIndex);
        }
        return cp.getUtf8(index);
    }

    /**
     * Follows the name-and-type entry to its descriptor index; copy passes this result as desc.
     */
    public String getMemberName() {
        long seed = SEED ^ 0x5aaf6266597eL ^ 0x4cda955239a0L;
        ConstantPool2 cp = getPool();
        return cp.getUtf8(cp.getDescriptorIndex(readTypeIndex((int) (seed >>> 32), (short) (seed << 32 >>> 48), (int) (seed << 48 >>> 48))));
    }

    /**
     * Packs k1 into bits 56-63, k2 into bits 24-55 and k3 into bits 0-23, then derives four keys.
     * When the registry is non-null, the same instance is returned. Otherwise the entry is rebuilt
     * in cp, with names read through this entry's own pool, so the indexes are remapped.
     */
    @Override
    public Attribute2 copy(ConstantPool2 cp, Map classMap, byte k1, int k2, int k3) {
        long seed = (long) k1 << 56 | (long) k2 << 32 >>> 8 | (long) k3 << 40 >>> 40;
        long nameKey = seed ^ 0x5e4d241ab439L;
        long ownerOnlyKey = seed ^ 0x5b3996b9efcdL;
        long ctorKey = seed ^ 0x32ed06eb2daaL;
        long typeIndexKey = seed ^ 0x3cbcf8eab0e0L;
        Attribute2[] flag = AttributeRegistry.getAttributes();
        if (flag != null) {
            return this;
        }
        // A zero type index selects the owner-only constructor.
        if (readTypeIndex((int) (typeIndexKey >>> 32), (short) (int) (typeIndexKey << 32 >>> 48), (int) (typeIndexKey << 48 >>> 48)) == 0) {
            return new MemberRef(cp, getOwnerName(), (int) (ownerOnlyKey >>> 32), (char) (int) (ownerOnlyKey << 32 >>> 48), (int) (ownerOnlyKey << 48 >>> 48));
        }
        return new MemberRef((short) (int) (ctorKey >>> 48), cp, (short) (int) (ctorKey << 16 >>> 48), (int) (ctorKey << 32 >>> 32), getOwnerName(),
                getDescriptor((char) (int) (nameKey >>> 48), (int) (nameKey << 16 >>> 32), (short) (int) (nameKey << 48 >>> 48)), getMemberName());
    }

    /**
     * Bytes below 0xC0 map directly, 0xC0-0xDF start a two-byte sequence, and higher bytes start a
     * three-byte sequence only when two bytes remain. For example, 0xC3 0xA9 gives (3<<6)|0x29 =
     * 0xE9. The char array is trimmed to idx.
     */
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

    private static String decryptString(int id, long seed) {
        try {
            // The slot is id XOR the low 15 bits of seed XOR a fixed mask.
            int index = (id ^ ((int) (seed & 0x7fffL))) ^ 0x2346;
            // Decryption runs only while the slot is empty; later calls return the cached string.
            if (DECRYPTED[index] == null) {
                Object[] caches;
                try {
                    Long threadId = Thread.currentThread().getId();
                    caches = (Object[]) cipherCache.get(threadId);
                    if (caches == null) {
                        caches = new Object[3];
                        caches[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        caches[1] = SecretKeyFactory.getInstance("DES");
                        caches[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(threadId, caches);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("selrovo/df", e);
                }
                // The key bytes are seed's bytes from most to least significant, so
                // 0x0102030405060708 gives 01 through 08.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) ((int) (seed >>> 56));
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) ((int) ((seed << (i * 8)) >>> 56));
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey key = ((SecretKeyFactory) caches[1]).generateSecret(spec);
                ((Cipher) caches[0]).init(2, key, (IvParameterSpec) caches[2]);
                // ISO-8859-1 maps each char 0-255 to one byte, recovering the raw ciphertext.
                byte[] bytes = ENCRYPTED[index].getBytes("ISO-8859-1");
                DECRYPTED[index] = decodeUtf8(((Cipher) caches[0]).doFinal(bytes));
            }
            return DECRYPTED[index];
        } catch (Throwable thrown) {
            // Rethrows checked and unchecked throwables unchanged, without wrapping.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The cast to T is erased, so any Throwable propagates; the RuntimeException return type lets
     * callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        try {
            // Same key-byte layout as decryptString, built from a SEED-derived key.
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
            String packed = "";
            int packedLength = ""
                    .length();
            // The first chunk length of each blob is given here rather than read from the string.
            char chunkLength = '\u0018';
            int pos = -1;
            // Each chunk is prefixed by its length; two encrypted blobs are read in turn
            outer: while (true) {
                pos++;
                String part = packed.substring(pos, pos + chunkLength);
                // Stage -1 handles the first blob. Once that blob runs out, the second is loaded
                // and stage becomes 0, whose exhaustion ends the loop.
                int stage = -1;
                while (true) {
                    String str = decodeUtf8(cipher.doFinal(part.getBytes("ISO-8859-1"))).intern();
                    switch (stage) {
                        case 0:
                            strings[count++] = str;
                            if ((pos += chunkLength) < packedLength) {
                                chunkLength = packed.charAt(pos);
                                break;
                            }
                            // Both arrays must be assigned before decryptString, which indexes
                            // them.
                            ENCRYPTED = strings;
                            DECRYPTED = new String[4];
                            TYPE_NAME = decryptString(4329, 0x4f61e9a3eee2f5bbL ^ key);
                            break outer;
                        default:
                            strings[count++] = str;
                            if ((pos += chunkLength) < packedLength) {
                                chunkLength = packed.charAt(pos);
                                continue outer;
                            }
                            packed = "";
                            packedLength = ""
                                    .length();
                            chunkLength = '\u0018';
                            pos = -1;
                            break;
                    }
                    // Skips the length char just read, or moves from -1 to 0 after a reset.
                    pos++;
                    part = packed.substring(pos, pos + chunkLength);
                    stage = 0;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
}
