/*
 * Holds the type state of one analysis frame: a local-variable array of cursors, a fixed-capacity
 * operand stack with a top count, and per-local flags for slots left unset on some incoming path.
 * Frames are duplicated with copy or copyStack and combined with merge, mergeStack and
 * mergeLocals, which merge slot by slot through Cursor.merge and report whether any slot changed.
 * Error and display text comes from a static table that is DES-decrypted lazily under a key built
 * from xorKey, and each decoded string is cached. Several public methods take extra numeric
 * arguments that are used only to build that key. A static mode shared by all frames shapes
 * toString's output and threshold's value.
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
 * An operand stack (plus local variables) containing type cursors.
 */
public class OperandStack {

    /**
     * One slot per local variable; a null slot holds no type yet, and isUnset counts it as unset.
     */
    private Cursor[] locals;
    /**
     * Capacity is fixed at construction; only indices below top are live, and pop and reset leave
     * stale cursors above it.
     */
    private Cursor[] stack;
    // locals unset on some path into this frame: top to the verifier, though the analysis keeps the others' type
    private boolean[] unset;
    /**
     * Count of live stack entries; push does not compare it with capacity, so pushing past
     * maxStack throws ArrayIndexOutOfBoundsException.
     */
    private int top;
    private boolean modified;
    private boolean pending;

    /**
     * Shared by every frame; set to 0 at class initialization and raised by toString.
     */
    private static int mode;

    static {
        setMode(0);
    }

    /**
     * @param maxLocals
     *      Number of local variable slots.
     * @param maxStack
     *      Number of stack slots to allocate.
     */
    public OperandStack(int maxLocals, int maxStack) {
        this.locals = new Cursor[maxLocals];
        this.stack = new Cursor[maxStack];
        this.unset = new boolean[maxLocals];
    }

    public Cursor getLocal(int i) {
        return this.locals[i];
    }

    public void setLocal(int i, Cursor value) {
        this.locals[i] = value;
        // Writing a local clears its unset mark, so a slot flagged by an earlier merge counts as
        // defined again.
        this.unset[i] = false;
    }

    boolean isUnset(int i) {
        // A slot is unset when a merge flagged it or when it has never held a cursor.
        return this.unset[i] || this.locals[i] == null;
    }

    public Cursor getStackAt(int i) {
        return this.stack[i];
    }

    public void setStackAt(int i, Cursor value) {
        this.stack[i] = value;
    }

    public void reset() {
        // Only the count drops; stack contents and all locals stay as they were.
        this.top = 0;
    }

    public int topIndex() {
        // Yields -1 for an empty stack.
        return this.top - 1;
    }

    public int localCount() {
        return this.locals.length;
    }

    // the key parameters only carry the key for the encrypted message strings
    public Cursor peek(short keyHigh, short keyMid, int keyLow) {
        // keyHigh fills bits 63..48, the low 16 bits of keyMid fill bits 47..32, and keyLow fills
        // the low 32 bits without sign extension; the packed value is then xored with xorKey.
        long key = ((long) keyHigh << 48 | (long) keyMid << 48 >>> 16 | (long) keyLow << 32 >>> 32) ^ xorKey;
        // An empty stack throws instead of reading index -1.
        if (this.top < 1) {
            throw new IndexOutOfBoundsException(decryptString(30681, 0x77fd7b6bfdd59502L ^ key));
        }
        return this.stack[this.top - 1];
    }

    public Cursor pop(short keyHigh, short keyMid, int keyLow) {
        long key = ((long) keyHigh << 48 | (long) keyMid << 48 >>> 16 | (long) keyLow << 32 >>> 32) ^ xorKey;
        if (this.top < 1) {
            throw new IndexOutOfBoundsException(decryptString(30440, 0x1accc773c44b9db5L ^ key));
        }
        // Pre-decrement returns the top entry; the array slot is not cleared.
        return this.stack[--this.top];
    }

    public void push(Cursor entry) {
        this.stack[this.top++] = entry;
    }

    public OperandStack copy() {
        OperandStack copy = new OperandStack(this.locals.length, this.stack.length);
        // The arrays are copied, but the Cursor objects are shared with this frame; the modified
        // and pending flags are not copied and start false.
        System.arraycopy(this.locals, 0, copy.locals, 0, this.locals.length);
        System.arraycopy(this.stack, 0, copy.stack, 0, this.stack.length);
        System.arraycopy(this.unset, 0, copy.unset, 0, this.unset.length);
        copy.top = this.top;
        return copy;
    }

    public OperandStack copyStack() {
        // Locals are left null and unset flags false, so isUnset reports every local of the copy
        // as unset.
        OperandStack copy = new OperandStack(this.locals.length, this.stack.length);
        System.arraycopy(this.stack, 0, copy.stack, 0, this.stack.length);
        copy.top = this.top;
        return copy;
    }

    public boolean mergeStack(int keyHigh, int keyMid, short keyLow, OperandStack other) {
        // Here the layout is keyHigh in the high 32 bits, the low 16 bits of keyMid in bits
        // 31..16, and keyLow in bits 15..0.
        long key = ((long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ xorKey;
        // Frames with different stack depths cannot be merged slot by slot, so this throws.
        if (this.top != other.top) {
            throw new RuntimeException(decryptString(17899, 0x192c109151c93a3cL ^ key));
        }

        boolean result = false;

        for (int i = 0; i < this.top; i++) {
            // A null entry in this frame stays null and ignores the other frame's value at that
            // index.
            if (this.stack[i] != null) {
                Cursor current = this.stack[i];
                Cursor merged = current.merge(other.stack[i]);

                // The INVALID sentinel marks incompatible types; the message gets the slot index
                // appended.
                if (merged == Cursor.INVALID) {
                    throw new RuntimeException(decryptString(2450, 0x2735fc2ced57764dL ^ key) + i);
                }

                this.stack[i] = merged;
                // A slot counts as changed when the merged cursor differs from the old one or
                // reports itself dirty.
                if (!merged.equals(current) || merged.isDirty())
                {
                    result = true;
                }
            }
        }

        return result;
    }

    public boolean mergeLocals(long keyHigh, char keyLow, OperandStack other) {
        // Two key parts are repacked, xored with xorKey and a constant, then split into the three
        // pieces that mergeStack reassembles in its own layout.
        long key = (keyHigh << 16 | (long) keyLow << 48 >>> 48) ^ xorKey ^ 0x36068e3d621bL;
        int stackKeyHigh = (int) (key >>> 32);
        int stackKeyMid = (int) (key << 32 >>> 48);
        int stackKeyLow = (int) (key << 48 >>> 48);
        boolean result = false;

        for (int i = 0; i < this.locals.length; i++) {
            // A local becomes unset when either frame flagged it or exactly one frame has a cursor
            // there; for example, a cursor here with null in other gives true, while null on both
            // sides keeps the flags.
            boolean unset = this.unset[i] || other.unset[i] || (this.locals[i] == null) != (other.locals[i] == null);
            // Because the new flag includes the old one, it can only go from false to true, and
            // only that flip counts as a change.
            result |= unset != this.unset[i];
            this.unset[i] = unset;
            if (this.locals[i] != null) {
                Cursor current = this.locals[i];
                Cursor merged = current.merge(other.locals[i]);
                this.locals[i] = merged;
                if (!merged.equals(current) || merged.isDirty())
                {
                    result = true;
                }
            } else if (other.locals[i] != null) {
                // This frame had no type here, so it adopts the other's cursor and reports a
                // change.
                this.locals[i] = other.locals[i];
                result = true;
            }
        }

        // The non-short-circuit OR makes mergeStack run even when the locals already changed.
        return result | this.mergeStack(stackKeyHigh, stackKeyMid, (short) stackKeyLow, other);
    }

    @Override
    public String toString() {
        long key = xorKey ^ 0x24e5761b62d3L;
        // The mode is read once, so the increment at the end affects only later calls.
        int mode = getMode();
        StringBuffer buffer = new StringBuffer();
        Cursor entry;
        buffer.append(decryptString(31342, 0x15f49bdd25ffe528L ^ key));
        // a non-zero mode stops after the first printed entry
        output: {
            for (int i = 0; i < this.locals.length; i++) {
                if (mode != 0) {
                    // With a non-zero mode the first local is appended as is, so a null slot
                    // prints through StringBuffer's null handling rather than the placeholder
                    // string.
                    buffer.append(this.locals[i]);
                    break output;
                }
                buffer.append(((entry = this.locals[i]) == null ? decryptString(754, 0x6e26721cb3df1db5L ^ key) : entry.toString()));
                if (i < this.locals.length - 1) {
                    buffer.append(decryptString(13575, 0x489f9d9727eaa47L ^ key));
                }
            }
            buffer.append(decryptString(29166, 0x4cd6d81034966eacL ^ key));
            for (int i = 0; i < this.top; i++) {
                // Entries are appended before the mode check, so in a non-zero mode exactly one
                // stack entry is printed and the closing bracket is skipped.
                buffer.append((entry = this.stack[i]));
                if (mode != 0) {
                    break output;
                }
                if (i < this.top - 1) {
                    buffer.append(decryptString(9262, 0x159b6adaf788bb6bL ^ key));
                }
            }
            buffer.append("]");
        }
        String result = buffer.toString();
        // Unless RuntimeFlags is enabled, each call raises the shared mode, so later calls in any
        // frame print truncated text and threshold returns 0.
        if (!RuntimeFlags.isEnabled()) {
            setMode(mode + 1);
        }
        return result;
    }

    boolean getModified() {
        return this.modified;
    }

    void setModified(boolean modified) {
        this.modified = modified;
    }

    boolean getPending() {
        return this.pending;
    }

    void setPending(boolean pending) {
        this.pending = pending;
    }

    public static void setMode(int value) {
        OperandStack.mode = value;
    }

    public static int threshold() {
        // 60 while mode is 0, otherwise 0.
        return getMode() == 0 ? 60 : 0;
    }

    public static int getMode() {
        return mode;
    }

    /**
     * Static initializers run in text order: setMode runs first, then xorKey is computed, then the
     * table block below, which depends on xorKey.
     */
    private static final long xorKey = CachedBitKey.create(
            -3918571718398195729L,
            5108248227102333574L, null).getKey(110521940204371L);
    static {
        try {
            long key = xorKey ^ 0x3e99baf7ece8L;
            javax.crypto.Cipher cipher = javax.crypto.Cipher
                    .getInstance("DES/CBC/PKCS5Padding");
            javax.crypto.SecretKeyFactory secretKeyFactory = javax.crypto.SecretKeyFactory
                    .getInstance("DES");
            byte[] keyBytes = new byte[8];
            // The key's eight bytes are taken big-endian, highest byte first.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (key << 8 * i >>> 56);
            java.security.Key desKey = secretKeyFactory
                    .generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes));
            // CBC with an all-zero IV.
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, desKey,
                    new javax.crypto.spec.IvParameterSpec(new byte[8]));
            String source = "";
            String[] table = new String[9];
            int count = 0;
            int length = source.length();
            // The first chunk's length is held here; each later length is the char just after the
            // previous chunk.
            char chunkLength = 'h';
            int pos = -1;
            boolean lastSource = false;
            // each chunk is preceded by its length; the table continues in a second source
            for (;;) {
                pos++;
                // Each chunk's chars are turned into bytes one per char through ISO-8859-1,
                // decrypted, decoded and interned.
                table[count++] = decodeModifiedUtf8(
                        cipher.doFinal(source.substring(pos, pos + chunkLength).getBytes(
                                "ISO-8859-1"))).intern();
                // The position moves past the chunk; if text remains, the char there is the next
                // length, and the increment at the top of the loop steps over it.
                if ((pos += chunkLength) < length) {
                    chunkLength = source.charAt(pos);
                    continue;
                }
                if (lastSource)
                    break;
                // After the first source ends, the loop switches once to a second source with its
                // own first length, then stops when that one is used up.
                lastSource = true;
                source = "";
                length = source.length();
                chunkLength = ' ';
                pos = -1;
            }
            encryptedStrings = table;
        } catch (Throwable e) {
            // A failure here propagates unwrapped from this block, so class initialization fails.
            throw sneakyThrow(e);
        }
        // The cache is filled lazily by decryptString.
        decryptedStrings = new String[9];
    }

    /**
     * Build a string from modified UTF-8 bytes
     */
    final private static String decodeModifiedUtf8(final byte[] bytearr) {
        int c, char2, char3;
        int count = 0;
        int out = 0;

        // The output can never be longer than the input, since each byte yields at most one char.
        final char[] chararr = new char[bytearr.length];

        while (count < bytearr.length) {
            c = (0xff & bytearr[count++]);

            // Single byte
            if (c < 0xC0) {
                // Bytes below 0xC0, including stray continuation bytes, become chars directly,
                // with no validation.
                chararr[out++] = (char)c;
                continue;
            }

            // Two byte encoding
            if (c < 0xE0) {
                // The second byte is read without a bounds check, so a truncated pair throws
                // ArrayIndexOutOfBoundsException.
                char2 = (char)(0x3f & bytearr[count++]);
                chararr[out++] = (char)(((0x1f & c) << 6) | char2);
                continue;
            }

            // Three byte encoding
            if (count < bytearr.length - 1) {
                char2 = (char)(0x3f & bytearr[count++]);
                char3 = (char)(0x3f & bytearr[count++]);
                chararr[out++] = (char)(((0x0f & c) << 12) | (char2 << 6)  | char3);
            }
        }

        return new String(chararr, 0, out);
    }

    private static String decryptString(int index, long xorKey) {
        try {
            // The slot is the index xored with the key's low 15 bits and a constant, so a wrong
            // key selects a wrong slot or throws.
            final int i = ((index ^ (int) (xorKey & 0x7FFFL)) ^ 0x4382);
            // A cached string is returned without touching any cipher.
            if (decryptedStrings[i] != null) {
                return decryptedStrings[i];
            }
            final Cipher decrypter;
            final Object secretKeyFactory;
            final Object iv;
            try {

                // The cipher objects are kept per thread id, so one Cipher instance is not
                // re-initialized by two threads at once.
                final Long threadId = Thread.currentThread().getId();

                // per-thread cache of cipher, key factory and IV
                Object[] localRefs = (Object[]) threadCiphers.get(threadId);
                if (localRefs == null) {
                    // create and wrap
                    final Cipher cipher = Cipher
                            .getInstance("DES/CBC/PKCS5Padding");

                    final SecretKeyFactory factory = SecretKeyFactory
                            .getInstance("DES");
                    final IvParameterSpec keySpec = new IvParameterSpec(
                            new byte[8]);

                    localRefs = new Object[] {cipher, factory, keySpec};
                    threadCiphers.put(threadId, localRefs);
                }

                decrypter = (Cipher)localRefs[0];
                secretKeyFactory = localRefs[1];
                iv = localRefs[2];

            } catch (final Exception e) {
                throw new RuntimeException("selrovo/bL", e);
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (xorKey >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (xorKey << 8 * j >>> 56);
            }
            final DESKeySpec keySpec = new DESKeySpec(keyBytes);
            final SecretKey key = ((SecretKeyFactory) secretKeyFactory)
                    .generateSecret(keySpec);
            ((Cipher) decrypter).init(Cipher.DECRYPT_MODE, key,
                    (IvParameterSpec) iv);
            final byte[] input = encryptedStrings[i].getBytes("ISO-8859-1");
            // Two threads may decode the same slot at the same time; each stores an equal string.
            return decryptedStrings[i] = decodeModifiedUtf8(decrypter.doFinal(input));
        } catch (final Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure removes the cast at run time; the declared return type lets callers write throw
        // sneakyThrow(e) so the compiler sees the path end.
        throw (T) thrown;
    }

    private static final String[] encryptedStrings;

    private static final String[] decryptedStrings;

    /**
     * Maps thread id to {cipher, key factory, IV}; it is initialized after the static table block,
     * so decryptString cannot run during that block.
     */
    private static final Map threadCiphers = new HashMap(13);

    // merges other's stack and locals into this frame; true when something changed. The arguments only carry keys.
    public boolean merge(long k1, char k2, OperandStack other) {
        // The first key part gives bits 63..32 and bits 31..16, and k2 the low 16 bits; the stack
        // is merged here and again inside mergeLocals.
        boolean changed = mergeStack((int) (k1 >>> 32), (int) (k1 << 32 >>> 48), (short) k2, other);
        return mergeLocals(k1, k2, other) | changed;
    }
}
