/*
 * A class-file Code attribute whose raw info bytes are read, copied, rewritten and printed through
 * helper writer objects. Each method takes a key split over several small arguments. It rebuilds
 * the key as one long, mixes in fixed constants, and splits the result into the argument groups
 * the helper calls expect; the helpers do the work, and rewritten bytes return through setInfo.
 * Text the class needs is kept DES-encrypted: the static block runs a first decryption into
 * encodedStrings, and encryptedString decrypts an entry a second time on first use and caches it.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CodeAttribute extends Attribute2
{
    public static final String label;
    public static final int ZERO = 0;
    public static final int ONE = 1;
    public static final int TWO = 2;
    public static final int THREE = 3;
    public static final int FOUR = 4;
    public static final int FIVE = 5;
    public static final int SIX = 6;
    public static final int SEVEN = 7;
    public static final int EIGHT = 8;
    /**
     * Static initializers run in textual order, so this value exists before the static block reads
     * it; every method below except copy mixes it into its key.
     */
    private static final long seed = CachedBitKey.create(1287099329739694748L, -4107520082664432419L, null).mix(53418418439114L);
    /**
     * Holds the output of the first decryption pass, one entry per packed chunk; encryptedString
     * treats each entry as ciphertext again, turning its chars back into bytes with ISO-8859-1.
     */
    private static final String[] encodedStrings;
    /**
     * A null slot means not yet decoded; once set, a slot is returned on every later call without
     * touching the cipher.
     */
    private static final String[] decodedCache;
    /**
     * Maps each Thread id to its own Cipher, SecretKeyFactory and IV triple, so a thread reuses
     * its own Cipher across calls; this is a plain HashMap with initial capacity 13.
     */
    private static final Map threadCiphers = new HashMap<>(13);
    
    static {
        try {
            final long key = seed ^ 0x12f3d2754285L;
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // Big-endian split of the key into the eight bytes DESKeySpec reads: byte 0 is bits
            // 63..56, and for index i the left shift by 8*i drops the higher bytes so >>> 56
            // leaves byte i, for i = 1 bits 55..48.
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte)(key << index * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            final String[] strings = new String[2];
            int count = 0;
            final String packed = "";
            final int length = packed.length();
            // The first chunk has the fixed length 24; each later length is the single char just
            // before that chunk.
            char chunkLength = '\u0018';
            // Starting at -1 lets the pre-increment land on 0 for the first chunk and, for later
            // chunks, step past the length char that offset points at.
            int offset = -1;
            // every chunk after the first is prefixed by its length
            while (true) {
                ++offset;
                // ISO-8859-1 maps each char 0..255 to exactly one byte, giving back the ciphertext
                // bytes unchanged; the strings array has room for two results.
                strings[count++] = decodeUtf8(cipher.doFinal(packed.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
                // Offset now points at the next chunk's length char; reaching the end of the
                // packed text ends the loop.
                if ((offset += chunkLength) >= length) {
                    break;
                }
                chunkLength = packed.charAt(offset);
            }
            encodedStrings = strings;
            decodedCache = new String[2];
            // The slot comes from 13696 XORed with the low 15 bits of the derived key and a
            // constant, so it depends on the seed.
            label = encryptedString(13696, 0x7e53488df96134f7L ^ key);
        }
        catch (final Throwable thrown) {
            // rethrow lets a checked exception leave the initializer; the JVM reports any
            // non-Error thrown during class initialization as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }
    
    /**
     * All parsing of the stream is left to the Attribute2 constructor.
     */
    CodeAttribute(ConstantPool2 pool, int nameIndex, DataInputStream in) throws IOException {
        super(pool, nameIndex, in);
    }
    
    CodeAttribute(ConstantPool2 pool, long keyBits, byte[] data, byte keyLow) {
        // The name's key is keyBits shifted up one byte with keyLow in the low byte; << 56 >>> 56
        // zero-extends keyLow, so keyLow = -1 adds 0xFF rather than setting every bit.
        super(pool, encryptedString(590, 0x75473b37909123f2L ^ ((keyBits << 8 | (long)keyLow << 56 >>> 56) ^ CodeAttribute.seed)), data);
    }
    
    @Override
    public Attribute2 copy(ConstantPool2 pool, Map classMap, byte keyHigh, int keyMid, int keyLow) {
        // keyHigh goes to bits 63..56, keyMid to bits 55..24 and the low 24 bits of keyLow to bits
        // 23..0; this key is not XORed with the seed.
        final long key = (long)keyHigh << 56 | (long)keyMid << 32 >>> 8 | (long)keyLow << 40 >>> 40;
        final long copyKey = key ^ 0xca95c098b4eL;
        // Split 32/16/16 for copyWith, while writeKey below is split 8/32/24 for writeTriple.
        final int copyKeyHigh = (int)(copyKey >>> 32);
        final int copyKeyMid = (int)(copyKey << 32 >>> 48);
        final int copyKeyLow = (int)(copyKey << 48 >>> 48);
        final long writeKey = key ^ 0x3b638f78ba29L;
        final int writeKeyHigh = (int)(writeKey >>> 56);
        final int writeKeyMid = (int)(writeKey << 8 >>> 32);
        final int writeKeyLow = (int)(writeKey << 40 >>> 40);
        // The writer is bound to this attribute, the target pool and classMap; writeTriple runs
        // before copyWith, whose result is the returned copy.
        final TypeWriter writer = new TypeWriter(this, pool, classMap);
        writer.writeTriple((byte)writeKeyHigh, writeKeyMid, writeKeyLow);
        return writer.copyWith(copyKeyHigh, copyKeyMid, (char)copyKeyLow);
    }
    
    public int getStackLimit() {
        // The Code attribute in the class-file format begins with the u2 max_stack, read here from
        // the first two bytes of info.
        return ByteUtil.readUnsignedShort(this.info, 0);
    }
    
    public void writeWithTarget(int keyHigh, short keyMid, int newOffset, char keyLow) throws ProcessingException {
        // keyHigh fills bits 63..32, keyMid bits 31..16 and keyLow bits 15..0 before the seed is
        // XORed in.
        final long key = ((long)keyHigh << 32 | (long)keyMid << 48 >>> 32 | (long)keyLow << 48 >>> 48) ^ CodeAttribute.seed;
        final long indexKey = key ^ 0x2eaba449cd56L;
        final int indexKeyHigh = (int)(indexKey >>> 32);
        final int indexKeyMid = (int)(indexKey << 32 >>> 56);
        final int indexKeyLow = (int)(indexKey << 40 >>> 40);
        final long rewriteKey = key ^ 0x15d80a0fb560L;
        // The bytes returned by rewrite replace info through setInfo, whose other three arguments
        // are the 32/8/24 split of indexKey.
        final InstructionRewriter rewriter = new InstructionRewriter(this, newOffset);
        this.setInfo(indexKeyHigh, rewriter.rewrite((char)(rewriteKey >>> 48), (int)(rewriteKey << 16 >>> 32), (int)(rewriteKey << 48 >>> 48)), (byte)indexKeyMid, indexKeyLow);
    }
    
    public void writeCode(int localIndex, int typeTag, short keyHigh, int keyMid, short keyLow, int typeData) throws AttributeRegistry {
        // keyHigh fills bits 63..48, keyMid bits 47..16 and keyLow bits 15..0.
        final long key = ((long)keyHigh << 48 | (long)keyMid << 32 >>> 16 | (long)keyLow << 48 >>> 48) ^ CodeAttribute.seed;
        final long indexKey = key ^ 0x169591627789L;
        final int indexKeyHigh = (int)(indexKey >>> 32);
        final int indexKeyMid = (int)(indexKey << 32 >>> 56);
        final int indexKeyLow = (int)(indexKey << 40 >>> 40);
        final long encodeKey = key ^ 0x2de63f240fbfL;
        // Same replace-info pattern as writeWithTarget, with the encoder given localIndex, typeTag
        // and typeData.
        final ThresholdWriter writer = new ThresholdWriter(this, localIndex, typeTag, typeData);
        this.setInfo(indexKeyHigh, writer.encode((char)(encodeKey >>> 48), (int)(encodeKey << 16 >>> 32), (int)(encodeKey << 48 >>> 48)), (byte)indexKeyMid, indexKeyLow);
    }
    
    public void writeDebug(short keyHigh, short keyMid, int keyLow, PrintWriter out) {
        // keyHigh fills bits 63..48, keyMid bits 47..32 and keyLow bits 31..0; output goes to out
        // and info is left as is.
        final long key = ((long)keyHigh << 48 | (long)keyMid << 48 >>> 16 | (long)keyLow << 32 >>> 32) ^ CodeAttribute.seed ^ 0x2407d1119843L;
        final TracingWriter writer = new TracingWriter(this, out);
        writer.printInfo((int)(key >>> 32), (int)(key << 32 >>> 48), (short)(key << 48 >>> 48));
    }
    
    void shiftOffsets(int where, int delta, long keyBits, boolean inclusive) throws AttributeRegistry {
        // keyBits arrives already packed, so only the seed and a constant are mixed in before the
        // 8/32/24 split.
        final long key = CodeAttribute.seed ^ keyBits ^ 0x2b4ee36fe81dL;
        final LimitedWriter target = new LimitedWriter(this, where, delta, inclusive);
        target.writeWithLimit((byte)(key >>> 56), (int)(key << 8 >>> 32), (int)(key << 40 >>> 40));
    }
    
    void shiftForSwitch(int where, int delta, int keyHigh, int keyMid, int keyLow) throws AttributeRegistry {
        // Packed like writeWithTarget's key; ArrayOffsetHandler gets the same 8/32/24 split that
        // LimitedWriter gets in shiftOffsets.
        final long key = ((long)keyHigh << 32 | (long)keyMid << 48 >>> 32 | (long)keyLow << 48 >>> 48) ^ CodeAttribute.seed ^ 0x33c0b677259fL;
        final ArrayOffsetHandler target = new ArrayOffsetHandler(this, where, delta);
        target.writeWithLimit((byte)(key >>> 56), (int)(key << 8 >>> 32), (int)(key << 40 >>> 40));
    }
    
    private static String decodeUtf8(final byte[] bytes) {
        // Bytes below 192 become one char each; a lead of 192..223 joins five bits with six from
        // the next byte; a lead of 224 or more joins four bits with six from each of the next two
        // and is skipped when fewer than two follow. Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 =
        // 0xE9. Output never exceeds the byte count.
        final int length = bytes.length;
        final char[] chars = new char[length];
        int i = 0;
        for (int j = 0; j < length; ++j) {
            final int c = 0xFF & bytes[j];
            if (c < 192) {
                chars[i++] = (char)c;
            }
            else if (c < 224) {
                ++j;
                chars[i++] = (char)((char)((char)(c & 0x1F) << 6) | (char)(bytes[j] & 0x3F));
            }
            else if (j < length - 2) {
                chars[i++] = (char)((char)((char)(c & 0xF) << 12) | (char)((char)(bytes[j + 1] & 0x3F) << 6) | (char)(bytes[j + 2] & 0x3F));
                j += 2;
            }
        }
        return new String(chars, 0, i);
    }
    
    private static String encryptedString(final int index, final long key) {
        try {
            // The result must be 0 or 1, the size of both tables.
            final int k = index ^ (int)(key & 0x7FFFL) ^ 0x74d3;
            // Only the first call for a slot decrypts; later calls get the cached text whatever
            // key they pass.
            if (CodeAttribute.decodedCache[k] == null) {
                Object[] internals;
                try {
                    // Each thread id gets its own Cipher, factory and IV, created here on that
                    // thread's first call.
                    final Long threadId = Thread.currentThread().getId();
                    internals = (Object[])CodeAttribute.threadCiphers.get(threadId);
                    if (internals == null) {
                        internals = new Object[] {
                            Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])
                        };
                        CodeAttribute.threadCiphers.put(threadId, internals);
                    }
                }
                catch (final Exception ex) {
                    // Failure to obtain the DES provider objects is wrapped in a RuntimeException.
                    throw new RuntimeException("selrovo/dN", ex);
                }
                // Same big-endian byte order as the static block's loop, written out per byte.
                final byte[] keyBytes = { (byte)(key >>> 56), (byte)(key << 8 >>> 56), (byte)(key << 16 >>> 56), (byte)(key << 24 >>> 56), (byte)(key << 32 >>> 56), (byte)(key << 40 >>> 56), (byte)(key << 48 >>> 56), (byte)(key << 56 >>> 56) };
                final DESKeySpec keySpec = new DESKeySpec(keyBytes);
                final SecretKey secretKey = ((SecretKeyFactory)internals[1]).generateSecret(keySpec);
                ((Cipher)internals[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)internals[2]);
                // The thread's Cipher was just re-initialised with this call's key, so the
                // decrypted entry belongs to this key.
                CodeAttribute.decodedCache[k] = decodeUtf8(((Cipher)internals[0]).doFinal(CodeAttribute.encodedStrings[k].getBytes("ISO-8859-1")));
            }
            return CodeAttribute.decodedCache[k];
        }
        catch (final Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // T is inferred at each call site, so throw rethrow(x) compiles with no throws clause; the
        // method never returns normally.
        throw (T)thrown;
    }
}
