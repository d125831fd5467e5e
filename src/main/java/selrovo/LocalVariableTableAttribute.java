/*
 * Keeps a local variable table as raw bytes in the inherited info array: a two-byte entry count
 * followed by ten-byte entries holding start pc, length, name index, descriptor index and slot
 * index. Accessors read one field at index*10+2 plus a fixed offset. addEntry grows the array,
 * while shiftOffsets, shiftRanges, renameMembers and remapMembers rewrite fields in place; the
 * rename methods add new UTF-8 constants to the pool. copy builds a parallel array for a target
 * pool and wraps it through create. The static initializer fills a cipher-text table that
 * decryptString decodes on demand and caches; the public text constants and the attribute names
 * used by one constructor and create come from it.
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

/**
 * {@code LocalVariableTableAttribute} attribute.
 */
public class LocalVariableTableAttribute extends Attribute2 {

    /**
     * Both text constants are assigned at the end of the static initializer, through decryptString
     * with keys built from derivedKey.
     */
    public static final String primaryText;

    public static final String secondaryText;


    /**
     * Computed once at class load; it is XORed with constants or caller arguments to form every
     * DES key handed to decryptString.
     */
    private static final long key 
        = CachedBitKey.getInstance(2572003254269038704L, 5208387198890255761L, null).createKey(30020856397631L);
    /**
     * One cipher-text string per slot, filled by the static initializer; decryptString picks the
     * slot from its two arguments.
     */
    private static final String[] encryptedStrings;
    /**
     * Plain-text cache parallel to encryptedStrings; a null slot means it has not been decoded
     * yet.
     */
    private static final String[] decryptedStrings;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and IV, so each thread reuses its
     * own cipher objects.
     */
    private static final Map cipherCache = new HashMap(13);

    static {
        try {
        // Kept until the end of the block, where the two decryptString calls XOR it with their own
        // constants.
        long derivedKey = LocalVariableTableAttribute.key ^ 0x1e6018c009ffL;
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        SecretKeyFactory secretkeyfactory = (SecretKeyFactory.getInstance("DES"));
        // The 64-bit key is split big-endian: byte i is the value shifted left 8*i bits then right
        // 56, so for 0x0102030405060708 byte 0 is 0x01 and byte 1 is 0x02.
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (derivedKey >>> 56);
        for (int i = 1; i < 8; i++)
            keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
        DESKeySpec deskeyspec = new DESKeySpec(keyBytes);
        SecretKey deskey = secretkeyfactory.generateSecret(deskeyspec);
        // Mode 2 is Cipher.DECRYPT_MODE.
        cipher.init(2, deskey, new IvParameterSpec(new byte[8]));
        // Four slots, matching decryptedStrings; each decoded block takes the next slot.
        String[] strings = new String[4];
        int stringOffset 
            = 0;
        String data = "";
        int dataLen = data.length();
        int blockSize = 40;
        // Starts at -1 because the loop increments offset before reading, so the first block
        // begins at 0.
        int offset = -1;
        boolean secondPart = false;
        while (true) {
            offset++;
            String block = (data.substring(offset,
                                           offset + blockSize));
            byte[] bytes 
                = (cipher.doFinal((block.getBytes("ISO-8859-1"))));
            // Interning lets equal decoded strings share one instance.
            String string = decodeBytes(bytes).intern();
            strings[stringOffset++] = string;
            // Steps past the block; if data remains, the char there gives the next block's length,
            // and the next iteration's offset++ skips it. With a first block of 40, chars 0..39
            // are the block, char 40 is the next size, and the next block starts at 41.
            if ((offset += blockSize) < dataLen) {
                blockSize = data.charAt(offset);
                continue;
            }
            // The loop ends only after the second data string has been consumed.
            if (secondPart)
                break;
            // The second data block starts over with its own block size.
            secondPart = true;
            data = "";
            dataLen = data.length();
            blockSize = 40;
            offset = -1;
        }
        // The table is published only after both parts are decoded, before any decryptString call
        // below.
        encryptedStrings = strings;
        decryptedStrings = new String[4];

        primaryText = decryptString(1726, 0x42d7f1772f63a1b3L ^ derivedKey);
        secondaryText = decryptString(18702, 0x73a845f2d7ab6e00L ^ derivedKey);
        } catch (Throwable t) {
            // rethrow throws t itself without declaring it, so checked exceptions from the cipher
            // calls need no wrapping here.
            throw rethrow(t);
        }
    }

    /**
     * Builds an empty table whose attribute name comes from decryptString with key ^ k1 ^ a
     * constant, so the name depends on the k1 passed in.
     */
    public LocalVariableTableAttribute(long k1,
                                       ConstantPool2 constants) {
        super(constants,
              decryptString(4344,
                            0x600c837b0fd69fbaL
                                ^ (key ^ k1)),
              new byte[2]);
        // A zero count makes getEntryCount report an empty table and lets addEntry append from
        // offset 2.
        ByteUtil.writeShort(0, info, 0);
    }

    public LocalVariableTableAttribute(ConstantPool2 constants,
                                       String name) {
        // Same two-byte empty body, with the name given directly.
        super(constants, name, new byte[2]);
        ByteUtil.writeShort(0, info, 0);
    }

    LocalVariableTableAttribute(ConstantPool2 constants,
                                int nameIndex,
                                DataInputStream in)
            throws IOException {
        // The superclass reads the body from the stream; nameIndex refers to the attribute name in
        // constants.
        super(constants, nameIndex, in);
    }

    LocalVariableTableAttribute(ConstantPool2 constants,
                                String name,
                                byte[] info) {
        // Uses the given array as the body; create relies on this so copy can fill the array after
        // wrapping it.
        super(constants, name, info);
    }

    /**
     * Adds a new entry to this local variable table attribute.
     */
    public void addEntry(int startPC,
                         int codeLength,
                         int nameIndex,
                         int descriptorIndex,
                         int index) {
        // Room for exactly one ten-byte entry; the new entry is written where the old array ended.
        int infoLength = info.length;
        byte[] newInfo = new byte[infoLength + 10];

        // Increase the number of entries.
        int numberOfEntries = getEntryCount() + 1;
        ByteUtil.writeShort(numberOfEntries, newInfo, 0);

        // Copy the existing entries.
        int offset 
            = 2;
        try {
            // Copying starts at 2 because the new count is already written, so existing entries
            // keep their offsets.
            for (/**/; offset < infoLength; offset++)
                newInfo[offset] = info[offset];
        } catch (DecodeException e) {
            throw unwrap(e);
        }

        // Add the new entry.
        ByteUtil.writeShort(startPC,        newInfo, infoLength    );
        ByteUtil.writeShort(codeLength,     newInfo, infoLength + 2);
        ByteUtil.writeShort(nameIndex,      newInfo, infoLength + 4);
        ByteUtil.writeShort(descriptorIndex,newInfo, infoLength + 6);
        ByteUtil.writeShort(index,          newInfo, infoLength + 8);

        info = newInfo;
    }

    @Override
    void renameMembers(String oldString,
                               String newString) {
        ConstantPool2 constantPool = getConstPool();

        int numberOfEntries = getEntryCount();

        for (int index = 0; index < numberOfEntries; index++) {
            // Descriptor index is six bytes into each entry, after the count: entry 0 at 8, entry
            // 1 at 18.
            int descriptorOffset = index * 10 + 2 + 6;

            // Update the descriptor index.
            int descriptorIndex = ByteUtil.readUnsignedShort(info, descriptorOffset);
            // An index of 0 is left untouched; otherwise the mapped descriptor is added with
            // addUtf8 and the returned index replaces the old one. Name indexes are not changed.
            if (descriptorIndex != 0) {
                String descriptor = constantPool.getString(descriptorIndex);
                String newDescriptor = mapName(descriptor, oldString, newString);

                int newDescriptorIndex = constantPool.addUtf8(newDescriptor);
                ByteUtil.writeShort(newDescriptorIndex, info, descriptorOffset);
            }
        }
    }

    /**
     * Overridable hook for renameMembers that delegates to TypeUtil.renameType.
     */
    String mapName(String name, String oldString, String newString) {
        return TypeUtil.renameType(name, oldString, newString);
    }

    @Override
    void remapMembers(Map stringMap) {
        ConstantPool2 constantPool = getConstPool();

        // Same walk as renameMembers, but each descriptor is mapped through the whole stringMap.
        int numberOfEntries = getEntryCount();

        for (int index = 0; index < numberOfEntries; index++) {
            int descriptorOffset = index * 10 + 2 + 6;

            // Rename the descriptor index.
            int descriptorIndex = ByteUtil.readUnsignedShort(info, descriptorOffset);
            if (descriptorIndex != 0) {
                String descriptor = constantPool.getString(descriptorIndex);
                String newDescriptor = mapName(descriptor, stringMap);

                int newDescriptorIndex = constantPool.addUtf8(newDescriptor);
                ByteUtil.writeShort(newDescriptorIndex, info, descriptorOffset);
            }
        }
    }

    String mapName(String name, Map stringMap) {
        // Hook used by remapMembers for the map-based rename.
        return TypeUtil.renameTypes(name, stringMap);
    }

    public void shiftOffsets(int firstLocal, int shift) {
        // Walks entries by byte offset up to the array end rather than by the stored count, ten
        // bytes per entry.
        int offset = 2;
        int infoLength = info.length;
        while (offset < infoLength) {
            // The last field of each entry.
            int oldIndex = ByteUtil.readUnsignedShort(info, offset + 8);
            try {
                // Only slots at or above firstLocal move: with firstLocal 2 and shift 1, slot 1
                // stays 1 and slot 3 becomes 4.
                if (oldIndex >= firstLocal) {
                    ByteUtil.writeShort(oldIndex + shift, info, offset + 8);
                }
            } catch (DecodeException e) {
                throw unwrap(e);
            }
            offset += 10;
        }
    }

    /**
     * Returns the number of entries in this attribute
     */
    public int getEntryCount() {
        return ByteUtil.readUnsignedShort(info, 0);
    }

    public int getStartPc(int index) {
        // Start pc is the first field of entry index, at index*10+2.
        return ByteUtil.readUnsignedShort(info, (index * 10 + 2));
    }

    public int getLength(int index) {
        // Length is the second field, two bytes into the entry.
        return ByteUtil.readUnsignedShort(info, (index * 10 + 4));
    }

    void shiftRanges(int start,
                     int delta,
                     boolean mustStart) {
        int numberOfEntries = getEntryCount();
        for (int index = 0; index < numberOfEntries; index++) {
            int offset = index * 10 + 2;
            int oldStartPc = ByteUtil.readUnsignedShort(info, offset);
            int oldLength = ByteUtil.readUnsignedShort(info, offset + 2);

            try {
                // An entry starting after start moves by delta; one starting exactly at start
                // moves only with mustStart and a nonzero start pc. Otherwise an entry whose end
                // passes start, or equals it with mustStart, grows by delta. With start 10 and
                // delta 3: start 12 length 4 moves to 15; start 5 length 8 grows to 11; start 0
                // length 5 is unchanged.
                if (oldStartPc > start
                    || mustStart && oldStartPc == start && oldStartPc != 0)
                    ByteUtil.writeShort(oldStartPc + delta, info, offset);
                else if (oldStartPc + oldLength > start
                         || mustStart && oldStartPc + oldLength == start)
                    ByteUtil.writeShort(oldLength + delta, info, offset + 2);
            } catch (DecodeException e) {
                throw unwrap(e);
            }
        }
    }

    /**
     * Returns the name index of that entry in the local variable table.
     *
     * @param index    the index of the local variable table entry.
     * @return the index of the local variable name constant.
     */
    public int getNameIndex(int index) {
        return ByteUtil.readUnsignedShort(info, (index * 10 + 2 + 4));
    }

    /**
     * Returns the name of that entry in the local variable table.
     *
     * @param index    the index of the local variable table entry.
     * @return the name.
     */
    public String getName(int index) {
        int nameIndex = getNameIndex(index);
        // The name index is resolved through the constant pool's getString.
        return getConstPool().getString(nameIndex);
    }

    /**
     * Returns the descriptor index for that entry in the local variable table.
     *
     * @param index    the index of the local variable table entry.
     * @return the index of the descriptor constant.
     */
    public int getDescriptorIndex(int index) {
        return ByteUtil.readUnsignedShort(info, (index * 10 + 2 + 6));
    }

    /**
     * Returns the descriptor index for that entry in the local variable table.
     *
     * @param index    the index of the local variable table entry.
     * @return the index of the descriptor constant.
     */
    public int getSignatureIndex(int index) {
        // Reads the same field as getDescriptorIndex.
        return getDescriptorIndex(index);
    }

    /**
     * Returns the descriptor for that entry in the local variable table.
     *
     * @param index    the index of the local variable table entry.
     * @return a String object describing the descriptor.
     */
    public String getDescriptor(int index) {
        int descriptorIndex = getDescriptorIndex(index);
        // The descriptor index is resolved through the constant pool's getString.
        return getConstPool().getString(descriptorIndex);
    }

    /**
     * Returns the descriptor for that entry in the local variable table.
     *
     * @param index    the index of the local variable table entry.
     * @return a String object describing the descriptor.
     */
    public String getDescriptorText(int index) {
        return getDescriptor(index);
    }

    /**
     * Returns the index for that entry in the local variable table.
     *
     * @param index    the index of the local variable table entry.
     * @return the index stored in that entry.
     */
    public int getNextStartPc(int index) {
        // Reads the fifth field, eight bytes into the entry, which is the field shiftOffsets
        // rewrites.
        return ByteUtil.readUnsignedShort(info, (index * 10 + 2 + 8));
    }

    @Override
    public Attribute2 copy(ConstantPool2 targetPool,
                                Map classMap,
                                byte k1,
                                int k2,
                                int k3) {
        // Packs k1 into the top byte, k2 into bits 55..24 and k3 into the low 24 bits; k1=1, k2=0,
        // k3=5 gives 0x0100000000000005.
        long seed = (long) k1 << 56 | (long) k2 << 32 >>> 8
                    | (long) k3 << 40 >>> 40;
        long infoKey = (seed) ^ 0x1383454d9aecL;
        byte infoKeyHigh = (byte) (infoKey >>> 56);
        // infoKey is split into its top byte and low 56 bits for getInfo.
        long infoKeyLow = infoKey << 8 >>> 8;
        long nameKey = seed ^ 0x44af75039264L;
        // nameKey is split into 16, 32 and 16 bits; create shifts them back into the same
        // positions, restoring nameKey before XORing its own constant.
        short nameKey0 = (short) (nameKey >>> 48);
        int nameKey1 = (int) (nameKey << 16 >>> 32);
        int nameKey2 = (int) (nameKey << 48 >>> 48);
        byte[] thisInfo = getInfo(infoKeyHigh, infoKeyLow);
        // When getAttributes returns non-null, the loop writes the first entry's start pc and
        // length, stores its name index in that entry's fifth field, and stops.
        Attribute2[] flag
            = AttributeRegistry.getAttributes();
        // The new attribute wraps this array at once, so every field written below becomes its
        // content.
        byte[] newInfo = new byte[thisInfo.length];
        ConstantPool2 constantPool
            = getConstPool();
        LocalVariableTableAttribute lvtAttribute
            = (create(targetPool, newInfo,
                                                 nameKey0, nameKey1,
                                                 nameKey2));
        // Update the number of entries.
        int numberOfEntries = ByteUtil.readUnsignedShort(thisInfo, 0);
        ByteUtil.writeShort(numberOfEntries, newInfo, 0);
        int offset = 2;
        for (int index = 0; index < numberOfEntries; index++) {
            int startPC = ByteUtil.readUnsignedShort(thisInfo, offset);
            int codeLength = ByteUtil.readUnsignedShort(thisInfo,
                                                        offset + 2);
            int innerOffset = offset + 4;


            // Copy the start pc and length.
            try {
                ByteUtil.writeShort(startPC,    newInfo, offset    );
                ByteUtil.writeShort(codeLength, newInfo, offset + 2);

                // Update the variable name index.
                int nameIndex = ByteUtil.readUnsignedShort(thisInfo,
                                                           innerOffset);
                if (flag != null) {
                    // Stores the name index in the last field and stops.
                    ByteUtil.writeShort(nameIndex, newInfo, offset + 8);
                    break;
                }
                if (nameIndex != 0) {
                    // Nonzero name indexes are copied into targetPool with copyEntry; 0 stays 0.
                    nameIndex = constantPool.copyEntry(nameIndex, targetPool, null);
                }
                ByteUtil.writeShort(nameIndex, newInfo, innerOffset);
                innerOffset += 2;

                // Update the descriptor index.
                int descriptorIndex = ByteUtil.readUnsignedShort(thisInfo,
                                                                 innerOffset);
                if (descriptorIndex != 0) {
                    String descriptor = constantPool.getString(descriptorIndex);
                    // The descriptor is renamed through classMap and then added to the target
                    // pool, not the source pool.
                    descriptor = TypeUtil.renameTypes(descriptor, classMap);
                    descriptorIndex = targetPool.addUtf8(descriptor);
                }
                ByteUtil.writeShort(descriptorIndex, newInfo, innerOffset);
                innerOffset += 2;
            } catch (DecodeException e) {
                throw unwrap(e);
            }

            // Copy the index.
            int localIndex = ByteUtil.readUnsignedShort(thisInfo, innerOffset);
            ByteUtil.writeShort(localIndex, newInfo, innerOffset);
            innerOffset += 2;

            // innerOffset has advanced exactly ten bytes, so offset lands on the next entry.
            offset = innerOffset;
        }
        return lvtAttribute;
    }

    LocalVariableTableAttribute create(ConstantPool2 pool, byte[] bytes,
                                       short k1, int k2, int k3) {
        // Rebuilds a 64-bit value: k1 in bits 63..48, k2's low 32 bits in bits 47..16 and k3's low
        // 16 bits, then XORs a constant to get the name key.
        long seed = ((long) k1 << 48 | (long) k2 << 32 >>> 16
                             | (long) k3 << 48 >>> 48);
        seed ^= 0x684faf45e77e265L;
        return new LocalVariableTableAttribute(pool,
                                               (decryptString(21899, seed)),
                                               bytes);
    }

    private static DecodeException unwrap(DecodeException exception) {
        // Returns its argument unchanged so call sites can write throw unwrap(e).
        return exception;
    }

    private static String decodeBytes(byte[] bytes) {
        int j = 0;
        // Each char takes one to three bytes, so output never exceeds the input length; j counts
        // chars written.
        char[] result = new char[bytes.length];
        int length;
        for (int i = 0; i < (length = bytes.length); i++) {
            int value = 0xff & bytes[i];
            // Bytes below 192 map straight to chars; 192..223 start a two-byte char, so 0xC3 0xA9
            // gives (3<<6)|0x29 = 0xE9. A lead byte of 224 or more uses the next two bytes only if
            // both exist; otherwise it is dropped.
            if (value < 192)
                result[j++] = ((char) value);
            else if (value < 224)
                result[j++]
                    = ((char) ((char) (value & 0x1f) << 6
                               | (char) (bytes[++i] & 0x3f)));
            else if (i < length - 2)
                result[j++]
                    = ((char) ((char) (value & 0xf) << 12
                               | ((char) (bytes[++i] & 0x3f) << 6
                                  | (char) (bytes[++i] & 0x3f))));
        }
        // Only the first j chars hold decoded text.
        return new String(result, 0, j);
    }

    private static String decryptString(int offset, long key) {
        try {
        // Slot is offset XOR the key's low 15 bits XOR a constant, so both arguments must match to
        // reach a given slot.
        int cacheIndex
            = offset ^ (int) (key & 0x7fffL) ^ 0x34cf;
        // Decodes a slot only on its first use; later calls return the cached text.
        if (decryptedStrings[cacheIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            IvParameterSpec IvVector;
            try {
                // Cipher objects are kept per thread because a Cipher keeps state between init and
                // doFinal.
                Long currentThreadID = (Long.valueOf
                                        (Thread
                                             .currentThread()
                                             .getId()));
                Object[] cipherDetails
                    = (Object[]) cipherCache.get(currentThreadID);
                if (cipherDetails == null) {
                    cipherDetails = new Object[3];
                    cipherDetails[0]
                        = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    cipherDetails[1]
                        = SecretKeyFactory.getInstance("DES");
                    cipherDetails[2]
                        = new IvParameterSpec(new byte[8]);
                    cipherCache.put(currentThreadID, cipherDetails);
                }
                cipher = (Cipher) cipherDetails[0];
                keyFactory = (SecretKeyFactory) cipherDetails[1];
                IvVector = (IvParameterSpec) cipherDetails[2];
            } catch (Exception exception) {
                throw new RuntimeException(("selrovo/"
                                            + "d8"),
                                           exception);
            }
            // Same big-endian key split as in the static initializer.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i]
                    = (byte) (key << i * 8 >>> 56);
            DESKeySpec deskeyspec = new DESKeySpec(keyBytes);
            SecretKey deskey = keyFactory.generateSecret(deskeyspec);
            // Initialised again on each cache miss, since each slot is decoded with its own key.
            cipher.init(2, deskey, IvVector);
            byte[] bytes = (encryptedStrings[cacheIndex]
                .getBytes("ISO-8859-1"));
            decryptedStrings[cacheIndex] = decodeBytes(cipher.doFinal(bytes));
        }
        return decryptedStrings[cacheIndex];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The generic cast makes the compiler treat any throwable as unchecked; the return type
        // lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
