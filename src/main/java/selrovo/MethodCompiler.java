/*
 * Writes the code for one exception-table entry by appending a generated stub at the end of the
 * method and recording its position. emitCallSite resolves the entry's target type, stores the
 * emitted target in a new local, emits a call built from src, reloads the local and jumps back
 * with a goto to the entry's original offset. The bytes go in through storeCode, their handlers
 * through registerFixups, and the entry is then set to the stub's offset. Several overrides only
 * pack their key arguments into a long and unpack them for the superclass. Strings come from a
 * DES-encrypted table built in the static initializer and decrypted per index by decryptString3.
 */
package selrovo;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Writer for method code.
 */

public class MethodCompiler extends AbstractMethodWriter {

    /**
     * Set once by the static initializer through decryptString3 and used as the name of the result
     * local in emitCallSite.
     */
    private static String className;

    /**
     * Table holding the entry this writer handles; index selects that entry, whose offset the
     * constructor gives the superclass as the code start.
     */
    private ExceptionTable table;

    private int index;

    protected MethodCompiler(ExceptionTable table, int index,
            CodeWriter2 w, TypeInfo type,
            MemberInfo method) {
        super(table.getOffset(index), w, type, method);
        this.table = table;
        this.index = index;
    }

    @Override
    public MethodRef3 findMethod(int keyHigh, byte keyMid, int keyLow) {
        // keyHigh fills bits 32 to 63, keyMid's byte bits 24 to 31 and keyLow's low 24 bits the
        // rest; the unpack reverses this, so only the low 24 bits of keyLow reach the superclass.
        long packed = (((long)keyHigh << 32) | ((long)keyMid << 56 >>> 32) | ((long)keyLow << 40>>> 40))^ 0L;
        return super.findMethod((int)(packed >>> 32), (byte)(int)(packed << 32 >>> 56), (int)(packed << 40 >>> 40));
    }

    @Override
    public int resolveIndex(short keyHigh, int keyMid, short keyLow) {
        // keyHigh takes the top 16 bits, keyMid the middle 32 and keyLow the low 16, and each part
        // comes back unchanged after the casts.
        long packed = (((long)keyHigh << 48) | ((long)keyMid << 32 >>> 16) | ((long)keyLow << 48 >>> 48))^ 0L;
        return super.resolveIndex((short)(int)(packed >>> 48), (int)(packed << 16 >>> 32), (short)(int)(packed << 48 >>> 48));
    }

    @Override
    public String lookupName(int keyHigh, long keyLow) {
        // The ^ 0L binds tighter than |, so it only touches the masked low word; keyHigh passes
        // through and only the low 32 bits of keyLow survive.
        long packed = ((long)keyHigh << 32) | (keyLow << 32 >>> 32)^ 0L;
        return super.lookupName((int) (packed >>> 32), packed << 32 >>> 32);
    }

    @Override
    public TypeInfo[] getExceptionTypes(short keyHigh, long keyLow) {
        // Keeps keyHigh and the low 48 bits of keyLow; any higher bits of keyLow are dropped
        // before the superclass call.
        long packed =((long)keyHigh << 48) | (keyLow << 16 >>> 16)^ 0L;
        return super.getExceptionTypes((short) (packed >>> 48), packed << 16 >>> 16);
    }

    /**
     * Gets the resolved type for this entry.
     * 
     * @return the resolved type, or null if there is none.
     * @throws LoaderException if the type cannot be resolved.
     */
    public TypeInfo resolveTarget() throws LoaderException {
        // An entry of 0 means no type is attached; otherwise it indexes a class name in the
        // context data, which the scope's context resolves to a TypeInfo.
        int entry = table.getEntry(index);
        if (entry == 0)
            return null;
        String name = getContextData().getClassName(entry);
        return scope.getContext().findType(name);
    }

    /**
     * Determines if the type for this entry has been resolved.
     * 
     * @return true if the type has been resolved.
     */
    public boolean isResolved() {
        // With a non-null decode key the entry collapses to 1 for zero and 0 otherwise before the
        // low-bit test; entry 3 tests true when the key is null but becomes 0 and tests false
        // otherwise.
        String decodeKey = AbstractMethodWriter.getDecodeKey();
        int entry = table.getEntry(index);
        if (decodeKey != null)
            entry = (entry == 0 ? 1 : 0);
        return (entry & 0x01) != 0;
    }

    @Override
    public void emitMethodRef(char keyHigh, String text, int keyMid, char keyLow)
            throws ProcessingException {
        // Always throws; the message is looked up through decryptString3 with the three keys
        // packed into a long and mixed with a constant.
        String message = decryptString3(26010, ((long)keyHigh << 48 | (long)keyMid << 32 >>> 16 |
                (long)keyLow << 48 >>> 48)^ 0x1e7fdacca93c11ffL);
        throw new RuntimeException(message);
    }

    /**
     * Class-wide value mixed into emitCallSite's packed keys and into the static initializer's
     * seed.
     */
    private static final long key = CachedBitKey.create(1824273130742776135L, 4989843216177677298L, null).mix(265872868559847L);

    public void emitCallSite(int keyHigh, int keyMid, byte keyLow, String src)
            throws ProcessingException {
        // unpack the keys passed on to the calls below
        long packed = ((long)keyHigh << 32 |(long)keyMid << 40 >>> 32 |
                (long)keyLow << 56 >>> 56)^ key;
        // Each derived key is packed XOR a fixed constant, sliced into the parts of one later
        // call: callKey for emitCall, loadKey and visitKey for the two ProcessingException forms,
        // builderKey for the BytecodeBuilder constructor and targetKey for emitTarget.
        long callKey = packed ^ 0x312beec91b77L;
        int callHigh = (int) (callKey >>> 48), callMid = (int) (callKey << 16 >>> 32), callLow = (int) (callKey << 48 >>> 48);
        long loadKey = packed ^ 0x2eb17fba6119L;
        int loadHigh = (int) (loadKey >>> 48), loadMid = (int) (loadKey << 16 >>> 48), loadLow = (int) (loadKey << 32 >>> 32);
        long visitKey = packed ^ 0x32fec403a2f7L;
        int visitHigh = (int) (visitKey >>> 48), visitMid = (int) (visitKey << 16 >>> 32), visitLow = (int) (visitKey << 48 >>> 48);
        long builderKey = packed ^ 0x5f770920c27cL;
        int builderHigh = (int) (builderKey >>> 48), builderMid = (int) (builderKey << 16 >>> 32), builderLow = (int) (builderKey << 48 >>> 48);
        long targetKey = packed ^ 0xe0f17397760L;
        int targetHigh = (int) (targetKey >>> 32), targetMid = (int) (targetKey << 32 >>> 48), targetLow = (int) (targetKey << 48 >>> 48);
        // Set before the try, so it stays set even when generation fails below.
        dirty = true;
        getContextData();
        CodeAttribute2 code = output.getCodeAttribute();
        BytecodeBuilder builder = new BytecodeBuilder((short)builderHigh, builderMid, scope, (char)builderLow);
        CodeWriter writer = builder.getWriter();
        writer.setDepth(1);
        writer.setMaxLocals(code.getMaxLocals());
        // nops up to a whole word of the method, where the code goes: a switch in it keeps its padding
        while ((output.size() + writer.position() & 3) != 0) writer.emitOpcode(0);
        try {
            TypeInfo type = resolveTarget();
            int resultSlot = builder.newLocal(type, className);
            builder.emitTarget(type, targetHigh, (char)targetMid, (char)targetLow, false);
            // The target value is held in resultSlot across the call and reloaded afterwards, so
            // it is left on the stack at the jump back.
            writer.storeLocal(resultSlot);
            builder.emitCall((char)callHigh, callMid, src, callLow);
            writer.loadLocal(resultSlot);
            int start = table.getOffset(index);
            // nops before the goto: the code fills whole words, so storeCode's gap leaves no padding after the goto
            while ((writer.position() + 3 & 3) != 0) writer.emitOpcode(0);
            // goto
            writer.emitOpcode(167);
            // The goto offset is relative to its opcode, which sits at output.size() + position -
            // 1 once the stub is appended; with start 10, output.size() 100 and position 21 this
            // gives -110, landing from 120 back on 10.
            writer.emitOffset(start - output.size() - writer.position() + 1);
            maxStack = writer.getMaxStack();
            this.maxLocals = writer.getLabel();
            // The stub goes at the end of the method, and its offset becomes the entry value only
            // after its handlers are registered.
            int slot = storeCode(writer.toBytes());
            registerFixups(writer.getFixups(), slot);
            table.setEntry(index, slot);
        } catch (LoaderException loadError) {
            // Each failure kind is wrapped in ProcessingException together with the parts of its
            // own derived key.
            throw new ProcessingException(loadError, (char)loadHigh, (short)loadMid, loadLow);
        } catch (VisitException visitError) {
            throw new ProcessingException((short)visitHigh, visitMid, (char)visitLow, visitError);
        }
    }

    /** Adds the handlers of the code stored at index after the method's own, so that the entry at this.index stays the handler's. */
    private void registerFixups(ExceptionTable fixups, int index) {
        ExceptionTable own = output.getCodeAttribute().getExceptionTable();
        // Inserting at own.size() appends, so no existing entry shifts; index is the stub's offset
        // handed to addAll with the fixups.
        own.addAll(own.size(), fixups, index);
    }

    /** Appends code (a whole number of words, so the gap adds no padding) at the end of the method; returns its index. */
    private int storeCode(byte[] code) throws ProcessingException {
        int pos = output.size();
        try {
            // The gap is opened at the current end and then filled, so pos is where the first code
            // byte lands.
            output.insertGap(pos, code.length, 0, false, 0, (short) 0);
        } catch (AttributeRegistry e) {
            throw new ProcessingException(e.getMessage(), e);
        }
        output.insertCode(code, pos);
        return pos;
    }

    private static Exception passThrough(Exception a) {
        return a;
    }

    /**
     * Decodes modified UTF-8: bytes below 192 map directly, 192 to 223 start a two-byte sequence,
     * and 224 and above start a three-byte one when at least two bytes follow, otherwise they are
     * dropped; for example 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
     */
    private static String decodeModifiedUtf84(byte[] bytes) {
        int count = 0;
        // Each char consumes at least one byte, so bytes.length slots always suffice and count
        // marks the used length.
        char[] chars = new char[bytes.length];
        int length = bytes.length;
        for (int i = 0; i < length; ++i) {
            int value;
            if((value = bytes[i] & 255) < 192) {
                chars[count++] = (char)value;
            } else if(value < 224) {
                char ch = (char)((char)(value & 31) << 6);
                ++i;
                ch = (char)(ch | (char)(bytes[i] & 63));
                chars[count++] = ch;
            } else if(i < length - 2) {
                char ch = (char)((char)(value & 15) << 12);
                ++i;
                ch = (char)(ch | (char)(bytes[i] & 63) << 6);
                ++i;
                ch = (char)(ch | (char)(bytes[i] & 63));
                chars[count++] = ch;
            }
        }

        return new String(chars, 0, count);
    }

    private static String decryptString3(int id, long seed) {
        try {
            // The index is id XOR the low 15 bits of seed XOR 11821; it must fall in the two slots
            // of cipherTexts2 and plainCache, and anything else fails into the catch below.
            id = (int)((long)id ^
                    seed & '\u7fff') ^
                    11821;
            if(plainCache[id] == null) {
                Object[] ciphers;
                try {
                    Long threadId;
                    // Keeps one cipher, key factory and zero IV per thread id, so threads do not
                    // share a Cipher's state.
                    if((ciphers = (Object[])cipherCache2.get(threadId = Long.valueOf(Thread.currentThread().getId()))) == null) {
                        ciphers = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                        cipherCache2.put(threadId, ciphers);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("selrovo/cO", e);
                }

                byte[] keyBytes = new byte[8];
                // The DES key is the eight bytes of seed, most significant first.
                keyBytes[0] = (byte)((int)(seed >>> 56));
                for(int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte)((int)(seed << i * 8 >>> 56));
                }

                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secret = ((SecretKeyFactory)ciphers[1]).generateSecret(spec);
                ((Cipher)ciphers[0]).init(2, secret, (IvParameterSpec)ciphers[2]);
                // ISO-8859-1 maps each char to exactly one byte, restoring the stored ciphertext
                // bytes.
                byte[] encrypted = cipherTexts2[id].getBytes("ISO-8859-1");
                // Each entry is decrypted once per index, then served from plainCache.
                plainCache[id] = decodeModifiedUtf84(((Cipher)ciphers[0]).doFinal(encrypted));
            }

            return plainCache[id];
        } catch (Throwable t) {
            // Any failure, checked or not, leaves through sneakyThrow unwrapped.
            throw sneakyThrow(t);
        }
    }

    private static final String[] cipherTexts2;
    private static final String[] plainCache;
    static {
        try {
            // The seed is derived from key, which is initialized first because its declaration
            // precedes this block.
            long seed = key ^ 0x226bf8052218L;
            cipherCache2 = new HashMap(13);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(seed >>> 56));
            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(seed << i * 8 >>> 56));
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // The packed text holds consecutive pieces: the first is chunk chars long ('(' is 40),
            // and the char after each piece gives the length of the next.
            String[] texts = new String[2];
            int count = 0;
            String packed = "";
            int packedLength = "".length();
            char chunk = '(';
            int pos = -1;

            while(true) {
                ++pos;
                // Each piece is decrypted here and interned, yet the results are themselves
                // ciphertexts that decryptString3 decrypts again under a per-call key.
                String text = decodeModifiedUtf84(cipher.doFinal(packed.substring(pos, pos + chunk).getBytes("ISO-8859-1"))).intern();
                texts[count++] = text;
                if((pos += chunk) >= packedLength) {
                    break;
                }

                chunk = packed.charAt(pos);
            }

            cipherTexts2 = texts;
            plainCache = new String[2];
            // className is set last, after cipherTexts2 and plainCache exist, because
            // decryptString3 reads both.
            className = decryptString3(32593, 0x47e7a860a55e0b87L ^ seed);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    private static final Map cipherCache2;

    /**
     * Same unchecked rethrow as elsewhere: the erased cast lets checked exceptions escape static
     * code.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
