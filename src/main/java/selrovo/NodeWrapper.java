/*
 * Wraps a Reference in a node that forwards visiting, storing, child lookup, reduction, stack
 * adjustment and dumping to it, and renders as the component type name of the wrapped array
 * descriptor. Each forwarding method takes its key split over several small arguments, packs them
 * into one long, and splits that long again, sometimes after XOR with a constant, into the
 * argument layout the callee expects. The static initializer decrypts a table of message strings
 * with DES. lookupString decrypts an entry on first use through a per-thread cipher cache and
 * keeps the result for later calls.
 */
package selrovo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Wraps a {@link Reference}; its rendered name is the component type of the wrapped array
 * descriptor, and its dump is the wrapped dump prefixed with {@code "*"}.
 */
public class NodeWrapper extends Reference {
    /**
     * Assigned only by the constructor; each forwarding method delegates to it.
     */
    private Reference wrapped;
    /**
     * Class-wide value that seeds the static decryption and is XORed into the keys of wrap,
     * descriptorToName and convertDescriptor.
     */
    private static final long key = CachedBitKey.create(-2933668539921171003L, -4411120160767693899L, null).derive(15501733188523L);
    private static final String[] encryptedStrings;
    /**
     * Same length as encryptedStrings; a null entry means lookupString has not yet decrypted that
     * index.
     */
    private static final String[] decryptedStrings;
    /**
     * Maps a thread id to an Object[3] holding a cipher, a key factory and an IV, so threads do
     * not share one Cipher.
     */
    private static final Map cipherCache = new HashMap<>(13);

    static {
        try {
            long seed = key ^ 0x41170b09add5L;
            // Build DES cipher
            Cipher desCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 and then unsigned right by 56 takes the i-th most
                // significant byte, so 0x0102030405060708 gives bytes 01 through 08.
                keyBytes[i] = (byte) (seed << (i * 8) >>> 56);
            }

            desCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // Each chunk is preceded by its length character
            String[] table = new String[3];
            int count = 0;
            String packed = "";
            int length = ""
                    .length();
            // The first chunk has no length character of its own; its length is the char value of
            // '(', which is 40.
            char chunkLength = '(';
            // Starting at -1 lets the increment at the top of the loop step past each length
            // character, and lands on 0 for the first chunk.
            int offset = -1;
            while (true) {
                offset++;
                String decoded = decodeModifiedUtf8(desCipher.doFinal(packed.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
                table[count++] = decoded;
                if ((offset += chunkLength) >= length) {
                    break;
                }
                chunkLength = packed.charAt(offset);
            }
            encryptedStrings = table;
            decryptedStrings = new String[3];
        } catch (Throwable t) {
            // rethrow lets checked exceptions leave the initializer unwrapped; the JVM then
            // reports them as an ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    /**
     * Private, so instances come only from wrap.
     */
    private NodeWrapper(Reference wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * Unwraps a {@link WrappedExpr}, wraps a {@link Reference}, or turns a non-nullable
     * {@link Literal} into a literal of its component type name.
     */
    public static Expr wrap(int k1, short k2, char k3, Expr expr)
            throws AttributeRegistry {
        // k1 fills bits 63..32, k2 bits 31..16 and k3 bits 15..0; for k1=1, k2=2, k3=3 this gives
        // 0x0000000100020003 before the XOR with key.
        long contextKey = (((long) k1 << 32) | ((long) k2 << 48) >>> 32 | ((long) k3 << 48) >>> 48) ^ key;
        long nameKey = contextKey ^ 0x10e622924a06L;
        int nameKeyHigh = (int) (nameKey >>> 48);
        long nameKeyLow = nameKey << 16 >>> 16;
        long renderKey = contextKey ^ 0x1212ad66a98cL;
        int renderKey1 = (int) (renderKey >>> 48);
        int renderKey2 = (int) (renderKey << 16 >>> 48);
        int renderKey3 = (int) (renderKey << 32 >>> 32);
        // A null result selects the branches that unwrap a WrappedExpr or wrap a Reference.
        int[] flags = Expr.flowFlags();

        boolean matches = expr instanceof WrappedExpr;
        if (flags == null) {
            if (matches) {
                return ((WrappedExpr) expr).getWrapped();
            }
            matches = expr instanceof Reference;
        }

        if (k2 >= 0 && flags == null) {
            if (matches) {
                return new NodeWrapper((Reference) expr);
            }
            matches = expr instanceof Literal;
        }

        // Trace with flags null and k2 >= 0: if k3 > 0, a non-nullable Literal converts and any
        // other expression throws. If k3 == 0, a Literal throws and anything else converts. With
        // flags non-null, any expression that is not a WrappedExpr converts.
        boolean skipNullableCheck = flags != null || (k2 >= 0 && k3 <= '\0');
        boolean convert = skipNullableCheck ? !matches : matches && !expr.isNullable();
        if (convert) {
            return new Literal(
                    descriptorToName(
                            (char) nameKeyHigh,
                            nameKeyLow,
                            expr.render((char) renderKey1, (char) renderKey2, renderKey3)));
        }

        // Reached when no branch above returned; the message is a decrypted string followed by the
        // expression.
        throw new AttributeRegistry(lookupString(29431, 0x59f0d3d2672ac805L ^ contextKey) + expr);
    }

    @Override
    public void visit(short keyPart1, short keyPart2, int keyPart3, Expr expr) {
        // keyPart1 fills bits 63..48, keyPart2 bits 47..32 and keyPart3 bits 31..0. The unpacking
        // below recovers the same three values for the wrapped visit.
        long packedKey = (long) keyPart1 << 48 | (long) keyPart2 << 48 >>> 16 | (long) keyPart3 << 32 >>> 32;
        long wrapKey = packedKey ^ 0x553be87f4347L;
        try {
            // Nullable expressions are skipped without visiting.
            if (!expr.isNullable()) {
                wrapped.visit(
                        (short) (packedKey >>> 48),
                        (short) (packedKey << 16 >>> 48),
                        (int) (packedKey << 32 >>> 32),
                        WrappedExpr.wrap(
                                (short) (wrapKey >>> 48),
                                (char) (wrapKey << 16 >>> 48),
                                expr,
                                (int) (wrapKey << 32 >>> 32)));
            }
        } catch (AttributeRegistry e) {
            // visit declares no checked exceptions, so AttributeRegistry is rethrown as a
            // RuntimeException.
            throw new RuntimeException(lookupString(10006, 0x788f7165fa2e5fd0L ^ packedKey) + e);
        }
    }

    @Override
    public String render(char keyPart1, char keyPart2, int keyPart3) {
        // The wrapped node renders with the caller's own key parts. Only the name conversion gets
        // the XORed key.
        long dispatchKey = (long) keyPart1 << 48 | (long) keyPart2 << 48 >>> 16 | (long) keyPart3 << 32 >>> 32;
        long nameKey = dispatchKey ^ 0x2f48ff4e38aL;
        return descriptorToName(
                (char) (nameKey >>> 48),
                nameKey << 16 >>> 16,
                wrapped.render(
                        (char) (dispatchKey >>> 48),
                        (char) (dispatchKey << 16 >>> 48),
                        (int) (dispatchKey << 32 >>> 32)));
    }

    public Reference getWrapped() {
        return wrapped;
    }

    @Override
    public Successor typeOf() {
        return null;
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    /**
     * Returns the component type of an array descriptor: the dotted class name for {@code [L...;},
     * the descriptor without one leading {@code [} for nested arrays, and a decrypted fallback
     * otherwise.
     */
    private static String descriptorToName(char keyHigh, long keyLow, String descriptor) {
        // Used only as the key for the fallback message.
        long packed = ((long) keyHigh << 48 | keyLow << 16 >>> 16) ^ key;

        // Checking the length first keeps charAt(1) in range. "[Ljava/lang/String;" gives
        // "java.lang.String", "[[I" gives "[I", and "[I" or "I" fall through to the decrypted
        // fallback.
        if (descriptor.length() > 1 && descriptor.charAt(0) == '[') {
            char tag = descriptor.charAt(1);
            if (tag == 'L') {
                return descriptor.substring(2, descriptor.length() - 1).replace('/', '.');
            }
            if (tag == '[') {
                return descriptor.substring(1);
            }
        }
        return lookupString(25263, 0x185d5443a74ce695L ^ packed);
    }

    @Override
    public void store(String name, short keyPart1, char keyPart2, int keyPart3, ClassHolder holder) throws AttributeRegistry {
        // The name is converted with the high and low 32 bits of nameKey, while the wrapped store
        // receives the caller's key parts unchanged.
        long packed = (long) keyPart1 << 48 | (long) keyPart2 << 48 >>> 16 | (long) keyPart3 << 32 >>> 32;
        long nameKey = packed ^ 0x601eca55025eL;
        wrapped.store(
                WrappedExpr.convertName(name, (int) (nameKey >>> 32), nameKey << 32 >>> 32),
                (short) (packed >>> 48),
                (char) (packed << 16 >>> 48),
                (int) (packed << 32 >>> 32),
                holder);
    }

    @Override
    protected SccNode child(int level) {
        // This wrapper counts as one level, so the request goes one level lower on the wrapped
        // reference.
        return wrapped.child(level - 1);
    }

    @Override
    public Expr reduce(int level, short keyPart1, short keyPart2, int keyPart3) throws LoaderException {
        long packed = (long) keyPart1 << 48 | (long) keyPart2 << 48 >>> 16 | (long) keyPart3 << 32 >>> 32;
        return wrapped.reduce(
                level - 1,
                (short) (packed >>> 48),
                (short) (packed << 16 >>> 48),
                (int) (packed << 32 >>> 32));
    }

    @Override
    public int adjust(ArrayList stack, int counter, ClassHolder holder) throws LoaderException {
        // Forwarded unchanged; the wrapper adds nothing to the stack.
        return wrapped.adjust(stack, counter, holder);
    }

    @Override
    String dump(char keyPart1, int keyPart2, HashSet visited, short keyPart3) {
        // The layout here is keyPart1 in bits 63..48, keyPart2 in bits 47..16 and keyPart3 in bits
        // 15..0. Each wrapper in a chain adds one "*", so two nested wrappers dump as "**"
        // followed by the innermost dump.
        long packed = (long) keyPart1 << 48 | (long) keyPart2 << 32 >>> 16 | (long) keyPart3 << 48 >>> 48;
        return "*"
                + wrapped.dump(
                        (char) (packed >>> 48),
                        (int) (packed << 16 >>> 32),
                        visited,
                        (short) (packed << 48 >>> 48));
    }

    static String convertDescriptor(int keyPart1, String value, byte keyPart2, int keyPart3) {
        // keyPart1 fills bits 63..32, the byte bits 31..24 and only the low 24 bits of keyPart3
        // remain. descriptorToName XORs with key again, which cancels the key applied here.
        long dispatchKey = ((long) keyPart1 << 32
                | (long) keyPart2 << 56 >>> 32
                | (long) keyPart3 << 40 >>> 40) ^ key ^ 0x7152986f2755L;

        return descriptorToName(
                (char) (dispatchKey >>> 48),
                dispatchKey << 16 >>> 16,
                value);
    }

    private static Exception passThrough(Exception x) {
        return x;
    }

    private static String decodeModifiedUtf8(byte[] bytes) {
        int count = 0;
        int length = bytes.length;
        char[] out = new char[length];
        for (int i = 0; i < length; i++) {
            // Bytes below 192, including stray continuation bytes, map directly to one char.
            int value = 0xff & bytes[i];
            if (value < 192) {
                out[count++] = (char) value;
            } else if (value < 224) {
                // Two-byte sequence with 5 plus 6 payload bits: 0xC3 0xA9 gives (3 << 6) | 0x29 =
                // 0xE9.
                char high = (char) ((char) (value & 0x1f) << 6);
                i++;
                out[count++] = (char) (high | (char) (bytes[i] & 0x3f));
            } else if (i < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                i++;
                char middle = (char) (high | (char) (bytes[i] & 0x3f) << 6);
                i++;
                out[count++] = (char) (middle | (char) (bytes[i] & 0x3f));
            }
        }
        return new String(out, 0, count);
    }

    private static String lookupString(int id, long stringKey) {
        try {
            // The index comes from id XOR the low 15 bits of stringKey XOR a constant, so id and
            // key must be paired to reach the intended entry.
            int index = id ^ (int) (stringKey & 0x7fffL) ^ 0x36a;
            if (decryptedStrings[index] == null) {
                Object[] ciphers;
                try {
                    // cipher objects are cached per thread
                    Long threadId = Thread.currentThread().getId();
                    ciphers = (Object[]) cipherCache.get(threadId);
                    if (ciphers == null) {
                        ciphers = new Object[3];
                        ciphers[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        ciphers[1] = SecretKeyFactory.getInstance("DES");
                        ciphers[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(threadId, ciphers);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("selrovo/fj", e);
                }

                // build 8-byte key from the long
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (stringKey >>> 56);
                for (int i = 1; i < 8; ++i) {
                    // Same byte order as the static initializer: the most significant byte of
                    // stringKey comes first.
                    keyBytes[i] = (byte) (stringKey << i * 8 >>> 56);
                }

                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) ciphers[1]).generateSecret(spec);
                ((Cipher) ciphers[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) ciphers[2]);
                byte[] data = encryptedStrings[index].getBytes("ISO-8859-1");
                decryptedStrings[index] = decodeModifiedUtf8(((Cipher) ciphers[0]).doFinal(data));
            }
            return decryptedStrings[index];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The unchecked cast to T lets any Throwable escape without a throws clause. The
     * RuntimeException return type lets callers write "throw rethrow(t)" so the compiler treats
     * the path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
