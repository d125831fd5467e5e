/*
 * Prints a class's stack map frames as readable text on a PrintWriter. The static entry point
 * unpacks its three key arguments, fetches the class bytes from a ClassSource and calls the
 * inherited decode, which calls back into the four frame methods. Each callback advances the
 * shared running offset, prints a header line and then prints each verification type through
 * printType. Every literal label is decrypted on first use by decrypt, cached in decodedCache, and
 * read from the table that the static initializer fills before any method can run.
 */
package selrovo;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class OpcodePrinter extends InstructionVisitor {
    private PrintWriter writer;
    /**
     * Running code offset of the last printed frame. It starts at -1 so that adding delta + 1
     * gives the first frame's offset equal to its own delta: with deltas 5 then 2 the printed
     * offsets are 5 and 8.
     */
    private int offset;
    /**
     * Base value XORed into every packed key, so each caller's key parts only decode correctly
     * when combined with it.
     */
    private static final long seed = CachedBitKey.create(-4287460263413663292L, 6116081625303593782L, null).extract(220497791972932L);
    private static final String[] encryptedStrings;
    /**
     * Lazily filled, parallel to encryptedStrings; a null slot means that entry has not been
     * decrypted yet.
     */
    private static final String[] decodedCache;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and IV, so one thread's cipher
     * state is not reinitialised by another thread between init and doFinal.
     */
    private static final Map cipherCache = new HashMap(13);

    public static void disassemble(final ClassSource classSource, final short k1, final char k2, final int k3, final PrintWriter printWriter) {
        // Rebuilds one 64-bit value: k1 fills bits 63-48, k2 fills bits 47-32 and k3 fills bits
        // 31-0, then the result is XORed with seed.
        final long packed = ((long)k1 << 48 | (long)k2 << 48 >>> 16 | (long)k3 << 32 >>> 32) ^ OpcodePrinter.seed;
        final long decodeKey = packed ^ 0x3F5F3D4813BDL;
        final int decodeKeyLow = (int)(decodeKey << 48 >>> 48);
        // The top byte and the low 56 bits of the same XORed value become the two arguments of
        // fetchBytes; decode receives the top 48 bits and the low 16 bits of decodeKey.
        final int fetchKeyHigh = (int)((packed ^ 0x68E091B04EB9L) >>> 56);
        final long fetchKey = (packed ^ 0x68E091B04EB9L) << 8 >>> 8;
        try {
            new OpcodePrinter(classSource.fetchBytes((byte)fetchKeyHigh, fetchKey), printWriter).decode(decodeKey >>> 16, (short)decodeKeyLow);
        }
        catch (AttributeRegistry attributeRegistry) {
            // A failure of type AttributeRegistry is reported as one line on the same writer
            // instead of propagating to the caller.
            printWriter.println(attributeRegistry.getMessage());
        }
    }
    
    OpcodePrinter(final byte[] bytes, final PrintWriter writer) {
        super(bytes);
        this.writer = writer;
        this.offset = -1;
    }
    
    @Override
    public void sameFrame(final short k1, final short k2, final int pos, final int offsetDelta, final int k3) {
        final long packed = (long)k1 << 48 | (long)k2 << 48 >>> 16 | (long)k3 << 32 >>> 32;
        // Frame offset rule shared by all four callbacks: the new offset is the old one plus
        // offsetDelta plus one.
        this.offset += offsetDelta + 1;
        this.writer.println(this.offset + decrypt(22536, 0x18BC5FCDB61B2882L ^ packed) + offsetDelta);
    }
    
    @Override
    public void sameLocalsStackItem(final int pos, final int offsetDelta, final int tag, final int value, final short k1, final int k2, final int k3) {
        // Here k2 goes into bits 47-16 and k3 into bits 15-0; the XORed value is then split into
        // 32, 16 and 16 bits, which printType reassembles in the same layout before applying seed.
        final long packed = (long)k1 << 48 | (long)k2 << 32 >>> 16 | (long)k3 << 48 >>> 48;
        final int keyHigh = (int)((packed ^ 0x72B3DBB7ACF4L) >>> 32);
        final int keyMid = (int)((packed ^ 0x72B3DBB7ACF4L) << 32 >>> 48);
        final int keyLow = (int)((packed ^ 0x72B3DBB7ACF4L) << 48 >>> 48);
        this.offset += offsetDelta + 1;
        this.writer.println(this.offset + decrypt(1419, 0x641E849F1F8461EDL ^ packed) + offsetDelta);
        this.printType(tag, keyHigh, (char)keyMid, value, (short)keyLow);
    }
    
    @Override
    public void chopFrame(final long k1, final int pos, final int offsetDelta, final byte k2, final int chopped) {
        // k1 is shifted left one byte and only the low byte of k2 is kept, so the value is 64 bits
        // wide.
        final long packed = k1 << 8 | (long)k2 << 56 >>> 56;
        this.offset += offsetDelta + 1;
        this.writer.println(this.offset + decrypt(2548, 0x37B14F585668DDB0L ^ packed) + offsetDelta + decrypt(18988, 0x1D585A45DEFC1E6FL ^ packed) + chopped + decrypt(443, 0x6C8387AFFB5FD5F7L ^ packed));
    }
    
    @Override
    public void appendFrame(final int pos, final int offsetDelta, final int[] tags, final short k1, final int k2, final int[] values, final int k3) {
        final long packed = (long)k1 << 48 | (long)k2 << 32 >>> 16 | (long)k3 << 48 >>> 48;
        final int keyHigh = (int)((packed ^ 0x101F235AF89CL) >>> 32);
        final int keyMid = (int)((packed ^ 0x101F235AF89CL) << 32 >>> 48);
        final int keyLow = (int)((packed ^ 0x101F235AF89CL) << 48 >>> 48);
        this.offset += offsetDelta + 1;
        this.writer.println(this.offset + decrypt(31588, 0x60B26E781A144B6DL ^ packed) + offsetDelta);
        try {
            // tags and values are parallel arrays indexed together; values must be at least as
            // long as tags.
            for (int i = 0; i < tags.length; ++i) {
                this.printType(tags[i], keyHigh, (char)keyMid, values[i], (short)keyLow);
            }
        }
        catch (DecodeException ex) {
            throw unwrap(ex);
        }
    }
    
    @Override
    public void fullFrame(final long k1, final int pos, final int offsetDelta, final int[] localTags, final int k2, final int[] localData, final int[] stackTags, final int[] stackData) {
        final long packed = k1 << 32 | (long)k2 << 32 >>> 32;
        final int keyHigh = (int)((packed ^ 0x61271152D1FBL) >>> 32);
        final int keyMid = (int)((packed ^ 0x61271152D1FBL) << 32 >>> 48);
        final int keyLow = (int)((packed ^ 0x61271152D1FBL) << 48 >>> 48);
        // Its result only serves as a null test in the loops below and is never read otherwise.
        final Attribute2[] defaultAttributes = AttributeRegistry.defaultAttributes();
        this.offset += offsetDelta + 1;
        final Attribute2[] flag = defaultAttributes;
        this.writer.println(this.offset + decrypt(20492, 0x698031CB5C0CC97EL ^ packed) + offsetDelta);
        this.writer.println(decrypt(29317, 0x1BC22A7358696BE9L ^ packed));
        int i = 0;
        while (true) {
            if (i < localTags.length) {
                try {
                    this.printType(localTags[i], keyHigh, (char)keyMid, localData[i], (short)keyLow);
                    ++i;
                    // While flag is non-null the loop stops after the first local, and the line
                    // printed below is skipped. When flag is null every local is printed and then
                    // that line follows.
                    if (flag != null) {
                        break;
                    }
                    if (flag == null) {
                        continue;
                    }
                }
                catch (DecodeException ex) {
                    throw unwrap(ex);
                }
            }
            this.writer.println(decrypt(13553, 0x2911A039B9B1AD9EL ^ packed));
            break;
        }
        // With flag non-null only the first stack entry is printed; with flag null all entries are
        // printed.
        for (int j = 0; j < stackTags.length; ++j) {
            this.printType(stackTags[j], keyHigh, (char)keyMid, stackData[j], (short)keyLow);
            if (flag != null) {
                break;
            }
        }
    }
    
    private void printType(final int tag, final int k1, final char k2, final int value, final short k3) {
        // Same layout as the callers' split: k1 fills bits 63-32, k2 fills bits 31-16 and k3 fills
        // bits 15-0, then the value is XORed with seed.
        final long key = ((long)k1 << 32 | (long)k2 << 48 >>> 32 | (long)k3 << 48 >>> 48) ^ OpcodePrinter.seed;
        String typeName = null;
        switch (tag) {
            case 0: {
                typeName = decrypt(13857, 0x5186DC9019FCC148L ^ key);
                break;
            }
            case 1: {
                typeName = decrypt(7214, 0x7C1FCFD51160EB45L ^ key);
                break;
            }
            case 2: {
                typeName = decrypt(15810, 0x283B8DCAA21CCAADL ^ key);
                break;
            }
            case 3: {
                typeName = decrypt(3861, 0x996EC31F74B7877L ^ key);
                break;
            }
            case 4: {
                typeName = decrypt(3556, 0x3B78B5C78E1C7A83L ^ key);
                break;
            }
            case 5: {
                typeName = decrypt(13400, 0x296C1B80B762C330L ^ key);
                break;
            }
            case 6: {
                typeName = decrypt(406, 0x18FEC32EAC5D76F2L ^ key);
                break;
            }
            case 7: {
                // Tags 7 and 8 are the only ones that print their value, wrapped in a closing
                // parenthesis. Any tag above 8 leaves typeName null, so the line prints as "null".
                typeName = decrypt(8012, 0x45A10B7C26516830L ^ key) + value + ")";
                break;
            }
            case 8: {
                typeName = decrypt(12556, 0x6D295A162B8C4662L ^ key) + value + ")";
                break;
            }
            default: {
                break;
            }
        }
        // The prefix is printed first for every tag, including unknown ones.
        this.writer.print(decrypt(21046, 0x467069A582992549L ^ key));
        this.writer.println(typeName);
    }
    
    private static DecodeException unwrap(final DecodeException ex) {
        // Returns its argument unchanged; callers write throw unwrap(ex) so the original exception
        // propagates as-is.
        return ex;
    }
    
    // Decodes modified UTF-8 bytes into a string.
    private static String decodeUtf8(final byte[] bytes) {
        int count = 0;
        int length = 0;
        final char[] chars = new char[length = bytes.length];
        for (int i = 0; i < length; ++i) {
            final int value;
            // Every byte below 192, including continuation bytes, becomes one char with the same
            // value.
            if ((value = (0xFF & bytes[i])) < 192) {
                chars[count++] = (char)value;
            }
            else if (value < 224) {
                // Two-byte form: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                char high = (char)((char)(value & 0x1F) << 6);
                ++i;
                char combined;
                chars[count++] = (combined = (char)(high | (char)(bytes[i] & 0x3F)));
            }
            else if (i < bytes.length - 2) {
                char high = (char)((char)(value & 0xF) << 12);
                ++i;
                char middle = (char)(high | (char)(bytes[i] & 0x3F) << 6);
                ++i;
                char combined;
                chars[count++] = (combined = (char)(middle | (char)(bytes[i] & 0x3F)));
            }
        }
        return new String(chars, 0, count);
    }
    
    // Decrypts the string at the index derived from the key and caches the result; ciphers are kept per thread.
    private static String decrypt(int index, long decodeLong) {
        try {
            // The caller's index is only a partial value: the low 15 bits of decodeLong and a
            // constant are XORed in to reach the real slot, which must fall within the table of 19
            // entries.
            index ^= (int)(decodeLong & 0x7FFFL) ^ 0x4803;
            if (OpcodePrinter.decodedCache[index] == null) {
                Object[] ciphers;
                try {
                    final Long cacheKey;
                    // The per-thread entry holds a cipher, a key factory and an IV in that order,
                    // and the casts below depend on that order.
                    if ((ciphers = (Object[])OpcodePrinter.cipherCache.get(cacheKey = Thread.currentThread().getId())) == null) {
                        ciphers = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) };
                        OpcodePrinter.cipherCache.put(cacheKey, ciphers);
                    }
                }
                catch (Exception ex) {
                    throw new RuntimeException("selrovo/F", ex);
                }
                // The DES key is the eight bytes of decodeLong in big-endian order, from bit 63
                // down to bit 0.
                final byte[] key = new byte[8];
                key[0] = (byte)(decodeLong >>> 56);
                for (int i = 1; i < 8; ++i) {
                    key[i] = (byte)(decodeLong << i * 8 >>> 56);
                }
                final DESKeySpec keySpec = new DESKeySpec(key);
                final SecretKey secretKey = ((SecretKeyFactory)ciphers[1]).generateSecret(keySpec);
                ((Cipher)ciphers[0]).init(2, secretKey, (IvParameterSpec)ciphers[2]);
                // ISO-8859-1 maps each char to the byte with the same value, so the stored text
                // turns back into the exact ciphertext bytes.
                final byte[] bytes = OpcodePrinter.encryptedStrings[index].getBytes("ISO-8859-1");
                OpcodePrinter.decodedCache[index] = decodeUtf8(((Cipher)ciphers[0]).doFinal(bytes));
            }
            return OpcodePrinter.decodedCache[index];
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        // The unchecked cast lets a checked exception escape without a throws clause; the method
        // never returns, and callers write throw so the compiler treats the path as ending.
        throw (T)t;
    }
    
    static {
        try {
            // The table key is derived from seed alone, so it is fixed for the class.
            long tableKey = OpcodePrinter.seed ^ 0x2657B8CEF5CCL;
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            final byte[] key = new byte[8];
            key[0] = (byte)(tableKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte)(tableKey << i * 8 >>> 56);
            }
            final DESKeySpec keySpec = new DESKeySpec(key);
            final SecretKey secretKey = keyFactory.generateSecret(keySpec);
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            final String[] decoded = new String[19];
            int count = 0;
            String data = "";
            int length = "".length();
            char chunkLength = ' ';
            int pos = -1;
            // Each chunk is prefixed by its length; two packed blocks are decrypted in turn.
            outer:
            while (true) {
                // The char just before each chunk gives that chunk's length, and pos steps past
                // it. Each chunk is decrypted and decoded into the next slot of decoded.
                ++pos;
                String chunk = data.substring(pos, pos + chunkLength);
                int state = -1;
                while (true) {
                    final String text = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (state) {
                        case 0: {
                            decoded[count++] = text;
                            if ((pos += chunkLength) < length) {
                                chunkLength = data.charAt(pos);
                                break;
                            }
                            // The table is published only after the second block is exhausted. The
                            // cache gets the same size, 19, so every index valid in one is valid
                            // in the other.
                            encryptedStrings = decoded;
                            decodedCache = new String[19];
                            break outer;
                        }
                        default: {
                            decoded[count++] = text;
                            // In the first block, a remaining chunk restarts the outer loop. When
                            // the block ends, the second block is loaded with its first length,
                            // and the inner loop goes on in state 0.
                            if ((pos += chunkLength) < length) {
                                chunkLength = data.charAt(pos);
                                continue outer;
                            }
                            data = "";
                            length = "".length();
                            chunkLength = '(';
                            pos = -1;
                            break;
                        }
                    }
                    ++pos;
                    chunk = data.substring(pos, pos + chunkLength);
                    state = 0;
                }
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
}
