/*
 * Reads and edits an attribute whose data is a u2 entry count followed by 8-byte entries, each
 * holding an inner class index, an outer class index, an inner name index and access flags. Each
 * accessor builds a packed long from its extra integer arguments, the static key and a constant.
 * It splits that long into a byte and a 56-bit value for the inherited getInfo, then reads or
 * writes a u2 at a fixed offset within the chosen entry. The name getters turn indices into
 * strings through the constant pool. The static initializer fills a string table that
 * decryptString decrypts lazily, and one of those strings becomes label.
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

public class StringPoolEntry extends Attribute2 {
    public static final String label;
    /**
     * Mixed into every packed value in this class; the public name getters and addInnerClass XOR
     * it in twice, so it cancels out there.
     */
    private static final long key = CachedBitKey.create(-2085366627650103417L, -7879748296649744354L, null).derive(78868022155884L);
    private static final String[] encryptedStrings;
    private static final String[] decryptedStrings;
    /**
     * Keyed by Thread id; each value is an Object[] of Cipher, SecretKeyFactory and
     * IvParameterSpec, created on a thread's first decryptString call and reused after that.
     */
    private static final Map cipherByThread = new HashMap(13);



    /**
     * Builds the attribute from bytes read from the stream by the superclass constructor.
     */
    StringPoolEntry(ConstantPool2 pool, int nameIndex, DataInputStream in) throws IOException {
        super(pool, nameIndex, in);
    }

    /**
     * Used by copy. The attribute name comes from decryptString. k2's top 16 bits are cleared by
     * the <<16>>>16 pair, so k1 alone fills bits 48-63.
     */
    private StringPoolEntry(ConstantPool2 pool, short k1, long k2, byte[] data) {
        super(pool, decryptString(1181, 0x2dd53218cc09b550L ^ (((long) k1 << 48 | k2 << 16 >>> 16) ^ key)), data);
    }

    /**
     * Creates an attribute with no entries: two bytes of data, with the count set to zero
     * afterwards.
     */
    public StringPoolEntry(ConstantPool2 pool, char k1, int k2, int k3) {
        super(pool, decryptString(30931, 0x72977d774c8f97d3L ^ (((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48) ^ key)), new byte[2]);
        // k1 fills bits 48-63, the low 32 bits of k2 fill bits 16-47 and the low 16 bits of k3
        // fill bits 0-15.
        long packed = ((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48) ^ key ^ 0x24471f62f0dfL;
        // The top byte becomes the getInfo key and the next line clears it, leaving 56 bits. For
        // example, 0x123456789ABCDEF0 gives 0x12 and 0x00345678_9ABCDEF0. The & mask there changes
        // nothing.
        byte infoKey = (byte) (packed >>> 56);
        packed = (packed << 8 & 0xffffffffffffffffL) >>> 8;
        byte[] data = getInfo(infoKey, packed);
        ByteUtil.writeShort(0, data, 0);
    }

    // Data layout: u2 entry count, then 8 bytes per entry
    // (inner class index, outer class index, inner name index, access flags).
    public int getEntryCount(int k1, int k2, int k3) {
        // Here k1 fills bits 32-63, and the low 16 bits of k2 and k3 fill bits 16-31 and 0-15.
        long packed = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ key ^ 0x7fd7c143918aL;
        byte infoKey = (byte) (packed >>> 56);
        packed = (packed << 8 & 0xffffffffffffffffL) >>> 8;
        byte[] data = getInfo(infoKey, packed);
        return ByteUtil.readUnsignedShort(data, 0);
    }

    public int getInnerClassIndex(short k1, char k2, int index, int k3) {
        long packed = ((long) k1 << 48 | (long) k2 << 48 >>> 16 | (long) k3 << 32 >>> 32) ^ key ^ 0x1fa8ce6c2831L;
        byte infoKey = (byte) (packed >>> 56);
        packed = (packed << 8 & 0xffffffffffffffffL) >>> 8;
        byte[] data = getInfo(infoKey, packed);
        // Entry i starts at 2 + 8*i, so entry 0 is at 2 and entry 3 at 26. index is not compared
        // with the count here.
        return ByteUtil.readUnsignedShort(data, index * 8 + 2);
    }


    public String getInnerClassName(int index) {
        // The three parts passed below rebuild this long exactly: 16 bits, then 16, then 32. The
        // callee's XOR with key therefore undoes the one here, and callers need no key arguments.
        long packed = key ^ 0x257b55d21924L ^ 0xa691b4b3abeL;
        int classIndex = getInnerClassIndex((short) (packed >>> 48), (char) (packed << 16 >>> 48), index, (int) (packed << 32 >>> 32));
        // A zero index means no class is recorded, so null is returned instead of a constant pool
        // lookup.
        return classIndex == 0 ? null : constPool.getClassName(classIndex);
    }

    public void setInnerClassIndex(int k1, int k2, short k3, int index, int classIndex) {
        long packed = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ key ^ 0x3acddeefbcbaL;
        byte infoKey = (byte) (packed >>> 56);
        packed = (packed << 8 & 0xffffffffffffffffL) >>> 8;
        byte[] data = getInfo(infoKey, packed);
        // Writes at the same offset that getInnerClassIndex reads.
        ByteUtil.writeShort(classIndex, data, index * 8 + 2);
    }

    public int getOuterClassIndex(long seed, int index, int k1) {
        // Only the low 32 bits of seed survive the <<32, so it supplies the upper half and k1 the
        // lower half.
        seed = key ^ (seed << 32 | (long) k1 << 32 >>> 32) ^ 0x67d92e3d4824L;
        byte infoKey = (byte) (seed >>> 56);
        seed = (seed << 8 & 0xffffffffffffffffL) >>> 8;
        byte[] data = getInfo(infoKey, seed);
        // The outer class index is the second u2 of the entry.
        return ByteUtil.readUnsignedShort(data, index * 8 + 4);
    }

    public String getOuterClassName(int index) {
        long packed = key ^ 0x2ca28803e3faL ^ 0x7bc126cba075L;
        // The upper and lower 32-bit halves of packed are passed separately, matching how
        // getOuterClassIndex rebuilds its seed.
        int classIndex = getOuterClassIndex(packed >>> 32, index, (int) (packed << 32 >>> 32));
        return classIndex == 0 ? null : this.constPool.getClassName(classIndex);
    }


    public void setOuterClassIndex(int index, short k1, int classIndex, int k2, int k3) {
        // The packing is the same as the public constructor's, with k1 in 48-63, k2 in 16-47 and
        // k3 in 0-15.
        long packed = ((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48) ^ key ^ 0x6634c91f6d5dL;
        byte infoKey = (byte) (packed >>> 56);
        packed = (packed << 8 & 0xffffffffffffffffL) >>> 8;
        byte[] data = getInfo(infoKey, packed);
        ByteUtil.writeShort(classIndex, data, index * 8 + 4);
    }

    public int getInnerNameIndex(char k1, int k2, char k3, int index) {
        long packed = ((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48) ^ key ^ 0xa5365727574L;
        byte infoKey = (byte) (packed >>> 56);
        packed = (packed << 8 & 0xffffffffffffffffL) >>> 8;
        byte[] data = getInfo(infoKey, packed);
        // The inner name index is the third u2, at 2 + 8*i + 4.
        return ByteUtil.readUnsignedShort(data, index * 8 + 6);
    }

    public String getInnerName(int index) {
        long packed = key ^ 0x500e7da938e9L ^ 0x6ae7982e4636L;
        // The split is 16 bits, then 32, then 16. It mirrors getInnerNameIndex's packing so that
        // the key cancels.
        int nameIndex = getInnerNameIndex((char) (packed >>> 48), (int) (packed << 16 >>> 32), (char) (packed << 48 >>> 48), index);
        // A zero index means no simple name is recorded, and the method returns null.
        return nameIndex == 0 ? null : constPool.getUtf8(nameIndex);
    }

    public void setInnerNameIndex(int index, long seed, int nameIndex, short k1) {
        // seed supplies bits 16-63 and k1 supplies the low 16 bits.
        seed = key ^ (seed << 16 | (long) k1 << 48 >>> 48) ^ 0x4225518cb566L;
        byte infoKey = (byte) (seed >>> 56);
        seed = (seed << 8 & 0xffffffffffffffffL) >>> 8;
        byte[] data = getInfo(infoKey, seed);
        ByteUtil.writeShort(nameIndex, data, index * 8 + 6);
    }

    public int getAccessFlags(int index, long seed, short k1) {
        seed = key ^ (seed << 16 | (long) k1 << 48 >>> 48) ^ 0x2a9c77e7f2c7L;
        byte infoKey = (byte) (seed >>> 56);
        seed = (seed << 8 & 0xffffffffffffffffL) >>> 8;
        byte[] data = getInfo(infoKey, seed);
        // The flags occupy the last two bytes of the entry, at 2 + 8*i + 6.
        return ByteUtil.readUnsignedShort(data, index * 8 + 8);
    }

    public void setAccessFlags(int index, char k1, int flags, int k2, short k3) {
        long packed = ((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48) ^ key ^ 0xef04963c968L;
        byte infoKey = (byte) (packed >>> 56);
        packed = (packed << 8 & 0xffffffffffffffffL) >>> 8;
        byte[] data = getInfo(infoKey, packed);
        ByteUtil.writeShort(flags, data, index * 8 + 8);
    }

    public void addInnerClass(String innerClass, String outerClass, String innerName, int flags) {
        // The key values for addEntry are derived here, so callers pass only strings and flags.
        // Constant pool entries are added first, and their indices are stored.
        long packed = key ^ 0x15beb24d35ebL ^ 0x31967236af77L;
        addEntry(constPool.addClass(innerClass),
                (char) (packed >>> 48 & 0xffff),
                constPool.addClass(outerClass),
                constPool.addUtf8(innerName),
                flags,
                (short) (packed << 16 >>> 48 & 0xffff),
                (int) (packed << 32 >>> 32));
    }

    public void addEntry(int innerClassIndex, char k1, int outerClassIndex, int innerNameIndex, int flags, short k2, int k3) {
        // One seed yields two values. One is XORed with a constant and split for getInfo. The
        // other is split into 32, 8 and 24 bits for setInfo.
        long seed = ((long) k1 << 48 | (long) k2 << 48 >>> 16 | (long) k3 << 32 >>> 32) ^ key;
        long infoPacked = seed ^ 0x1492408e9137L;
        byte infoKey = (byte) (infoPacked >>> 56);
        infoPacked = (infoPacked << 8 & 0xffffffffffffffffL) >>> 8;
        long setPacked = seed ^ 0x72e7b12bdfc1L;
        int setKey1 = (int) (setPacked >>> 32);
        byte setKey2 = (byte) (setPacked << 32 >>> 56);
        int setKey3 = (int) (setPacked << 40 >>> 40);
        byte[] data = getInfo(infoKey, infoPacked);
        int length = data.length;
        // The data grows by one entry. Bytes from offset 2 are copied, the count is rewritten
        // below, and the new entry lands at the old length. For example, count 2 and length 18
        // become length 26, with the new entry at 18-25 and a count of 3.
        byte[] newData = new byte[length + 8];
        int j = 2;
        try {
            for (; j < length; j++) {
                newData[j] = data[j];
            }
        } catch (DecodeException e) {
            throw wrapError(e);
        }

        ByteUtil.writeShort(ByteUtil.readUnsignedShort(data, 0) + 1, newData, 0);
        ByteUtil.writeShort(innerClassIndex, newData, length);
        ByteUtil.writeShort(outerClassIndex, newData, length + 2);
        ByteUtil.writeShort(innerNameIndex, newData, length + 4);
        ByteUtil.writeShort(flags, newData, length + 6);
        // Stores the new array with setInfo, using the keys split from the second seed value.
        setInfo(setKey1, newData, setKey2, setKey3);
    }

    public int removeEntry(long k1, int index, short k2) {
        long seed = (k1 << 16 | (long) k2 << 48 >>> 48) ^ key;
        long infoPacked = seed ^ 0x2798f4d1262cL;
        byte infoKey = (byte) (infoPacked >>> 56);
        infoPacked = (infoPacked << 8 & 0xffffffffffffffffL) >>> 8;
        long setPacked = seed ^ 0x41ed057468daL;
        int setKey1 = (int) (setPacked >>> 32);
        byte setKey2 = (byte) (setPacked << 32 >>> 56);
        int setKey3 = (int) (setPacked << 40 >>> 40);
        byte[] data = getInfo(infoKey, infoPacked);
        int length = data.length;
        // With fewer than 10 bytes there is not even one complete entry, so 0 is returned and
        // nothing changes.
        if (length < 10) return 0;
        int count = ByteUtil.readUnsignedShort(data, 0);
        int removedOffset = 2 + index * 8;

        // An index at or past the count leaves the data untouched and returns the count unchanged.
        if (count <= index) return count;
        int to = 2;
        byte[] newData = new byte[length - 8];
        ByteUtil.writeShort(count - 1, newData, 0);
        int from = 2;

        try {
            // Copies every byte except the 8 at removedOffset. For example, count 3, length 26 and
            // index 1 skip bytes 10-17 and move bytes 18-25 down to 10-17. The method then returns
            // 2.
            while (from < length) {
                if (from == removedOffset) {
                    from += 8;
                } else {
                    newData[to++] = data[from++];
                }
            }
        } catch (DecodeException e) {
            throw wrapError(e);
        }

        setInfo(setKey1, newData, setKey2, setKey3);

        return count - 1;
    }

    @Override
    public Attribute2 copy(ConstantPool2 newPool, Map classMap, byte k1, int k2, int k3) {
        // No key is mixed in here: k1 fills bits 56-63, the low 32 bits of k2 fill bits 24-55 and
        // the low 24 bits of k3 fill bits 0-23.
        long seed = (long) k1 << 56 | (long) k2 << 32 >>> 8 | (long) k3 << 40 >>> 40;
        long infoPacked = seed ^ 0x1383454d9aecL;
        byte infoKey = (byte) (infoPacked >>> 56);
        infoPacked = (infoPacked << 8 & 0xffffffffffffffffL) >>> 8;
        long ctorPacked = seed ^ 0x1d2cb67e2684L;
        // The 16-bit and 48-bit halves match the private constructor's k1 and k2 packing.
        int ctorKey1 = (int) (ctorPacked >>> 48);
        long ctorKey2 = ctorPacked << 16 >>> 16;
        Attribute2[] flag = AttributeRegistry.getAll()
                ;
        byte[] data = getInfo(infoKey, infoPacked);
        byte[] newData = new byte[data.length];
        ConstantPool2 pool = getConstantPool();
        StringPoolEntry copy = new StringPoolEntry(newPool, (short) ctorKey1, ctorKey2, newData);
        // The copy keeps the entry count and uses the same 8-byte layout.
        int count = ByteUtil.readUnsignedShort(data, 0);
        ByteUtil.writeShort(count, newData, 0);
        int offset = 2;
        int entry;
        for (entry = 0; entry < count; entry++) {
            int innerClassIndex = ByteUtil.readUnsignedShort(data, offset);
            int outerClassIndex = ByteUtil.readUnsignedShort(data, offset + 2);
            int innerNameIndex = ByteUtil.readUnsignedShort(data, offset + 4);
            int flags = ByteUtil.readUnsignedShort(data, offset + 6);
            // value written to the last slot; it moves along with each field that gets copied
            int next = innerClassIndex;
            // When getAll returns null and k2 and k3 are positive, each nonzero index is remapped
            // into newPool through copyEntry using classMap, and the flags are copied unchanged. A
            // non-null result skips remapping and ends the loop after the first entry.
            if (k2 > 0 && flag == null) {
                if (innerClassIndex != 0)
                    innerClassIndex = pool.copyEntry(innerClassIndex, newPool, classMap);
                ByteUtil.writeShort(innerClassIndex, newData, offset);
                next = outerClassIndex;
            }
            if (k3 > 0 && flag == null) {
                if (next != 0)
                    outerClassIndex = pool.copyEntry(outerClassIndex, newPool, classMap);
                ByteUtil.writeShort(outerClassIndex, newData, offset + 2);
                next = innerNameIndex;
            }
            if (flag == null) {
                if (next != 0)
                    innerNameIndex = pool.copyEntry(innerNameIndex, newPool, classMap);
                ByteUtil.writeShort(innerNameIndex, newData, offset + 4);
                next = flags;
            }
            ByteUtil.writeShort(next, newData, offset + 6);
            offset += 8;
            if (flag != null) break;
        }
        return copy;
    }

    /**
     * Returns the exception unchanged, so the catch blocks rethrow the original.
     */
    private static DecodeException wrapError(DecodeException e) {
        return e;
    }


    /**
     * Decodes one-, two- and three-byte forms. Bytes below 0xC0 become a single char. A three-byte
     * lead with fewer than two bytes after it is dropped. For example, 0xC3 0xA9 gives
     * (0x03<<6)|0x29 = 0xE9.
     */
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

        // count never exceeds the byte length, so the char array sized to len is always large
        // enough.
        return new String(chars, 0, count);
    }

    // Decrypts the pooled string once and caches it; ciphers are kept per thread.
    private static String decryptString(int pos, long key) {
        try {
            // The low 15 bits of key and a constant turn pos into the table index. Each result is
            // cached in decryptedStrings, so decryption runs once per index.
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
                    // A failure to create the cipher objects is wrapped with this message.
                    throw new RuntimeException("selrovo/dI", e);
                }

                byte[] keyBytes = new byte[8];
                // The DES key bytes are the key long in big-endian order. For example,
                // 0x0102030405060708 gives bytes 01 through 08.
                keyBytes[0] = (byte)(key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte)(key << i * 8 >>> 56);
                }

                // The cipher is initialised with mode 2, which is Cipher.DECRYPT_MODE, and an
                // all-zero IV. It is reinitialised on every call because each string has its own
                // key.
                DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
                SecretKey key2 = ((SecretKeyFactory)((Object[])state)[1]).generateSecret(desKeySpec);
                ((Cipher)((Object[])state)[0]).init(2, key2, (IvParameterSpec)((Object[])state)[2]);

                // ISO-8859-1 maps each char to exactly one byte, so the cipher text is recovered
                // byte for byte.
                byte[] encryptedStringBytes = StringPoolEntry.encryptedStrings[pos].getBytes("ISO-8859-1");
                byte[] decryptedStringBytes = ((Cipher)((Object[])state)[0]).doFinal(encryptedStringBytes);
                StringPoolEntry.decryptedStrings[pos] = decodeModifiedUtf8(decryptedStringBytes);
            }
            return StringPoolEntry.decryptedStrings[pos];
        }
        catch (Throwable t) {
            // Rethrows any failure, including checked exceptions, without declaring them.
            throw sneakyThrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so a checked Throwable propagates as is. The declared
        // RuntimeException return only lets callers write throw.
        throw (T) thrown;
    }

    static {
        try {
            // The table is decrypted with its own key, derived from the static key and a constant.
            long key = StringPoolEntry.key ^ 0x4cb968ca4225L;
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
            // The first chunk is 24 chars long. After each chunk, the char that follows gives the
            // next chunk's length, and ++pos steps over that length char.
            int batch = 24;
            String[] strings = new String[3];
            int stringIndex = 0;
            int pos = -1;
            while (true) {
                // Each chunk is decrypted, decoded and interned. The results become
                // encryptedStrings, which decryptString decrypts again with a key for each string.
                String decryptedString = decodeModifiedUtf8(cipher.doFinal(encryptedData.substring(++pos, pos + batch).getBytes("ISO-8859-1"))).intern();
                strings[stringIndex++] = decryptedString;
                if ((pos += batch) >= length) {
                    break;
                }
                batch = encryptedData.charAt(pos);
            }
            encryptedStrings = strings;
            decryptedStrings = new String[3];
            // label is set last because decryptString reads both tables, which are assigned just
            // above.
            label = decryptString(6444, 0x386a06dd1c39dd04L ^ key);
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
}
