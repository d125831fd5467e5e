/*
 * Defines the base type for expression nodes: abstract operations that subclasses implement, plus
 * static helpers that merge two TypeInfo values and move information from one expression to
 * another. Each helper packs its small integer arguments into one 64-bit value, XORs it with the
 * class-wide seed and fixed constants, and splits the result into new 16-, 32- or 8-bit fields for
 * the methods it calls. merge either recurses on getSuperclass results or falls back to
 * lowestCommon, which walks getEnclosingType chains. Fixed text is DES-decrypted on first use and
 * cached. A shared static int array, set through setState, makes merge return early whenever it is
 * non-null.
 */
package selrovo;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

abstract public class Expr {

    // Set to null during class initialization; a non-null value switches merge to its alternate path
    private static int[] state;
    /**
     * Computed once at class load and mixed into the packed arguments of forwardStore, merge,
     * lowestCommon, sync and toString, and into the static initializer's DES key.
     */
    private static final long seed = CachedBitKey.create(-8562894894284593988L, 1213794185108839226L, null)
            .derive(15611333711277L);
    /**
     * Decrypted strings, filled lazily by decryptString at the same indexes as encStrings.
     */
    private static final String[] strCache;
    /**
     * Ciphertext strings, one char per byte in ISO-8859-1, filled only by the static initializer.
     */
    private static final String[] encStrings;

    /**
     * Maps a thread id (boxed Long) to that thread's Cipher, SecretKeyFactory and zero IV, so each
     * thread reuses its own Cipher instance; entries are added but never removed.
     */
    private static final Map threadCiphers = new HashMap(13);

    /**
     * Fills every slot with BaseType2.EMPTY, so callers can invoke methods on any element without
     * a null check; a negative n throws NegativeArraySizeException.
     */
    public static Expr[] newArray(int n) {
        Expr[] arr = new Expr[n];
        for (int i = 0; i < n; i++) {
            arr[i] = BaseType2.EMPTY;
        }
        return arr;
    }

    protected Expr() {
    }

    private static void forwardStore(Expr target, String name, ClassHolder holder, int keyHigh, char keyMid,
                                     int keyLow) throws AttributeRegistry {
        // keyHigh fills bits 63..32, keyMid bits 31..16 and the low 16 bits of keyLow bits 15..0;
        // the result is then XORed with seed and a constant.
        long key = ((long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ seed
                ^ 0x4e820cc1f5c5L;
        // Cuts the mixed value into a 16-bit short, a 16-bit char and the low 32 bits, matching
        // the parameter order of store.
        target.store(name, (short) (key >>> 48), (char) (key << 16 >>> 48), (int) (key << 32 >>> 32), holder);
    }

    abstract public int arity();

    abstract public int transform(short k1, ConstantPool2 pool,
                                  int k2, short k3);

    public Expr wrap(short k1, int k2, char k3) {
        // Because shifts bind tighter than |, k1 fills bits 63..48, the low 32 bits of k2 fill
        // bits 47..16 and k3 fills bits 15..0. After the XOR, the SccNode fields are cut as
        // 16/16/32, so the char and int passed on mix bits from k2 and k3.
        long key = ((((long)k1 << 48) | ((long)k2 << 32) >>> 16) | ((long)k3 << 48) >>> 48) ^ 0x3e3fca567a3dL;
        return new SccNode(((short)(int)(key >>> 48)), this, ((char)(int)((key << 16) >>> 48)), ((int)(int)((key << 32) >>> 32)));
    }

    abstract public Successor typeOf();

    abstract public boolean isLeaf();

    public boolean isNullable() {
        return false;
    }

    public boolean isRef() {
        return false;
    }

    abstract public boolean matches(int k1, byte k2, Expr expected,
                                    int k3);

    abstract public String render(char k1, char k2, int k3);

    abstract public void store(String name, short k1, char k2,
                               int k3, ClassHolder holder) throws AttributeRegistry;

    abstract public Expr reduce(int level, short k1, short k2, int k3) throws LoaderException;

    /**
     * Default leaves the counter unchanged and does not touch the stack; subclasses that need to
     * track stack effects override it.
     */
    public int adjust(ArrayList stack, int counter, ClassHolder holder)
            throws LoaderException {
        return counter;
    }

    /**
     * Default has no child at any level; callers must handle null.
     */
    protected SccNode child(int level) {
        return null;
    }

    public void onIndex(int pos) {
    }

    @Override
    public String toString() {
        // seed XORed with two constants, cut as a 16-bit char, 32-bit int and 16-bit short for
        // dump; a new HashSet is created for each call, so every rendering starts with nothing
        // recorded in seen.
        long key = (seed ^ 0x5eacfa7b73c7L) ^ 0x2f95d60af672L;
        return super.toString()
                + "("
                + dump(((char)(int)(key >>> 48)), ((int)(int)((key << 16) >>> 32)), new HashSet(), ((short)(int)((key << 48) >>> 48)))
                + ")";
    }

    abstract String dump(char k1, int k2, HashSet seen, short k3);

    public static TypeInfo merge(TypeInfo first, char keyHigh, char keyMid, int keyLow,
                                 TypeInfo second) throws LoaderException {
        // keyHigh fills bits 63..48, keyMid bits 47..32 and keyLow bits 31..0. From this value,
        // componentKey gives the 16/16/32 fields for the recursive merge, and commonKey gives the
        // 16/32/16 fields for lowestCommon.
        long key = ((long) keyHigh << 48 | (long) keyMid << 48 >>> 16 | (long) keyLow << 32 >>> 32) ^ seed;
        long componentKey = key ^ 0x307d9e8713b7L;
        int componentHigh = (int) (componentKey >>> 48);
        int componentMid = (int) (componentKey << 16 >>> 48);
        int componentLow = (int) (componentKey << 32 >>> 32);
        long commonKey = key ^ 0x5410b452897dL;
        int commonHigh = (int) (commonKey >>> 48);
        int commonMid = (int) (commonKey << 16 >>> 32);
        int commonLow = (int) (commonKey << 48 >>> 48);
        int[] currentState = Expr.getState();

        // While the shared state is set, neither type is compared: a static first yields the fixed
        // looked-up type, and anything else yields second.
        if (currentState != null) {
            if (first.isStatic()) {
                return first.getContext().lookup(decryptString(32729, 0x50d744eb51ebfc5dL ^ key));
            }
            return second;
        }

        // Identical instances need no merging and are returned as they are.
        if (first == second) {
            return first;
        }

        if (first.isStatic() && second.isStatic()) {
            // Merge the element types and build the resulting type from the merged one
            TypeInfo firstComponent = first.getSuperclass();
            TypeInfo secondComponent = second.getSuperclass();
            TypeInfo mergedComponent = merge(firstComponent, (char) componentHigh, (char) componentMid,
                    componentLow, secondComponent);
            // If merging the getSuperclass results changed nothing for first, first already covers
            // both and is returned unchanged.
            if (mergedComponent == firstComponent) {
                return first;
            }
            TypeInfo owner;
            // The sign of keyLow picks the context used for the lookup. A non-negative keyLow uses
            // the merged result's context. A negative keyLow first returns second when the merge
            // matched second's getSuperclass, and otherwise uses first's context.
            if (keyLow >= 0) {
                owner = mergedComponent;
            } else {
                if (mergedComponent == secondComponent) {
                    return second;
                }
                owner = first;
            }
            ClassHolder holder = owner.getContext();
            String name;
            // The looked-up name is either a fixed decrypted name, when the recursion gave null,
            // or the merged type's getName2 followed by a decrypted suffix.
            if (mergedComponent == null) {
                name = decryptString(12799, 0x6e0922f4488f327aL ^ key);
            } else {
                name = mergedComponent.getName2() + decryptString(4, 0x6cffaf056ec20382L ^ key);
            }
            return holder.lookup(name);
        }

        boolean isInterface = first.isInterface();
        // With keyMid above zero both types are checked for isInterface; otherwise only first is
        // checked. For example, keyMid = 0 and a non-interface first goes on even if second is an
        // interface.
        if (keyMid > 0) {
            if (isInterface) {
                return null;
            }
            isInterface = second.isInterface();
        }
        if (isInterface) {
            return null;
        }

        // At most one of the two is static here, because the both-static case returned above.
        if (first.isStatic()) {
            return first.getContext().lookup(decryptString(32729, 0x50d744eb51ebfc5dL ^ key));
        }
        boolean secondIsStatic = second.isStatic();
        int lowestHigh;
        // keyLow <= 0 sends a static second to the fixed lookup and uses commonHigh for
        // lowestCommon; a positive keyLow skips the lookup and passes 1 or 0 depending on whether
        // second is static.
        if (keyLow <= 0) {
            if (secondIsStatic) {
                return first.getContext().lookup(decryptString(32729, 0x50d744eb51ebfc5dL ^ key));
            }
            lowestHigh = (short) commonHigh;
        } else {
            lowestHigh = secondIsStatic ? 1 : 0;
        }
        return lowestCommon((short) lowestHigh, commonMid, (char) commonLow, first, second);
    }

    public static TypeInfo lowestCommon(short keyHigh, int keyMid, char keyLow, TypeInfo left, TypeInfo right)
            throws LoaderException {
        // Packed like wrap (16 bits, low 32 bits of keyMid, 16 bits), then XORed with seed and a
        // constant; the three parts are reused for every getEnclosingType call below.
        long key = ((((long)keyHigh << 48) | ((long)keyMid << 32) >>> 16) | ((long)keyLow << 48) >>> 48) ^ seed ^ 0x416cbc5ee3b0L;
        char parentHigh = (char) (int) (key >>> 48);
        int parentMid = (int) (key << 16 >>> 32);
        char parentLow = (char) (int) (key << 48 >>> 48);

        TypeInfo first = left;
        TypeInfo second = right;
        TypeInfo deeper = left;
        TypeInfo shallower = right;
        // Walk both chains up together until one of them runs out
        while (true) {
            // Equal types are returned at once only while first still has an enclosing type;
            // otherwise the depth-matching steps below decide.
            if (sameType(first, second) && first.getEnclosingType(parentHigh, parentMid, parentLow) != null) {
                return first;
            }
            TypeInfo firstParent = first.getEnclosingType(parentHigh, parentMid, parentLow);
            TypeInfo secondParent = second.getEnclosingType(parentHigh, parentMid, parentLow);
            if (secondParent != null) {
                if (firstParent != null) {
                    first = firstParent;
                    second = secondParent;
                    continue;
                }
                // second's chain is longer, so the roles swap: deeper now starts at right, and
                // first follows the longer chain to count its remaining depth.
                TypeInfo swap = deeper;
                deeper = shallower;
                shallower = swap;
                first = second;
            }
            break;
        }
        // Advance the start of the longer chain by the remaining depth difference
        while ((first = first.getEnclosingType(parentHigh, parentMid, parentLow)) != null) {
            deeper = deeper.getEnclosingType(parentHigh, parentMid, parentLow);
        }
        TypeInfo result = deeper;
        // Climbs both in step until they match; if both reach null together, sameType(null, null)
        // is true and null is returned.
        while (!sameType(result, shallower)) {
            result = result.getEnclosingType(parentHigh, parentMid, parentLow);
            shallower = shallower.getEnclosingType(parentHigh, parentMid, parentLow);
        }
        return result;
    }

    /**
     * Distinct objects count as the same type when both are non-null and their getName2 strings
     * are equal; a null paired with a non-null is never the same.
     */
    static boolean sameType(TypeInfo first, TypeInfo second) {
        if ((first == second)) {
            return true;
        }
        return first != null && second != null && first.getName2().equals(second.getName2());
    }

    public static void sync(short keyHigh, Expr src, Expr dst, int keyMid,
                            ClassHolder holder, char keyLow) throws AttributeRegistry {

        // Packed like lowestCommon's arguments and split into six derived values, one per callee.
        // The descriptor split differs from the others: 32 high bits, 8 middle bits and 24 low
        // bits.
        long key = ((((long)keyHigh << 48) | ((long)keyMid << 32) >>> 16) | ((long)keyLow << 48) >>> 48) ^ seed;
        long wrapKey = key ^ 0x6b2ba124a29aL;
        int wrapHigh = (int) (wrapKey >>> 32);
        int wrapMid = (int) (wrapKey << 32 >>> 48);
        int wrapLow = (int) (wrapKey << 48 >>> 48);
        long renderKey = key ^ 0x4265e9a77fd9L;
        int renderHigh = (int) (renderKey >>> 48);
        int renderMid = (int) (renderKey << 16 >>> 48);
        int renderLow = (int) (renderKey << 32 >>> 32);
        long convertKey = key ^ 0x6e81038cd725L;
        int convertHigh = (int) (convertKey >>> 48);
        int convertMid = (int) (convertKey << 16 >>> 48);
        int convertLow = (int) (convertKey << 32 >>> 32);
        long descriptorKey = key ^ 0xa9f1bd9cfc9L;
        int descriptorHigh = (int) (descriptorKey >>> 32);
        int descriptorMid = (int) (descriptorKey << 32 >>> 56);
        int descriptorLow = (int) (descriptorKey << 40 >>> 40);
        long storeKey = key ^ 0x1ce0b5c852e5L;
        int storeHigh = (int) (storeKey >>> 48);
        int storeMid = (int) (storeKey << 16 >>> 48);
        int storeLow = (int) (storeKey << 32 >>> 32);
        long visitKey = key ^ 0x3bbaebf39462L;
        int visitHigh = (int) (visitKey >>> 48);
        int visitMid = (int) (visitKey << 16 >>> 48);
        int visitLow = (int) (visitKey << 32 >>> 32);

        // This visit happens before the destination's type is checked, so a Reference source is
        // visited even when nothing else is done afterwards.
        if (src instanceof Reference && !dst.isNullable()) {
            ((Reference) src).visit((short) visitHigh, (short) visitMid, visitLow,
                    ExprConverter.convert((short) convertHigh, (char) convertMid, dst, convertLow));
        }
        // Only Reference destinations receive the wrapping or store below.
        if (!(dst instanceof Reference)) {
            return;
        }
        if (src instanceof Reference) {
            NodeWrapper.wrap(wrapHigh, (short) wrapMid, (char) wrapLow, src);
            return;
        }
        if (src instanceof Literal) {
            // A nullable literal gives nothing to store.
            if (src.isNullable()) {
                return;
            }
            dst.store(NodeWrapper.convertDescriptor(descriptorHigh,
                    src.render((char) renderHigh, (char) renderMid, renderLow), (byte) descriptorMid, descriptorLow),
                    (short) storeHigh, (char) storeMid, storeLow, holder);
            return;
        }
        // Any source that is neither Reference nor Literal stops the sync, with the source
        // appended to the message.
        throw new AttributeRegistry(decryptString(25628, 0xf49bc18039c0768L ^ key) + src);
    }

    /**
     * Replaces the single shared array, so every later merge call on any thread follows the
     * early-return path while it is non-null.
     */
    public static void setState(int[] state) {
        Expr.state = state;
    }

    public static int[] getState() {
        return state;
    }

    static {
        try {
            // Clears the shared state before anything else so merge starts on its normal path.
            Expr.setState(null);
            long keyMaterial = (seed ^ 0x59a9ae8d0702L);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Writes keyMaterial big-endian into eight bytes, most significant byte first, as
            // DESKeySpec needs.
            keyBytes[0] = (byte)(keyMaterial >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(keyMaterial << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            String[] table = new String[4];
            int count = 0;
            String strings = "";
            int length = strings.length();
            char chunkLength = '0';
            int index = -1;
            boolean secondBlock = false;
            // Each chunk is preceded by its length; the first chunk's length is fixed per block
            while (true) {
                // index starts at -1, so it points one past the length char; the chunk is the next
                // chunkLength chars.
                index++;
                String chunk = strings.substring(index, index + chunkLength);
                table[count++] = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                // Moves index onto the next length char; once it passes the end, the loop switches
                // once to the second block with a fixed first length, and stops after that block.
                if ((index += chunkLength) < length) {
                    chunkLength = strings.charAt(index);
                    continue;
                }
                if (secondBlock) {
                    break;
                }
                secondBlock = true;
                strings = "";
                length = strings.length();
                chunkLength = '\u0010';
                index = -1;
            }
            encStrings = table;
            strCache = new String[4];
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            // sneakyThrow always throws, so the throw here only lets the compiler accept that the
            // final fields are never left unassigned.
            throw sneakyThrow(e);
        }
    }

    /**
     * Output can hold as many chars as there are bytes, since each char uses at least one byte.
     * Example: 0xC3 0xA9 gives (3 << 6) | 41 = 233. Any byte below 192 is copied as it is, and a
     * three-byte lead with fewer than two bytes after it is dropped.
     */
    private static String decodeUtf8(byte[] utf8) {
        int len = utf8.length;
        char[] out = new char[len];
        int j = 0;
        for (int i = 0; i < len; i++) {
            int c = 0xFF & utf8[i];
            if (c < 192) out[j++] = (char) c;
            else if (c < 224) out[j++] = (char) ((c & 31) << 6 | utf8[++i] & 63);
            else if (i < len - 2) out[j++] = (char) ((c & 15) << 12 | (utf8[++i] & 63) << 6 | utf8[++i] & 63);
        }
        return new String(out, 0, j);
    }

    private static String decryptString(int index, long magic) {
        // The index passed in is mixed with the low 15 bits of magic and a constant to get the
        // table slot.
        index ^= (int) (magic & 0x7fffL) ^ 0xcbb;
        // Only the slot is checked, so once a slot is decrypted, later calls return the cached
        // text whatever the other bits of magic are.
        if (strCache[index] == null) {
            Object[] cipherBundle;
            try {
                // The Cipher, SecretKeyFactory and IV are built once per thread id; any failure
                // while building them is wrapped in a RuntimeException.
                Long tid = Thread.currentThread().getId();
                cipherBundle = (Object[]) threadCiphers.get(tid);
                if (cipherBundle == null) {
                    cipherBundle = new Object[3];
                    cipherBundle[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    cipherBundle[1] = SecretKeyFactory.getInstance("DES");
                    cipherBundle[2] = new IvParameterSpec(new byte[8]);
                    threadCiphers.put(tid, cipherBundle);
                }
            } catch (Exception e) {
                throw new RuntimeException(
                        "selrovo/fm", e);
            }
            byte[] keyBytes = new byte[8];
            // All 64 bits of magic, most significant byte first, become the DES key for this
            // string.
            keyBytes[0] = (byte) (magic >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (magic << i * 8 >>> 56);
            }
            try {
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                ((Cipher) cipherBundle[0]).init(Cipher.DECRYPT_MODE,
                        ((SecretKeyFactory) cipherBundle[1]).generateSecret(keySpec),
                        (IvParameterSpec) cipherBundle[2]);
                byte[] encrypted = encStrings[index].getBytes("ISO-8859-1");
                strCache[index] = decodeUtf8(((Cipher) cipherBundle[0])
                        .doFinal(encrypted));
            } catch (GeneralSecurityException | UnsupportedEncodingException e) {
                throw sneakyThrow(e);
            }
        }
        return strCache[index];
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased at runtime, so the original checked exception propagates
        // unchanged, and callers infer T as an unchecked type.
        throw (T) thrown;
    }

    // the static flow flags (null unless set through setState)
    static int[] flowFlags() {
        // Returns the same array reference as getState, or null when none has been set.
        return getState();
    }
}
