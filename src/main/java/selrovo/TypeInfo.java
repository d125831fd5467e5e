/*
 * Describes a JVM type and its members; most operations are defaults for a subclass to override.
 * Queries return null, false or empty arrays, lookups throw LoaderException, and most mutators
 * call checkAccess, which throws while isWritable() is true, as it is here. Text comes from s(),
 * which reads a table that the static block has already DES-decrypted once, then decrypts each
 * entry again with a per-call key. Many methods pack extra numeric arguments into one long, XOR it
 * with constants and key, and split it again to key the next call. Class creation and saving go
 * through getContext() and writeBody(), which here return null and throw, so a subclass must
 * override them for those paths to succeed.
 */
package selrovo;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * The abstract base for all type descriptors; the nine primitive descriptors are FieldDescriptor
 * instances that the static block builds.
 */
public abstract class TypeInfo {
    /**
     * Dotted type name such as a.b.C; getSimpleName and getPackageName split it at the last dot,
     * and setName can replace it.
     */
    protected String name;
    public static String label;
    /**
     * title and suffix are read through s() in the static block; label is only set to null there.
     */
    public static final String title;
    static final String suffix;

    public static TypeInfo BOOLEAN;
    public static TypeInfo CHAR;
    public static TypeInfo BYTE;
    public static TypeInfo SHORT;
    public static TypeInfo INT;
    public static TypeInfo LONG;
    public static TypeInfo FLOAT;
    public static TypeInfo DOUBLE;
    public static TypeInfo VOID;
    /**
     * Holds the nine primitive descriptors in the same order as the static fields above, from
     * BOOLEAN to VOID.
     */
    static TypeInfo[] primitives;

    // Base value from which the string decryption keys are derived.
    private static final long key = CachedBitKey.create(5246105690217728039L, 74655888399395391L, null).derive(131520602229424L);
    /**
     * Entries after the first DES pass in the static block; s() treats each entry as ISO-8859-1
     * bytes and decrypts it a second time.
     */
    private static final String[] strings;
    /**
     * Second-pass results by the same index as strings; a null slot means that entry has not been
     * requested yet.
     */
    private static final String[] cache;
    /**
     * Maps a thread id to that thread's Object[3] of cipher, key factory and zero IV, so s()
     * builds these once per thread.
     */
    private static final Map threadCache;

    static {
        try {
            // The first-pass key is key XORed with a fixed constant; s() later derives other keys
            // from the same key in the same way.
            long seed = key ^ 0x2749adb9bdd7L;
            threadCache = new HashMap<>(13);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Splits seed into eight big-endian bytes for the DES key, e.g. 0x0102030405060708
            // gives bytes 01 through 08.
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is all zero bytes, matching what s() uses
            // for the second pass.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // The encrypted strings come in two packed segments; the length of each
            // entry is stored in the character before it.
            String[] decrypted = new String[47];
            int count = 0;
            String data = "";
            int length = "".length();
            // The first entry's length is given here rather than read from the data, and pos
            // starts at -1 so that the pos++ at the top of the loop lands on 0.
            char entryLength = ' ';
            int pos = -1;
            boolean lastSegment = false;
            while (true) {
                // Steps past the length character, or to 0 on the first pass, so that entry starts
                // right after it.
                pos++;
                String entry = data.substring(pos, pos + entryLength);
                // Each entry is turned into bytes one char per byte, decrypted, decoded and
                // interned before being stored in order.
                decrypted[count++] = decodeModifiedUtf8(cipher.doFinal(entry.getBytes("ISO-8859-1"))).intern();
                // Moves pos to the character just after the entry; if data remains, that character
                // gives the next entry's length.
                if ((pos += entryLength) < length) {
                    entryLength = data.charAt(pos);
                    continue;
                }
                if (lastSegment) {
                    break;
                }
                // On reaching the end of the first segment, switches to the second with a fixed
                // first length of 16; reaching the end of the second ends the loop.
                data = "";
                length = "".length();
                entryLength = '\u0010';
                pos = -1;
                lastSegment = true;
            }
            strings = decrypted;
            cache = new String[47];

            // cache exists only from this point on, and s() needs both strings and cache, so these
            // calls must follow the two assignments above.
            title = s(17384, 0x5f54dcd5a4abfdb7L ^ seed);
            suffix = s(26812, 0x46c92074e1f7d6dfL ^ seed);
            label = null;

            primitives = new TypeInfo[9];
            int i = 0;
            // Each primitive gets a decrypted name, its one-letter field descriptor ('Z' here, 'J'
            // for long), three more decrypted strings and three numbers.
            primitives[i++] = TypeInfo.BOOLEAN = new FieldDescriptor(s(27660, 0x59a015056fe4d26bL ^ seed), 'Z', s(23783, 0x41a66709d892629cL ^ seed), s(32588, 0x28e94d027468c111L ^ seed), s(25896, 0x69c84231eb5b5b50L ^ seed), 172, 4, 1);
            primitives[i++] = TypeInfo.CHAR = new FieldDescriptor(s(19310, 0x7cbf31c5c213f535L ^ seed), 'C', s(20324, 0x5d2cddf122e6710eL ^ seed), s(11074, 0x0faa011796f6152aL ^ seed), s(3879, 0x35ab5107d0233173L ^ seed), 172, 5, 1);
            primitives[i++] = TypeInfo.BYTE = new FieldDescriptor(s(21394, 0x4f9d615a8d4b6dc3L ^ seed), 'B', s(31312, 0x449957b3c2c14425L ^ seed), s(23869, 0x52943964f614e36bL ^ seed), s(26775, 0x60134b7db196d6fcL ^ seed), 172, 8, 1);
            primitives[i++] = TypeInfo.SHORT = new FieldDescriptor(s(3977, 0x7d2e3a988e46b1e6L ^ seed), 'S', s(31048, 0x432a9cd02656473aL ^ seed), s(18190, 0x717c73240d44f97aL ^ seed), s(7528, 0x237fc354936ba311L ^ seed), 172, 9, 1);
            primitives[i++] = TypeInfo.INT = new FieldDescriptor(s(14931, 0x0da07376eb040420L ^ seed), 'I', s(28069, 0x2d09ab8af8cf53f6L ^ seed), s(31255, 0x1b936070d6dcc47eL ^ seed), s(14016, 0x65ee0080be7408b6L ^ seed), 172, 10, 1);
            primitives[i++] = TypeInfo.LONG = new FieldDescriptor(s(8690, 0x627e278f9ce89f88L ^ seed), 'J', s(12304, 0x6ed2b99392190e71L ^ seed), s(20115, 0x5720cf4a7eacf0caL ^ seed), s(7529, 0x08acaaeb2d2e2307L ^ seed), 173, 11, 2);
            primitives[i++] = TypeInfo.FLOAT = new FieldDescriptor(s(28364, 0x77b97171c4dad0bdL ^ seed), 'F', s(1437, 0x0757985e29df3bcdL ^ seed), s(30367, 0x6b7de5ca5942c8e3L ^ seed), s(17935, 0x33acdecfb243f857L ^ seed), 174, 6, 1);
            primitives[i++] = TypeInfo.DOUBLE = new FieldDescriptor(s(5423, 0x909065c1e1ab58L ^ seed), 'D', s(85, 0x58b37e456d903e0bL ^ seed), s(21539, 0x604aed54a660ea4fL ^ seed), s(6715, 0x4e60c352ca8da45dL ^ seed), 175, 7, 2);
            // VOID gets null for two of its strings and zero for its last two numbers.
            primitives[i++] = TypeInfo.VOID = new FieldDescriptor(s(4682, 0x656ad705a1d8ac16L ^ seed), 'V', s(14187, 0x075216e6a6a90915L ^ seed), null, null, 177, 0, 0);
        } catch (Throwable t) {
            // Rethrows any failure unchanged, checked or not; a failure here makes class
            // initialization fail.
            throw sneakyThrow(t);
        }
    }

    /**
     * Prints two decrypted strings, each keyed by key XORed with a fixed constant.
     */
    public static void main(String[] args) {
        long seed = key ^ 0x4be4ae933e40L;
        System.out.println(s(21453, 0x3bfbdfd54201ee38L ^ seed));
        System.out.println(s(1294, 0xcc342752b20b8f4L ^ seed));
    }

    protected TypeInfo(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Two constants XORed with key yield one long whose upper 48 bits and lower 16 bits are
        // passed on as the two key arguments.
        long packed = key ^ 0x2fdb632b5b7eL ^ 0x4fbe6beb0761L;
        // Builds ClassName@hexHash[details], where appendDetails supplies the details.
        StringBuffer buf = new StringBuffer(getClass().getName());
        buf.append("@");
        buf.append(Integer.toHexString(hashCode()));
        buf.append("[");
        appendDetails(buf, packed >>> 16, (char) (packed << 48 >>> 48));
        buf.append("]");
        return buf.toString();
    }

    /**
     * The default details are just the type name; subclasses can append more.
     */
    protected void appendDetails(StringBuffer buf, long k1, char k2) {
        buf.append(getName2());
    }

    public ClassHolder getContext() {
        return null;
    }

    // The trailing numeric arguments of many methods only carry keys for string decryption.
    public ClassFile2 resolve(short k1, short k2, int k3) {
        // Packs k1 into bits 48-63, k2 into bits 32-47 and k3 into the low 32 bits, e.g. 1, 2, 3
        // gives 0x0001000200000003, then XORs the result with key.
        long packed = ((long) k1 << 48 | (long) k2 << 48 >>> 16 | (long) k3 << 32 >>> 32) ^ key;
        long checkKey = packed ^ 0x22f6a99befd7L;
        long lookupKey = packed ^ 0x3c852de0d0c4L;
        // checkAccess runs before the lookup, so with the default isWritable() this method throws
        // and never reaches lookup.
        checkAccess((short) (checkKey >>> 48), (int) (checkKey << 16 >>> 32), (short) (checkKey << 48 >>> 48));

        return lookup((short) (lookupKey >>> 48), (int) (lookupKey << 16 >>> 32), (short) (lookupKey << 48 >>> 48));
    }

    /**
     * The default finds nothing, which makes collectValues return null.
     */
    public ClassFile2 lookup(short k1, int k2, short k3) {
        return null;
    }

    public AccessorGenerator getSourceInfo() {
        return null;
    }

    /**
     * The default has no resource and always throws, with the type name as the message.
     */
    public URL getResource() throws LoaderException {
        throw new LoaderException(getName2());
    }

    public boolean isArray() {
        return false;
    }

    /**
     * checkAccess throws while this returns true, so a subclass that returns false lets the
     * mutators below pass their check.
     */
    public boolean isWritable() {
        return true;
    }

    public void onInit() {
    }

    void checkAccess(short k1, int k2, short k3) throws RuntimeException {
        // Rebuilds one long with k1 in bits 48-63, the low 32 bits of k2 in bits 16-47 and k3 in
        // bits 0-15; XORed with a constant, it keys the message suffix.
        long packed = (long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48;
        if (isWritable()) throw new RuntimeException(getName2() + s(21599, 0x4ba5377c5480f066L ^ packed));
    }

    public void fail(int k1, int k2, short k3) {
        // Always throws; the message is a decrypted prefix followed by the type name.
        throw new RuntimeException(s(20470, 0x34314ccc172332ddL ^ ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48)) + getName2());
    }

    public boolean isInterface() {
        return false;
    }

    public boolean isStatic() {
        return false;
    }

    public TypeInfo getSuperclass() throws LoaderException {
        return null;
    }

    public boolean sameAs(int k1, TypeInfo other, short k2, int k3) throws LoaderException {
        // True for the same object or for equal names; a null other causes a NullPointerException.
        return this == other || getName2().equals(other.getName2());
    }

    public String getName2() {
        return name;
    }

    public final String getSimpleName() {
        // Takes the text after the last dot, e.g. a.b.C gives C; a name without a dot is returned
        // whole.
        String name = this.name;
        int i = name.lastIndexOf('.');
        return i < 0 ? name : name.substring(i + 1);
    }

    public final String getPackageName() {
        // Takes the text before the last dot, e.g. a.b.C gives a.b; a name without a dot gives
        // null, not an empty string.
        String name = this.name;
        int i = name.lastIndexOf('.');
        if (i < 0) {
            return null;
        } else {
            return name.substring(0, i);
        }
    }

    public void setName(int k1, short k2, String newName, int k3) {
        // The name only changes if checkAccess passes, and a null newName leaves the current name
        // unchanged.
        long packed = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ 0x4a0c9a932712L;
        checkAccess((short) (packed >>> 48), (int) (packed << 16 >>> 32), (short) (packed << 48 >>> 48));
        if (newName != null) this.name = newName;
    }

    public String describe(char k1, int k2, short k3) {
        return null;
    }

    public void touch(int k1, String classes, int k2, short k3) {
        // touch and the similar mutators below only run checkAccess in this class, so they do
        // nothing but throw while isWritable() is true.
        long packed = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ 0x5407e1f133bL;
        checkAccess((short) (packed >>> 48), (int) (packed << 16 >>> 32), (short) (packed << 48 >>> 48));
    }

    public void touchWith(int k1, String classes, short k2, String arrayDim, char k3) {
        long packed = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ 0x49027100269fL;
        checkAccess((short) (packed >>> 48), (int) (packed << 16 >>> 32), (short) (packed << 48 >>> 48));
    }

    public void collect(ChainedStringMap map, short k1, int k2, short k3) {
        long packed = ((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48) ^ 0x446587302aebL;
        checkAccess((short) (packed >>> 48), (int) (packed << 16 >>> 32), (short) (packed << 48 >>> 48));
    }

    public synchronized Collection collectValues(int k1, byte k2, int k3) {
        // Synchronized, so only one thread per instance collects at a time.
        long packed = ((long) k1 << 32 | (long) k2 << 56 >>> 32 | (long) k3 << 40 >>> 40) ^ key ^ 0x5bd7bdef28ecL;
        ClassFile2 classFile = lookup((short) (packed >>> 48), (int) (packed << 16 >>> 32), (short) (packed << 48 >>> 48));
        // If a subclass supplies a ClassFile2, a CollectingSink bound to this receives its
        // remapping and its values are returned; otherwise the result is null.
        if (classFile != null) {
            ChainedStringMap sink = new CollectingSink(this);
            classFile.applyRemapping(sink);
            return sink.values();
        } else {
            return null;
        }
    }

    public boolean supports(int k1, int k2, short k3) {
        return false;
    }

    public boolean canAccept(short k1, int k2, char k3) {
        return false;
    }

    public boolean isEnabled(int k1, int k2, char k3) {
        return false;
    }

    public int priority(int k1, char k2, int k3) {
        return 0;
    }

    public boolean matchesClass(Class annotationClass, long k1, char k2) {
        // Shifts k1 up 16 bits over k2, then splits the keyed long into int, short and short for
        // matchesName.
        long packed = (k1 << 16 | (long) k2 << 48 >>> 48) ^ key ^ 0x3943e74e456dL;
        // Matches on the class's binary name; the default matchesName returns false for any name.
        return matchesName((int) (packed >>> 32), annotationClass.getName(), (short) (packed << 32 >>> 48), (short) (packed << 48 >>> 48));
    }

    public boolean matchesName(int k1, String typeName, short k2, short k3) {
        return false;
    }

    public Object instantiate(long k1, Class annotationClass, char k2) throws ClassNotFoundException {
        return null;
    }

    public Object[] getArgs(int k1, short k2, char k3) throws ClassNotFoundException {
        return new Object[0];
    }

    public Object[] getDefaults(char k1, int k2, short k3) {
        return new Object[0];
    }

    public TypeInfo[] getInterfaces(int k1, short k2, short k3) throws LoaderException {
        long packed = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ key ^ 0x34a8dedc7288L;
        // The default findInterfaces gives an empty array, never null.
        return findInterfaces((int) (packed >>> 32), (short) (packed << 32 >>> 48), (int) (packed << 48 >>> 48));
    }

    public TypeInfo[] findInterfaces(int k1, short k2, int k3) throws LoaderException {
        return new TypeInfo[0];
    }

    public void assign(int flags, short k1, int k2, int k3) {
        long packed = ((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48) ^ 0x5e25e98e16cL;
        checkAccess((short) (packed >>> 48), (int) (packed << 16 >>> 32), (short) (packed << 48 >>> 48));
    }

    public boolean isAssignableFrom(short k1, int k2, char k3, TypeInfo superclass) {
        return false;
    }

    public TypeInfo getEnclosingType(char k1, int k2, char k3) throws LoaderException {
        return null;
    }

    public void bind(short k1, int k2, TypeInfo superclass, int k3) throws ProcessingException {
        long packed = ((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48) ^ 0x35fee260d9c8L;
        checkAccess((short) (packed >>> 48), (int) (packed << 16 >>> 32), (short) (packed << 48 >>> 48));
    }

    public TypeInfo[] getDeclaredTypes(int k1, char k2, char k3) throws LoaderException {
        return new TypeInfo[0];
    }

    public void setParameters(long k1, TypeInfo[] types, char k2) {
        long packed = (k1 << 16 | (long) k2 << 48 >>> 48) ^ 0x3a261fa80531L;
        checkAccess((short) (packed >>> 48), (int) (packed << 16 >>> 32), (short) (packed << 48 >>> 48));
    }

    public void setOwner(short k1, long k2, TypeInfo type) {
        long packed = ((long) k1 << 48 | k2 << 16 >>> 16) ^ 0x7942d7648056L;
        checkAccess((short) (packed >>> 48), (int) (packed << 16 >>> 32), (short) (packed << 48 >>> 48));
    }

    public TypeInfo getDeclaringType(long k1, short k2) throws LoaderException {
        return null;
    }

    public final MethodWriter asValue(char k1, int k2, char k3) throws LoaderException {
        long packed = ((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48) ^ key;
        long formatKey = packed ^ 0x1cd237cbbf6L;
        long attributeKey = packed ^ 0x20bfbd9da742L;
        String[] strings = BaseType.getStrings();
        MethodRef3 member = getAttribute((byte) (attributeKey >>> 56), (int) (attributeKey << 8 >>> 32), (int) (attributeKey << 40 >>> 40));
        // Returns null only when both BaseType.getStrings() and the attribute are null.
        if (strings == null && member == null) return null;
        // A non-null strings table returns the attribute as is; otherwise only a MethodWriter
        // passes.
        if (strings != null || member instanceof MethodWriter) return (MethodWriter) member;
        // Any other attribute type gives a LoaderException made of the attribute's own text, a
        // decrypted middle part and the type name.
        throw new LoaderException(member.format((char) (formatKey >>> 48), (short) (formatKey << 16 >>> 48), (int) (formatKey << 32 >>> 32)) + s(22004, 0x628dfad648e856fdL ^ packed) + getName2());
    }

    public MethodRef3 getAttribute(byte k1, int k2, int k3) throws LoaderException {
        return null;
    }

    public TypeInfo error(byte k1, String typeRef, int k2, int k3, boolean debug) {
        // Always throws, even when debug is true; the message is the type name followed by a
        // decrypted suffix.
        throw new RuntimeException(getName2() + s(9257, 0x1f051f59b75c616eL ^ ((long) k1 << 56 | (long) k2 << 32 >>> 8 | (long) k3 << 40 >>> 40)));
    }

    public FieldInfo[] getMethods() {
        return new FieldInfo[0];
    }

    public FieldInfo getMethod(String name, long k1, int k2) throws LoaderException {
        long packed = (k1 << 32 | (long) k2 << 32 >>> 32) ^ key ^ 0x1e97268480d2L;
        // Searches by name alone, since the descriptor passed on is null; the default findMethod
        // throws with the name.
        return findMethod((short) (packed >>> 48), (int) (packed << 16 >>> 32), (int) (packed << 48 >>> 48), name, null);
    }

    public FieldInfo findMethod(short k1, int k2, int k3, String name, String desc) throws LoaderException {
        throw new LoaderException(name);
    }

    FieldInfo lookupField(int k1, char k2, String name, String desc, int k3) {
        return null;
    }

    public FieldInfo[] getDeclaredMethods() {
        return new FieldInfo[0];
    }

    public FieldInfo requireMethod(String name, short k1, char k2, int k3) throws LoaderException {
        throw new LoaderException(name);
    }

    public FieldInfo getField(int k1, char k2, String name, short k3, String desc) throws LoaderException {
        throw new LoaderException(name);
    }

    public MethodRef3[] getAttributes() {
        return new MethodRef3[0];
    }

    public ClassEntry[] getConstructors(byte k1, long k2) {
        return new ClassEntry[0];
    }

    public ClassEntry getConstructor(long k1, String desc, char k2) throws LoaderException {
        // The default has no constructors, so any descriptor fails with a decrypted message.
        throw new LoaderException(s(14659, 0x7f2d5f5f6032f8b0L ^ (k1 << 16 | (long) k2 << 48 >>> 48)));
    }

    public ClassEntry[] getDeclaredConstructors() {
        return new ClassEntry[0];
    }

    public ClassEntry findConstructor(TypeInfo[] params, int k1, int k2, short k3) throws LoaderException {
        long packed = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ key ^ 0x5ba24e83e924L;
        // Turns the parameter types into a descriptor string and matches on that, so the lookup
        // depends on getConstructor.
        return getConstructor(packed >>> 16, TypeUtil.toParameterDescriptor(params), (char) (packed << 48 >>> 48));
    }

    public ClassEntry getStaticInitializer() {
        return null;
    }

    public MethodWriter[] getFields(int k1, short k2, char k3) {
        return new MethodWriter[0];
    }

    public MethodWriter findField(String name, char k1, short k2, String desc, int k3) throws LoaderException {
        throw new LoaderException(name);
    }

    public MethodWriter[] getDeclaredFields() {
        return new MethodWriter[0];
    }

    public MethodWriter resolveField(long k1, byte k2, String name, TypeInfo[] params) throws LoaderException {
        throw new LoaderException(name);
    }

    public MethodWriter[] getDeclaredFieldsWith(int k1, String name, int k2, int k3) throws LoaderException {
        throw new LoaderException(name);
    }

    public MethodWriter getFieldByName(char k1, int k2, int k3, String name) throws LoaderException {
        throw new LoaderException(name);
    }

    public ClassEntry requireConstructor(int k1, short k2, int k3) throws ProcessingException {
        // Always throws ProcessingException with a decrypted message.
        throw new ProcessingException(s(25882, 0x6f5134821bf809ffL ^ ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48)));
    }

    public void addConstructor(ClassEntry constructor, int k1, long k2) throws ProcessingException {
        long packed = ((long) k1 << 32 | k2 << 32 >>> 32) ^ 0x2aec6584c08eL;
        checkAccess((short) (packed >>> 48), (int) (packed << 16 >>> 32), (short) (packed << 48 >>> 48));
    }

    public void checkConstructor(char k1, int k2, ClassEntry constructor, char k3) throws LoaderException {
        long packed = ((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48) ^ 0x1a72dd3e421fL;
        checkAccess((short) (packed >>> 48), (int) (packed << 16 >>> 32), (short) (packed << 48 >>> 48));
    }

    public void addField(short k1, int k2, MethodWriter method, char k3) throws ProcessingException {
        long packed = ((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48) ^ 0x2a6f939b7ddeL;
        checkAccess((short) (packed >>> 48), (int) (packed << 16 >>> 32), (short) (packed << 48 >>> 48));
    }

    public void setField(MethodWriter method, int k1, int k2) throws LoaderException {
        long packed = ((long) k1 << 32 | (long) k2 << 32 >>> 32) ^ 0x70c9384c68cL;
        checkAccess((short) (packed >>> 48), (int) (packed << 16 >>> 32), (short) (packed << 48 >>> 48));
    }

    public void addMethod(char k1, FieldInfo field, int k2, short k3) throws ProcessingException {
        long packed = ((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48) ^ key ^ 0x1ee77652e339L;
        // Adds with no initializer by delegating to bindMethod, which in this class only runs
        // checkAccess.
        bindMethod(field, (ExprVisitor) null, (char) (packed >>> 48), (int) (packed << 16 >>> 32), (short) (packed << 48 >>> 48));
    }

    public void checkMethod(int k1, int k2, FieldInfo field, String init) throws ProcessingException {
        long packed = ((long) k1 << 32 | (long) k2 << 32 >>> 32) ^ 0x4b1de0324f63L;
        checkAccess((short) (packed >>> 48), (int) (packed << 16 >>> 32), (short) (packed << 48 >>> 48));
    }

    public void bindMethod(FieldInfo field, ExprVisitor init, char k1, int k2, short k3) throws ProcessingException {
        long packed = ((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48) ^ 0x5ac36ea66d15L;
        checkAccess((short) (packed >>> 48), (int) (packed << 16 >>> 32), (short) (packed << 48 >>> 48));
    }

    public void removeMethod(char k1, int k2, FieldInfo field, int k3) throws LoaderException {
        long packed = ((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48) ^ 0xe02ca6f069aL;
        checkAccess((short) (packed >>> 48), (int) (packed << 16 >>> 32), (short) (packed << 48 >>> 48));
    }

    public byte[] getBytecode(int currentAccess, int mode, String instruction) {
        return null;
    }

    public void setBytecode(int k1, String metaInfo, char k2, char k3, byte[] restricted) {
        long packed = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ 0x4704b5d37afbL;
        checkAccess((short) (packed >>> 48), (int) (packed << 16 >>> 32), (short) (packed << 48 >>> 48));
    }

    public void addAttribute(int k1, int k2, int k3, ChainBuilder converter) throws ProcessingException {
        long packed = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ 0x355b71447704L;
        checkAccess((short) (packed >>> 48), (int) (packed << 16 >>> 32), (short) (packed << 48 >>> 48));
    }

    public void addInnerClass(int k1, char k2, RecordReader editor, int k3) throws ProcessingException {
        long packed = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ 0xfd3992e0dafL;
        checkAccess((short) (packed >>> 48), (int) (packed << 16 >>> 32), (short) (packed << 48 >>> 48));
    }

    public Class toClass() throws ProcessingException {
        long packed = key ^ 0x6581ce3e36d0L ^ 0x615da280dc93L;
        // getContext() returns null here, so a subclass must override it before this call can
        // succeed.
        return getContext().resolveClass((int) (packed >>> 32), (short) (packed << 32 >>> 48), (char) (packed << 48 >>> 48), this);
    }

    public Class defineClass(int k1, short k2, ClassLoader loader, int k3, ProtectionDomain domain) throws ProcessingException {
        long packed = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ key;
        long defineKey = packed ^ 0x4c4b7d1b58b5L;
        long loaderKey = packed ^ 0x4d072aa86247L;
        ClassHolder holder = getContext();
        // A null loader is replaced by the holder's own class loader before the class is defined.
        if (loader == null) {
            loader = holder.getClassLoader((int) (loaderKey >>> 32), (short) (loaderKey << 32 >>> 48), (int) (loaderKey << 48 >>> 48));
        }
        return holder.defineClassWith(this, (int) (defineKey >>> 32), defineKey << 32 >>> 32, loader, domain);
    }

    public final Class toClassIn(ClassLoader loader) throws ProcessingException {
        long packed = key ^ 0x4f65694456bcL ^ 0x156c4ea75f81L;
        // Unlike defineClass, the loader is passed on as given, null included.
        return getContext().defineClassIn(this, (int) (packed >>> 32), (char) (packed << 32 >>> 48), loader, (short) (packed << 48 >>> 48));
    }

    public boolean isEnabledFor(boolean debug) {
        return true;
    }

    public void registerSelf(char k1, short k2, int k3) {
        long packed = ((long) k1 << 48 | (long) k2 << 48 >>> 16 | (long) k3 << 32 >>> 32) ^ key ^ 0x61935d45f7c4L;
        ClassHolder pool = getContext();
        // Re-registers this type under its name only when the pool currently maps that name to
        // another object.
        TypeInfo registered = pool.findHolder(getName2());
        if (registered != this) pool.register(packed >>> 16, (char) (packed << 48 >>> 48), getName2(), registered, false);
    }

    public void onDefine(long k1, char k2) {
    }

    void onUnload() {
    }

    public void onDispose() {
    }

    public byte[] toBytes(int k1, int k2, byte k3) throws IOException, ProcessingException {
        long packed = ((long) k1 << 32 | (long) k2 << 40 >>> 32 | (long) k3 << 56 >>> 56) ^ key ^ 0x2c4f157f802cL;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        // The stream is closed even if writeBody fails, and the bytes are read only after it is
        // closed, so nothing buffered is lost.
        try {
            writeBody((short) (packed >>> 48), (int) (packed << 16 >>> 32), (short) (packed << 48 >>> 48), dout);
        } finally {
            dout.close();
        }

        return bout.toByteArray();
    }

    public void save() throws LoaderException, IOException, ProcessingException {
        // Writes into the current directory, with keys derived from key.
        long packed = key ^ 0x18b8db669042L ^ 0x53a123e90bd6L;
        writeFile((short) (packed >>> 48), (short) (packed << 16 >>> 48), ".", (int) (packed << 32 >>> 32));
    }

    public void writeFile(short k1, short k2, String directory, int k3) throws ProcessingException, IOException {
        long packed = ((long) k1 << 48 | (long) k2 << 48 >>> 16 | (long) k3 << 32 >>> 32) ^ key;
        long bodyKey = packed ^ 0x5c2fff272f23L;
        long outputKey = packed ^ 0x5078f7bc7b8cL;
        // The output is opened before writing starts; it is closed in the finally block even if
        // writeBody throws.
        DataOutputStream dout = openOutput((int) (outputKey >>> 32), directory, (short) (outputKey << 32 >>> 48), (short) (outputKey << 48 >>> 48));

        try {
            writeBody((short) (bodyKey >>> 48), (int) (bodyKey << 16 >>> 32), (short) (bodyKey << 48 >>> 48), dout);
        } finally {
            dout.close();
        }
    }

    protected DataOutputStream openOutput(int k1, String directory, short k2, short k3) {
        long packed = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ key;
        String[] strings = BaseType.getStrings();
        String name = getName2();

        // Turns the dotted name into a path, e.g. directory . and a.b.C give ./a/b/C followed by a
        // decrypted suffix.
        String filename = directory + File.separatorChar + name.replace('.', File.separatorChar) + s(5675, 0x2eee177661e8f594L ^ packed);

        int i = filename.lastIndexOf(File.separatorChar);
        // A separator at index 0 would leave an empty parent, so only i > 0 leads to creating
        // directories.
        if (i > 0) {
            String dirname = filename.substring(0, i);
            // Parent directories are created only when BaseType.getStrings() is null and the
            // parent is not the current directory.
            if (strings == null && !dirname.equals(".")) {
                File dir = new File(dirname);
                dir.mkdirs();
            }
        }

        return new DataOutputStream(new BufferedOutputStream(new LazyFileOutputStream(filename)));
    }

    public void saveDefault() {
        // Same as saveTo with the current directory.
        long packed = key ^ 0x3a6090cbd656L ^ 0x5b53aca795f4L;
        saveTo((short) (packed >>> 48), (short) (packed << 16 >>> 48), (int) (packed << 32 >>> 32), ".");
    }

    public void saveTo(short k1, short k2, int k3, String directory) {
        long packed = ((long) k1 << 48 | (long) k2 << 48 >>> 16 | (long) k3 << 32 >>> 32) ^ key;
        long failKey = packed ^ 0x1d5211187145L;
        long writeKey = packed ^ 0x3e840938944dL;
        try {
            // Keeps the result of isEnabledFor(true) so that it can be passed back in after the
            // write.
            boolean previous = isEnabledFor(true);
            writeFile((short) (writeKey >>> 48), (short) (writeKey << 16 >>> 48), directory, (int) (writeKey << 32 >>> 32));
            // In this class fail always throws, so control passes to the catch below.
            fail((int) (failKey >>> 32), (int) (failKey << 32 >>> 48), (short) (failKey << 48 >>> 48));
            isEnabledFor(previous);
        } catch (Exception e) {
            // Every exception, checked or not, is wrapped in a RuntimeException, so callers see no
            // checked exceptions.
            throw new RuntimeException(e);
        }
    }

    public void writeBody(short k1, int k2, short k3, DataOutputStream out) throws ProcessingException, IOException {
        // Subclasses must override this for toBytes, writeFile and the save methods to succeed;
        // the default always throws.
        throw new ProcessingException(s(19779, 0x49bfee5885cc360fL ^ ((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48)));
    }

    public String failWith(String metaInfo, int k1, int k2, byte k3) {
        // Always throws; the message is a decrypted prefix followed by the type name.
        throw new RuntimeException(s(5093, 0x1a008704a237cb1bL ^ ((long) k1 << 32 | (long) k2 << 40 >>> 32 | (long) k3 << 56 >>> 56)) + getName2());
    }

    void onClose() {
    }

    // Type of the id field of generated class mirrors (the stub's (RemoteCallClient, int) constructor).
    public static TypeInfo DEFAULT = INT;

    public boolean isPrimitive() {
        return false;
    }

    public boolean isDerived() {
        return false;
    }

    public TypeInfo getComponentType() throws LoaderException {
        return null;
    }

    public String getClassName() {
        return getName2();
    }

    public String getJavaName() {
        return getName2();
    }

    public int getAccessFlags(int k1, char k2, int k3) {
        return 0;
    }

    public ClassFile2 getClassFile(short k1, int k2, short k3) {
        // The int k2 is narrowed to a short, so only its low 16 bits reach resolve.
        return resolve(k1, (short) k2, k3);
    }

    public void addField(FieldInfo field, ExprVisitor init, char k1, int k2, short k3) throws ProcessingException {
        // Passes the keys to checkAccess unchanged, with no XOR step, unlike most mutators.
        checkAccess((short) k1, k2, k3);
    }

    public void addMember(int k1, int k2, FieldInfo field, String init) throws ProcessingException {
        // Passes k1 and k2 through and uses 0 for the last key part.
        checkAccess((short) k1, k2, (short) 0);
    }

    /**
     * Decodes one-, two- and three-byte sequences into chars; it does not check that continuation
     * bytes start with bits 10.
     */
    private static final String decodeModifiedUtf8(byte[] bytes) { // One- to three-byte sequences
        String output = "";
        int lead;

        for(int i = 0; i < bytes.length; i++) {
            lead = bytes[i] & 0xFF;
            // Lead bytes from 0xC0 up start a multi-byte sequence; lower bytes, including stray
            // 0x80-0xBF, become a char with the same value.
            if (lead >= 0xC0) {
                if (lead < 0xE0) {
                    int ch2 = bytes[++i];
                    // Two-byte case, e.g. C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                    output += (char)(((lead & 0x1F) << 6) | (ch2 & 0x3F));
                } else if (i < bytes.length - 2) {
                    int ch2 = bytes[++i];
                    int ch3 = bytes[++i];
                    output += (char)(((lead & 0x0F) << 12) |
                            ((ch2 & 0x3F) << 6) |
                            ((ch3 & 0x3F) << 0));
                }
            } else {
                output += (char) lead;
            }
        }
        return output;
    }

    // Decrypts the string at the derived index once and caches it.
    private static String s(int id, long seed) {
        try {
            // The table index comes from id XORed with the low 15 bits of seed and a constant, so
            // each call site's id and seed pair selects one of the 47 entries.
            int index = id ^ (int) (seed & 0x7fffL) ^ 20441;
            if (cache[index] == null) {
                Object[] cipherState;
                try {
                    // Each thread keeps its own cipher objects, because a Cipher keeps state
                    // between init and doFinal.
                    Long threadId = Thread.currentThread().getId();
                    cipherState = (Object[]) threadCache.get(threadId);
                    if (cipherState == null) {
                        cipherState = new Object[3];
                        cipherState[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherState[1] = SecretKeyFactory.getInstance("DES");
                        cipherState[2] = new IvParameterSpec(new byte[8]);
                        threadCache.put(threadId, cipherState);
                    }
                } catch (Exception e) {
                    // A missing DES algorithm is reported as a RuntimeException wrapping the
                    // cause.
                    throw new RuntimeException("selrovo/di", e);
                }

                // The second-pass DES key is the eight big-endian bytes of seed, the same split
                // the static block uses.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (seed >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (seed << i * 8 >>> 56);
                }

                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cipherState[1]).generateSecret(keySpec);
                ((Cipher) cipherState[0]).init(2, secretKey, (IvParameterSpec) cipherState[2]);

                // The entry goes back to bytes one char per byte, then is decrypted and decoded; a
                // repeated call returns the cached string at once.
                byte[] encrypted = strings[index].getBytes("ISO-8859-1");
                cache[index] = decodeModifiedUtf8(((Cipher) cipherState[0]).doFinal(encrypted));
            }

            return cache[index];
        } catch (Throwable t) {
            // Rethrows the original exception unchanged, so DES or encoding errors reach the
            // caller as they are.
            throw sneakyThrow(t);
        }
    }

    /**
     * Because of type erasure the cast does not check the type, so any Throwable, checked ones
     * included, escapes without a throws clause; the return type lets callers write throw
     * sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
