/*
 * Builds a byte buffer of method entries laid out like class-file method_info records: flags, name
 * and descriptor indices, an attribute count, an optional exceptions attribute, and a code
 * attribute whose size fields are patched afterwards. A method starts with writeInstruction, or
 * writeOpcodeWithStrings, which resolves strings first. Bytecode then goes in through writeByte,
 * writeInt and writeMemberRef. finishCode patches the header and reserves the catch count,
 * writeFrameEntry appends handler entries, and writeAttribute closes the code attribute.
 * codeStart, catchCountPos, catchCount and isAbstract carry per-method state between these calls,
 * so the calls must come in that order. Every key argument is recombined into a long and XORed
 * with CRYPTO_CONTEXT before it is used.
 */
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

public final class MethodWriter2
{
    /**
     * Computed once at class load; every key passed between methods is XORed with it, so callers
     * pass values already XORed with it.
     */
    private static final long CRYPTO_CONTEXT = CachedBitKey.create(-7753184683615460049L, 5099747806834070370L, null).mix(59599183523732L);
    private static final String[] ENCRYPTED_STRINGS;
    private static final String[] STRING_CACHE;
    protected ByteDataWriter buffer;
    protected ConstantPool3 symbolTable;
    private int methodCount;
    /**
     * Constant pool index of the name written at the head of each code attribute; 0 means it has
     * not been added yet, and it is added at most once per writer.
     */
    protected int stackMapIndex;
    protected int exceptionsIndex;
    protected int attributeNameIndex;
    /**
     * Buffer offset of the current code attribute's name index; finishCode and writeAttribute
     * patch fields at fixed offsets from it.
     */
    private int codeStart;
    private boolean isAbstract;
    /**
     * Position of the reserved exception-table count, set by finishCode and read by
     * writeAttribute.
     */
    private int catchCountPos;
    private int catchCount;
    /**
     * Holds one cipher, key factory and IV triple per thread id, so decryptString reuses cipher
     * objects across calls on the same thread.
     */
    private static final Map CIPHER_CACHE = new HashMap<>(13);

    static {
        try {
            // Key bytes are taken big-endian from the seed: byte 0 is bits 56-63, and for i=1 the
            // shift by 8 leaves bits 48-55 on top.
            final long seed = CRYPTO_CONTEXT ^ 0x35806d66c91aL;
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            final String[] decoded = new String[3];
            int count = 0;
            final String packed = "";
            final int length = "".length();
            // each chunk is prefixed by its length, the first one is fixed
            char chunkLength = '\u0018';
            // Each chunk after the first is preceded by one char giving its length; offset is
            // incremented past that char at the top of every pass, and starts at -1 so the first
            // pass begins at 0.
            int offset = -1;
            while (true) {
                offset++;
                // Each chunk is read as ISO-8859-1 so every char maps back to exactly one byte
                // before decryption.
                decoded[count++] = decodeUtf8(cipher.doFinal(packed.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
                if ((offset += chunkLength) >= length) {
                    break;
                }
                chunkLength = packed.charAt(offset);
            }
            ENCRYPTED_STRINGS = decoded;
            STRING_CACHE = new String[3];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    MethodWriter2(final ConstantPool3 symbolTable) {
        this.buffer = new ByteDataWriter(256);
        this.symbolTable = symbolTable;
        // Zero in all three name indices marks them as not yet added to the constant pool.
        this.stackMapIndex = (this.exceptionsIndex = (this.attributeNameIndex = (this.methodCount = 0)));
    }
    
    public void writeOpcodeWithStrings(final byte k1, final int accessFlags, final String name, final long k2, final String descriptor, final String[] exceptions, final BinaryWritable attributes) {
        // k1 fills the top 8 bits and k2 supplies the low 56; the result is split into a high int
        // and a low 32-bit long, which writeInstruction rejoins.
        final long contextKey = ((long) k1 << 56 | k2 << 8 >>> 8) ^ MethodWriter2.CRYPTO_CONTEXT ^ 0x4ea2f97b775aL;
        final int keyHigh = (int)(contextKey >>> 32);
        final long keyLow = contextKey << 32 >>> 32;
        final int nameIdx = this.symbolTable.addUtf8(name);
        final int descIdx = this.symbolTable.addUtf8(descriptor);
        // A null exceptions array means no exceptions attribute is written for this method.
        final int[] exceptionIndexes = (exceptions == null) ? null : this.symbolTable.addClasses(exceptions);
        this.writeInstruction(accessFlags, keyHigh, keyLow, nameIdx, descIdx, exceptionIndexes, attributes);
    }
    
    public void writeInstruction(final int accessFlags, final int k1, final long k2, final int nameIdx, final int descIdx, final int[] exceptions, final BinaryWritable attributes) {
        final long key = ((long) k1 << 32 | k2 << 32 >>> 32) ^ MethodWriter2.CRYPTO_CONTEXT;
        // The exceptions key is split into 16, 16 and 32 bits to match writeExceptions, which
        // shifts them back into place.
        final long exceptionsKey = key ^ 0x573147f436cdL;
        final int keyHigh = (int)(exceptionsKey >>> 48);
        final int keyMid = (int)(exceptionsKey << 16 >>> 48);
        final int keyLow = (int)(exceptionsKey << 32 >>> 32);
        final Attribute2[] flag = AttributeRegistry.getAttributes();
        ++this.methodCount;
        this.buffer.writeShort(accessFlags);
        this.buffer.writeShort(nameIdx);
        this.buffer.writeShort(descIdx);
        // 0x400 is the abstract access flag; when the registry returns null it is reduced to 0 or
        // 1 so bit 0 tests it.
        int abstractBit = accessFlags & 0x400;
        if (flag == null) {
            abstractBit = (abstractBit != 0) ? 1 : 0;
        }
        this.isAbstract = ((abstractBit & 1) != 0);
        // attribute count: Code unless abstract, plus Exceptions when present
        int attributeCount = this.isAbstract ? 1 : 0;
        if (flag == null) {
            attributeCount = (attributeCount != 0) ? 0 : 1;
        }
        // With no registry attributes, a non-abstract method that declares exceptions gets a count
        // of 1 and then 2. The count goes out with the given attributes only when k2 is positive.
        if (k2 > 0L && flag == null) {
            if (exceptions != null) {
                ++attributeCount;
            }
            PacketBuilder.writeExtension(this.buffer, attributes, attributeCount);
        }
        if (exceptions != null) {
            this.writeExceptions((char)keyHigh, exceptions, (short)keyMid, keyLow);
        }
        if (flag == null) {
            if (!this.isAbstract) {
                if (k2 > 0L) {
                    if (this.stackMapIndex == 0) {
                        this.stackMapIndex = this.symbolTable.addUtf8(decryptString(25954, 0x1cfc4e3bdb9327dcL ^ key));
                    }
                    // Recorded only when k2 is positive; all later size patches are relative to
                    // this offset.
                    this.codeStart = this.buffer.size();
                }
                this.buffer.writeShort(this.stackMapIndex);
                // attribute length, max stack, max locals and code length are filled in later
                this.buffer.skipBytes(12);
            }
            // Stays -1 until finishCode records the real count position.
            this.catchCountPos = -1;
        }
        this.catchCount = 0;
    }
    
    private void writeExceptions(final char k1, final int[] exceptions, final short k2, final int k3) {
        // The 16-bit shifts keep only the low 16 bits of k2 in bits 32-47, so the sign extension
        // of the short has no effect.
        final long key = ((long) k1 << 48 | (long) k2 << 48 >>> 16 | (long) k3 << 32 >>> 32) ^ MethodWriter2.CRYPTO_CONTEXT;
        if (this.exceptionsIndex == 0) {
            this.exceptionsIndex = this.symbolTable.addUtf8(decryptString(28370, 0x38007c7d0cc4c709L ^ key));
        }
        this.buffer.writeShort(this.exceptionsIndex);
        // Attribute length is the count field plus two bytes per class index; three exceptions
        // give 8.
        this.buffer.writeInt(exceptions.length * 2 + 2);
        this.buffer.writeShort(exceptions.length);
        for (final int exception : exceptions) {
            this.buffer.writeShort(exception);
        }
    }
    
    public void writeByte(final int value) {
        this.buffer.write(value);
    }
    
    public void writeInt(final int value) {
        // Emits a two-byte field through the buffer's writeShort; writeMemberRef uses it for the
        // constant pool reference.
        this.buffer.writeShort(value);
    }
    
    public void writeShort(final int value) {
        // Delegates to the buffer's writeInt.
        this.buffer.writeInt(value);
    }
    
    public void writeMemberRef(final int opcode, final String owner, final String name, final String descriptor) {
        final int ownerIdx = this.symbolTable.addClass(owner);
        final int nameTypeIdx = this.symbolTable.addNameAndType(name, descriptor);
        // Class, name-and-type and member reference entries are added in dependency order; the
        // instruction is the opcode followed by the reference index.
        final int refIdx = this.symbolTable.addMemberRef(ownerIdx, nameTypeIdx);
        this.writeByte(opcode);
        this.writeInt(refIdx);
    }
    
    /**
     * Header layout from codeStart: name index at +0, attribute length at +2, max stack at +6, max
     * locals at +8, code length at +10, code from +14. With 5 code bytes the size is codeStart+19,
     * so the code length is 5.
     */
    public void finishCode(final int maxStack, final int maxLocals) {
        if (!this.isAbstract) {
            this.buffer.setShort(this.codeStart + 6, maxStack);
            this.buffer.setShort(this.codeStart + 8, maxLocals);
            this.buffer.setInt(this.codeStart + 10, this.buffer.size() - this.codeStart - 14);
            this.catchCountPos = this.buffer.size();
            this.catchCount = 0;
            // Placeholder for the handler count, which writeAttribute overwrites once every
            // writeFrameEntry call is done.
            this.buffer.writeShort(0);
        }
    }
    
    public void writeFrameEntry(final int startPc, final int endPc, final int handlerPc, final int catchType) {
        ++this.catchCount;
        this.buffer.writeShort(startPc);
        this.buffer.writeShort(endPc);
        this.buffer.writeShort(handlerPc);
        this.buffer.writeShort(catchType);
    }
    
    public void writeAttribute(final int k1, final Attribute2 extraAttr, final BinaryWritable attributes, final char k2, final short k3) {
        final long key = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ MethodWriter2.CRYPTO_CONTEXT;
        if (this.isAbstract) {
            return;
        }
        // Must come after finishCode and all writeFrameEntry calls, since it patches catchCountPos
        // with the final count.
        this.buffer.setShort(this.catchCountPos, this.catchCount);
        // Passes 1 as the extra count when extraAttr is present, matching the attribute appended
        // below.
        PacketBuilder.writeExtension(this.buffer, attributes, (extraAttr != null) ? 1 : 0);
        if (extraAttr != null) {
            if (this.attributeNameIndex == 0) {
                this.attributeNameIndex = this.symbolTable.addUtf8(decryptString(21610, 0x4f24e9949b8ebf42L ^ key));
            }
            this.buffer.writeShort(this.attributeNameIndex);
            final byte[] attrBytes = extraAttr.getInfo((byte) 0, 0L);
            this.buffer.writeInt(attrBytes.length);
            this.buffer.write(attrBytes);
        }
        // Attribute length excludes the 2-byte name index and the 4-byte length field itself,
        // hence the subtraction of 6.
        this.buffer.setInt(this.codeStart + 2, this.buffer.size() - this.codeStart - 6);
    }
    
    public int getCodeSize() {
        // Counts everything after the 14-byte header, as finishCode does for the code length, so
        // after finishCode it also includes the bytes written since.
        return this.buffer.size() - this.codeStart - 14;
    }
    
    int getMethodCount() {
        return this.methodCount;
    }
    
    int length() {
        return this.buffer.length();
    }
    
    void writeTo(final OutputStream out) throws IOException {
        this.buffer.writeTo(out);
    }

    /**
     * Decodes 1-, 2- and 3-byte UTF-8 sequences by lead byte. Leads below 192 are copied as is,
     * and a 3-byte lead with fewer than two bytes after it produces no char. Example: C3 A9 gives
     * (3<<6)|0x29 = 0xE9.
     */
    private static String decodeUtf8(final byte[] bytes) {
        int count = 0;
        final int length = bytes.length;
        final char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            final int lead = 0xff & bytes[index];
            if (lead < 192) {
                chars[count++] = (char) lead;
            } else if (lead < 224) {
                final char high = (char) ((char) (lead & 0x1f) << 6);
                index++;
                chars[count++] = (char) (high | (char) (bytes[index] & 0x3f));
            } else if (index < length - 2) {
                final char high = (char) ((char) (lead & 0xf) << 12);
                index++;
                final char middle = (char) (high | (char) (bytes[index] & 0x3f) << 6);
                index++;
                chars[count++] = (char) (middle | (char) (bytes[index] & 0x3f));
            }
        }
        return new String(chars, 0, count);
    }

    private static String decryptString(final int id, final long key) {
        try {
            // Selects one of the three slots; each decrypted string is stored in STRING_CACHE, so
            // each slot is decrypted only once.
            final int index = id ^ (int) (key & 0x7fffL) ^ 0x7273;
            if (STRING_CACHE[index] == null) {
                Object[] cached;
                try {
                    final Long threadId = Thread.currentThread().getId();
                    cached = (Object[]) CIPHER_CACHE.get(threadId);
                    if (cached == null) {
                        cached = new Object[3];
                        cached[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cached[1] = SecretKeyFactory.getInstance("DES");
                        cached[2] = new IvParameterSpec(new byte[8]);
                        CIPHER_CACHE.put(threadId, cached);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("selrovo/dc", e);
                }
                // The key is laid out big-endian exactly as in the static initializer.
                final byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (key << i * 8 >>> 56);
                }
                final DESKeySpec spec = new DESKeySpec(keyBytes);
                final SecretKey secretKey = ((SecretKeyFactory) cached[1]).generateSecret(spec);
                ((Cipher) cached[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cached[2]);
                final byte[] encrypted = ENCRYPTED_STRINGS[index].getBytes("ISO-8859-1");
                STRING_CACHE[index] = decodeUtf8(((Cipher) cached[0]).doFinal(encrypted));
            }
            return STRING_CACHE[index];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The RuntimeException return type lets callers write throw sneakyThrow(t), so the
        // compiler treats that path as ending; the method never returns normally.
        throw (T) thrown;
    }
}
