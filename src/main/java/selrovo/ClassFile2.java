/*
 * Holds one Java class file in memory, either read from a DataInputStream through readClass
 * (magic, version, constant pool, flags, this/super/interface indices, fields, methods,
 * attributes) or built from a class name and super name, and writes the same layout back through
 * writeClass. The ConstantPool2 in constantPool is the shared state: thisClassIndex,
 * superClassIndex and interfaceIndices are indices into it, and refreshPool and relinkPool build a
 * fresh pool, rebind every method, field and attribute to it, then swap it in. The rename and
 * remap methods walk the pool, the class attributes, and each method and field descriptor and
 * attribute list. Fixed names and messages are kept enciphered and deciphered on first use through
 * decryptString. Many methods take extra numeric arguments that are only unpacked into keys for
 * those strings or passed on to callees.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Fields are package-private, so other classes in this package can reach them directly, bypassing
 * the caches kept by getName and getInterfaceNames.
 */
public final class ClassFile2 {
    /**
     * Class-file major version, written as the second u2 after the magic; set from
     * defaultMajorVersion when built, or from the stream when read.
     */
    int majorVersion;
    int minorVersion;
    /**
     * Owns every index stored in this object; replacing it without rewriting those indices leaves
     * them pointing into the wrong pool.
     */
    ConstantPool2 constantPool;
    int thisClassIndex;
    int accessFlags;
    int superClassIndex;
    /**
     * Null stands for "no interfaces"; readClass stores null for a zero count and writeClass
     * writes 0 for null.
     */
    int[] interfaceIndices;
    /**
     * Raw lists whose element types are fixed only by the casts below: fields holds ClassFile,
     * methods holds MemberInfo, attributes holds Attribute2.
     */
    ArrayList fields;
    ArrayList methods;
    ArrayList attributes;
    /**
     * Kept in the form TypeUtil.toClassName yields, not the internal form; replaceClassName and
     * remapNames convert with TypeUtil.toInternalName before touching the pool.
     */
    String className;
    /**
     * Cache filled by getInterfaceNames and cleared by setInterfaceNames and addInterface.
     */
    String[] interfaceNames;
    /**
     * Cache of the super class name, filled lazily by getName from superClassIndex.
     */
    String superName;
    /**
     * Class-file major version numbers for each Java release; resetVersion uses JAVA_5_MAJOR.
     */
    public static final int JAVA_1_1_MAJOR = 45;
    public static final int JAVA_1_2_MAJOR = 46;
    public static final int JAVA_1_3_MAJOR = 47;
    public static final int JAVA_1_4_MAJOR = 48;
    public static final int JAVA_5_MAJOR = 49;
    public static final int JAVA_6_MAJOR = 50;
    public static final int JAVA_7_MAJOR = 51;
    public static final int JAVA_8_MAJOR = 52;
    /**
     * Set once in the static initializer to the highest version whose probe class loaded, and used
     * by the building constructor.
     */
    public static final int defaultMajorVersion;

    /**
     * Computed once at class load; every key in this class is this value XORed with a constant or
     * with packed caller arguments.
     */
    private static final long cipherSeed = CachedBitKey.create(-8040676133078508064L, 5040010885612562738L, null).mix(178448336838412L);
    /**
     * Filled by the static initializer with 17 enciphered entries; decryptedStrings holds the
     * deciphered text at the same indices, filled lazily.
     */
    private static final String[] encryptedStrings;
    private static final String[] decryptedStrings;
    /**
     * Maps a thread id to an Object[] of {Cipher, SecretKeyFactory, IvParameterSpec}, so each
     * thread reuses its own cipher objects in decryptString.
     */
    private static final Map stringCache;

    static {
        try {
            // Base key for every decryptString call made by the static initializer below.
            long key = cipherSeed ^ 0x13c479f7b03dL;
            stringCache = new HashMap<>(13);
            // DES in CBC mode with PKCS5 padding and an all-zero IV, the same setup decryptString
            // builds per thread.
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            // Splits the 64-bit key into 8 bytes, most significant first: byte i is (key << 8*i)
            // >>> 56, so a key of 0x0102030405060708 gives {1,2,3,4,5,6,7,8}.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> (7 << 3));
            for (int i1 = 1; i1 < 8; i1++) {
                keyBytes[i1] = (byte) (int) (key << (i1 << 3) >>> (7 << 3));
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // the encrypted strings are stored as length-prefixed segments of two blobs
            String[] decoded = new String[17];
            // count is the next free slot in decoded; pos points at the length char in front of
            // the current segment.
            int count = 0;
            String blob = "";
            int blobLength = "".length();
            char segmentLength = '0';
            int pos = -1;
            decode:
            while (true) {
                pos++;
                // Each segment is preceded by one char giving its length; pos is moved past that
                // char before cutting the segment.
                String segment = blob.substring(pos, pos + segmentLength);
                int stage = -1;
                while (true) {
                    // ISO-8859-1 maps each char 0..255 to one byte, so the cipher gets the stored
                    // bytes unchanged; the plaintext is decoded as modified UTF-8 and interned.
                    String plainText = decodeModifiedUtf8(cipher.doFinal(segment.getBytes("ISO-8859-1"))).intern();
                    // Stage 0 means the second blob is being read; reaching its end ends the whole
                    // decoding loop.
                    if (stage == 0) {
                        decoded[count++] = plainText;
                        if ((pos += segmentLength) >= blobLength) {
                            break decode;
                        }
                        // The char right after a segment gives the length of the next one.
                        segmentLength = blob.charAt(pos);
                    } else {
                        // Stage -1 reads the first blob; once it is used up, the loop switches to
                        // the second blob, whose first segment length is fixed at 16 instead of
                        // read from a char.
                        decoded[count++] = plainText;
                        if ((pos += segmentLength) < blobLength) {
                            segmentLength = blob.charAt(pos);
                            continue decode;
                        }
                        blob = "";
                        blobLength = "".length();
                        segmentLength = '\u0010';
                        pos = -1;
                    }
                    pos++;
                    segment = blob.substring(pos, pos + segmentLength);
                    stage = 0;
                }
            }

            // The deciphered strings here are still the enciphered entries that decryptString
            // works on later; decryptString deciphers them again into decryptedStrings.
            encryptedStrings = decoded;
            decryptedStrings = new String[17];

            // raise the default version for each probed class present on the running JVM
            int defaultVersion = 47;
            try {
                // Each probe loads a class by name; the first one that throws skips all later
                // ones, so if the first two succeed and the third fails the default stays 50.
                Class.forName(decryptString(3887, 0x168d810f2e369b8bL ^ key));
                defaultVersion = 49;
                Class.forName(decryptString(15824, 0x35a0c9f57a50296cL ^ key));
                defaultVersion = 50;
                Class.forName(decryptString(31993, 0x1d98912b8cdae85fL ^ key));
                defaultVersion = 51;
                Class.forName(decryptString(16994, 0x394623a5c9ea56ceL ^ key));
                defaultVersion = 52;
            } catch (Throwable throwable) {
            }
            defaultMajorVersion = defaultVersion;
        } catch (Throwable e) {
            // Rethrows any failure, checked or not, unwrapped, which makes class initialization
            // fail.
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads a class file from in; k1 and k2 only serve as keys.
     */
    public ClassFile2(long k1, DataInputStream in, short k2) throws IOException {
        // Packs k1 above the low 16 bits of k2, since << 48 >>> 48 keeps only those 16 bits, then
        // XORs in cipherSeed and a constant.
        long seed = (k1 << 16 | (long) k2 << 48 >>> 48) ^ cipherSeed ^ 0x6789607531e1L;
        // Splits the seed for readClass: the top 32 bits, the byte in bits 31..24 (<< 32 >>> 56),
        // and the low 24 bits (<< 40 >>> 40).
        int readKey1 = (int) (seed >>> 32);
        int readKey2 = (int) (seed << 32 >>> 56);
        int readKey3 = (int) (seed << 40 >>> 40);
        readClass(readKey1, in, (byte) readKey2, readKey3);
    }

    /**
     * Builds an empty class named className that extends superClass, or a stored default super
     * class when superClass is null.
     */
    public ClassFile2(long k1, byte k2, boolean isInterface, String className, String superClass) {
        // Packs k1 above the low 8 bits of k2; each XOR constant below yields one key triple,
        // split into 32, 16 and 16 bits.
        long seed = (k1 << 8 | (long) k2 << 56 >>> 56) ^ cipherSeed;
        long packed = seed ^ 0x520e6ce1a4c6L;
        int fileNameKey1 = (int) (packed >>> 32);
        int fileNameKey2 = (int) (packed << 32 >>> 48);
        int fileNameKey3 = (int) (packed << 48 >>> 48);
        packed = seed ^ 0x42e53be31a2dL;
        int superNameKey1 = (int) (packed >>> 32);
        int superNameKey2 = (int) (packed << 32 >>> 48);
        int superNameKey3 = (int) (packed << 48 >>> 48);
        packed = seed ^ 0x5664141e88aL;
        long tableKey1 = packed >>> 8;
        int tableKey2 = (int) (packed << 56 >>> 56);

        this.majorVersion = defaultMajorVersion;
        this.minorVersion = 0;
        // The pool is created from the class name, and its size right after creation becomes this
        // class's index.
        this.constantPool = new ConstantPool2(className);

        this.thisClassIndex = this.constantPool.size();
        if (isInterface) {
            // 0x200 is ACC_INTERFACE and 0x400 ACC_ABSTRACT; a plain class gets 32, which is
            // ACC_SUPER.
            this.accessFlags = 512 | 0x400;
        } else {
            this.accessFlags = 32;
        }

        // Must run after the pool exists, since it adds the super class to it.
        setSuperName(superNameKey1, (short) superNameKey2, (char) superNameKey3, superClass);

        this.interfaceIndices = null;

        this.fields = new ArrayList();

        this.methods = new ArrayList();

        this.className = className;

        this.attributes = new ArrayList();

        // The new class starts with one attribute: a NameTable holding the simple class name
        // followed by a stored suffix from toSourceFileName.
        this.attributes.add(new NameTable(this.constantPool, tableKey1, toSourceFileName(this.className, fileNameKey1, (short) fileNameKey2, (char) fileNameKey3), (byte) tableKey2));
    }

    /**
     * Adds superName to the pool and records its index; a null superName falls back to a stored
     * default name.
     */
    private void setSuperName(int k1, short k2, char k3, String superName) {
        try {
            // Rebuilds a 64-bit key from k1 in the top 32 bits, the 16 bits of k2 in bits 31..16
            // and the 16 bits of k3 at the bottom.
            long seed = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ cipherSeed;
            try {
                if (superName != null) {
                    this.superClassIndex = this.constantPool.addClass(superName);
                    this.superName = superName;
                    return;
                }
            } catch (DecodeException e) {
                throw passException(e);
            }
            // Both calls pass the same arguments, so the second returns the string decryptString
            // cached on the first.
            this.superClassIndex = this.constantPool.addClass(decryptString(6551, 0x3e92b8e02b04d233L ^ seed));
            this.superName = decryptString(6551, 0x3e92b8e02b04d233L ^ seed);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns the part after the last '.' plus a stored suffix: "a.b.Foo" gives "Foo" followed by
     * the suffix; a name without a dot is kept whole.
     */
    private static String toSourceFileName(String className, int k1, short k2, char k3) {
        long seed = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ cipherSeed;

        int dot = className.lastIndexOf('.');
        if (dot >= 0) {
            className = className.substring(dot + 1);
        }

        return className + decryptString(12925, 0x521b518c76164735L ^ seed);
    }

    /**
     * Moves everything into a freshly built pool and keeps all methods, fields and attributes,
     * relinking each into the new pool.
     */
    public void refreshPool() {
        // The key here uses no arguments: two constants XORed with cipherSeed, split into 16, 32
        // and 16 bits.
        long packed = cipherSeed ^ 0x731030951269L ^ 0x690de3434945L;
        int relinkKey1 = (int) (packed >>> 48);
        int relinkKey2 = (int) (packed << 16 >>> 32);
        int relinkKey3 = (int) (packed << 48 >>> 48);

        // Must run while constantPool is still the old pool, because it reads interface names from
        // it.
        ConstantPool2 newPool = copyConstantPool();

        ArrayList items = this.methods;
        int itemsCount = items.size();
        for (int i = 0; i < itemsCount; i++) {
            MemberInfo method = (MemberInfo) items.get(i);
            method.attachToPool(newPool);
        }

        items = this.fields;
        itemsCount = items.size();
        for (int i = 0; i < itemsCount; i++) {
            ClassFile field = (ClassFile) items.get(i);
            field.bind(newPool);
        }

        this.attributes = Attribute2.relinkAll(this.attributes, (short) relinkKey1, relinkKey2, (char) relinkKey3, newPool);

        // Swapped last so every rebind above could still read from the old pool.
        this.constantPool = newPool;
    }

    /**
     * Returns a new pool holding this class, the super class and the interfaces, and rewrites
     * thisClassIndex, superClassIndex and interfaceIndices to point into it before the caller
     * installs it.
     */
    private ConstantPool2 copyConstantPool() {
        try {
            ConstantPool2 newPool = new ConstantPool2(this.className);
            // The index rewrite happens here, not at the swap, so callers must install the
            // returned pool.
            this.thisClassIndex = newPool.size();

            // getName resolves the super name from the old pool if it is not cached yet, which is
            // why this runs before any swap.
            String superName = getName();
            try {
                if (superName != null) {
                    this.superClassIndex = newPool.addClass(getName());
                }
            } catch (DecodeException e) {
                throw passException(e);
            }

            if (this.interfaceIndices != null) {
                int itemsCount = this.interfaceIndices.length;
                try {
                    for (int i = 0; i < itemsCount; i++) {
                        // Reads each name from the old pool and replaces the index in place with
                        // the new pool's index for that name.
                        this.interfaceIndices[i] = newPool.addClass(this.constantPool.getClassName(this.interfaceIndices[i]));
                    }
                } catch (DecodeException e) {
                    throw passException(e);
                }
            }

            return newPool;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Like refreshPool, but the class keeps only three attributes whose names are stored strings,
     * copied into the new pool, while each method and field rebuilds its own attributes.
     */
    public void relinkPool(char k1, long k2) {
        // Packs the 16 bits of k1 above the low 48 bits of k2; each XOR constant below yields one
        // key triple.
        long seed = ((long) k1 << 48 | k2 << 16 >>> 16) ^ cipherSeed;

        long packed = seed ^ 0x478bc69cf69fL;
        int methodKey1 = (int) (packed >>> 48);
        int methodKey2 = (int) (packed << 16 >>> 48);
        int methodKey3 = (int) (packed << 32 >>> 32);

        packed = seed ^ 0x5afa71a2e8d6L;
        int fieldKey1 = (int) (packed >>> 48);
        int fieldKey2 = (int) (packed << 16 >>> 32);
        int fieldKey3 = (int) (packed << 48 >>> 48);

        packed = seed ^ 0x5dc6cc374dccL;
        int copyKey1 = (int) (packed >>> 56);
        int copyKey2 = (int) (packed << 8 >>> 32);
        int copyKey3 = (int) (packed << 40 >>> 40);

        ConstantPool2 newPool = copyConstantPool();

        ArrayList newAttribs = new ArrayList();

        // Each named attribute is copied only if present, so the new list holds at most these
        // three, in this order.
        Attribute2 attrib = getAttribute(decryptString(24059, 0x51978e58dadc462bL ^ seed));
        if (attrib != null) {
            newAttribs.add(
                    attrib.copy(newPool, null, (byte) copyKey1, copyKey2, copyKey3));
        }

        attrib = getAttribute(decryptString(28697, 0x11966227c529ebc0L ^ seed));

        if (attrib != null) {
            newAttribs.add(
                    attrib.copy(newPool, null, (byte) copyKey1, copyKey2, copyKey3));
        }

        attrib = getAttribute(decryptString(25010, 0x12bc62a2396f7a6fL ^ seed));

        if (attrib != null) {
            newAttribs.add(
                    attrib.copy(newPool, null, (byte) copyKey1, copyKey2, copyKey3));
        }

        ArrayList items = this.methods;
        int itemsCount = items.size();
        for (int i = 0; i < itemsCount; i++) {
            MemberInfo method = (MemberInfo) items.get(i);

            method.buildAttributes((short) methodKey1, newPool, (short) methodKey2, methodKey3);
        }

        items = this.fields;
        itemsCount = items.size();
        for (int i = 0; i < itemsCount; i++) {
            ClassFile field = (ClassFile) items.get(i);
            field.buildAttributes((short) fieldKey1, fieldKey2, (short) fieldKey3, newPool);
        }

        // Every other class attribute is dropped here.
        this.attributes = newAttribs;

        this.constantPool = newPool;
    }

    public ConstantPool2 getConstantPool() {
        return this.constantPool;
    }

    public boolean isInterface() {
        try {
            try {
                // 0x200 is ACC_INTERFACE.
                return ((this.accessFlags & 0x200) != 0);
            } catch (DecodeException e) {
                throw passException(e);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public boolean isFinal() {
        try {
            try {
                // 0x10 is ACC_FINAL.
                return ((this.accessFlags & 0x10) != 0);
            } catch (DecodeException e) {
                throw passException(e);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public boolean isAbstract() {
        try {
            try {
                // 0x400 is ACC_ABSTRACT.
                return ((this.accessFlags & 0x400) != 0);
            } catch (DecodeException e) {
                throw passException(e);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public int getAccessFlags() {
        return this.accessFlags;
    }

    /**
     * Adds ACC_SUPER (0x20) unless ACC_INTERFACE is set: 0x0001 becomes 0x0021, while 0x0601 is
     * stored unchanged.
     */
    public void setAccessFlags(int accessFlags) {
        if ((accessFlags & 0x200) == 0) {
            accessFlags |= 0x20;
        }

        this.accessFlags = accessFlags;
    }

    /**
     * Looks up a stored-name attribute, read as a StringPoolEntry, and returns the access flags of
     * the first entry whose getInnerClassName equals getClassName(); -1 when the attribute is
     * absent or no entry matches.
     */
    public int findMethodIndex(short k1, int k2, short k3) {
        try {
            // Packs k1 into bits 63..48, k2 into bits 47..16 and the 16 bits of k3 at the bottom.
            long seed = ((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48) ^ cipherSeed;

            long packed = seed ^ 0x7f7b2519567aL;
            int countKey1 = (int) (packed >>> 32);
            int countKey2 = (int) (packed << 32 >>> 48);
            int countKey3 = (int) (packed << 48 >>> 48);

            packed = seed ^ 0x2a3093bd3537L;

            long flagsKey1 = packed >>> 16;
            int flagsKey2 = (int) (packed << 48 >>> 48);

            StringPoolEntry innerClasses = (StringPoolEntry) getAttribute(decryptString(14273, 0x51b786f9e358aebfL ^ seed));

            try {
                if (innerClasses == null) {
                    return -1;
                }
            } catch (DecodeException e) {
                throw passException(e);
            }

            String className = getClassName();

            int entriesCount = innerClasses.getEntryCount(countKey1, countKey2, countKey3);
            for (int i = 0; i < entriesCount; i++) {
                try {
                    if (className.equals(innerClasses.getInnerClassName(i))) {
                        return innerClasses.getAccessFlags(i, flagsKey1, (short) flagsKey2);
                    }
                } catch (DecodeException e) {
                    throw passException(e);
                }
            }
            return -1;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public String getClassName() {
        return this.className;
    }

    /**
     * Replaces this class's own name everywhere through replaceClassName.
     */
    public void rename(String newName) {
        replaceClassName(this.className, newName);
    }

    /**
     * Returns the super class name, resolving it from superClassIndex on first use and caching it.
     */
    public String getName() {
        try {
            try {
                if (this.superName == null) {
                    this.superName = this.constantPool.getClassName(this.superClassIndex);
                }
            } catch (DecodeException e) {
                throw passException(e);
            }
            return this.superName;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public int getNameIndex() {
        return this.superClassIndex;
    }

    /**
     * Points the super class at newName (a stored default when null), adds it to the pool and has
     * each method rename its references; superName changes only after all of that succeeds.
     */
    public void setName(String newName, short k1, long k2) throws ProcessingException {
        // Packs the 16 bits of k1 above the low 48 bits of k2.
        long seed = ((long) k1 << 48 | k2 << 16 >>> 16) ^ cipherSeed;
        long packed = seed ^ 0x7db2a4ca45c5L;
        int renameKey1 = (int) (packed >>> 48);
        int renameKey2 = (int) (packed << 16 >>> 48);
        int renameKey3 = (int) (packed << 32 >>> 32);
        packed = seed ^ 0x34cd22e6032eL;
        int errorKey1 = (int) (packed >>> 32);
        int errorKey2 = (int) (packed << 32 >>> 40);
        int errorKey3 = (int) (packed << 56 >>> 56);

        if (newName == null) {
            newName = decryptString(30887, 0x755cc6d6a22fdfa7L ^ seed);
        }

        try {
            this.superClassIndex = this.constantPool.addClass(newName);

            ArrayList items = this.methods;
            int itemsCount = items.size();
            for (int i = 0; i < itemsCount; i++) {
                MemberInfo method = (MemberInfo) items.get(i);
                method.renameReference((char) renameKey1, newName, (char) renameKey2, renameKey3);
            }
        } catch (AttributeRegistry error) {
            // AttributeRegistry failures from the pool or the methods are wrapped in a
            // ProcessingException, leaving superClassIndex already changed.
            throw new ProcessingException(errorKey1, errorKey2, (byte) errorKey3, error);
        }

        this.superName = newName;
    }

    /**
     * Renames oldName to newName in this class: the class name if it matches, the pool, the class
     * attributes, and every method and field descriptor and attribute list.
     */
    public final void replaceClassName(String oldName, String newName) {
        try {
            try {
                // Equal names make the whole call do nothing.
                if (oldName.equals(newName)) return;
            } catch (DecodeException e) {
                throw passException(e);
            }

            try {
                if (oldName.equals(this.className)) {
                    this.className = newName;
                }
            } catch (DecodeException e) {
                throw passException(e);
            }

            // Everything below works on internal names, as the pool and descriptors use them.
            String internalOldName = TypeUtil.toInternalName(oldName);
            String internalNewName = TypeUtil.toInternalName(newName);

            this.constantPool.replaceName(internalOldName, internalNewName);

            Attribute2.renameAll(this.attributes, internalOldName, internalNewName);

            ArrayList items = this.methods;
            int itemsCount = items.size();
            for (int i = 0; i < itemsCount; i++) {
                MemberInfo method = (MemberInfo) items.get(i);
                String descriptor = method.getDescriptor();
                // Descriptors embed class names, so each one is rewritten as well as the pool
                // entries.
                method.setDescriptor(TypeUtil.replaceInDescriptor(descriptor, internalOldName, internalNewName));
                Attribute2.renameAll(method.getAttributes(), internalOldName, internalNewName);
            }

            items = this.fields;
            itemsCount = items.size();
            for (int i = 0; i < itemsCount; i++) {
                ClassFile field = (ClassFile) items.get(i);

                field.setDescriptor(
                        TypeUtil.replaceInDescriptor(field.getDescriptor(), internalOldName, internalNewName));

                Attribute2.renameAll(field.getMembers(), internalOldName, internalNewName);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Renames by a map from old to new internal names: the class name if mapped, then the pool,
     * attributes and every member descriptor and attribute list.
     */
    public final void remapNames(Map mapping) {
        try {
            // The lookup key is the internal form of className, and the mapped value is turned
            // back with TypeUtil.toClassName.
            String newName = (String) mapping.get(TypeUtil.toInternalName(this.className));
            try {
                if (newName != null) {
                    this.className = TypeUtil.toClassName(newName);
                }
            } catch (DecodeException e) {
                throw passException(e);
            }

            this.constantPool.remapNames(mapping);

            Attribute2.remapNames(this.attributes, mapping);

            ArrayList items = this.methods;
            int itemsCount = items.size();
            for (int i = 0; i < itemsCount; i++) {
                MemberInfo method = (MemberInfo) items.get(i);

                method.setDescriptor(TypeUtil.remapDescriptor(method.getDescriptor(), mapping));

                Attribute2.remapNames(method.getAttributes(), mapping);
            }

            items = this.fields;
            itemsCount = items.size();
            for (int i = 0; i < itemsCount; i++) {
                ClassFile field = (ClassFile) items.get(i);

                field.setDescriptor(TypeUtil.remapDescriptor(field.getDescriptor(), mapping));

                Attribute2.remapNames(field.getMembers(), mapping);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Same walk as remapNames but leaves className alone and uses Attribute2.remapAll for
     * attribute lists.
     */
    public final void applyRemapping(Map mapping) {
        this.constantPool.remapNames(mapping);

        Attribute2.remapAll(this.attributes, mapping);

        ArrayList items = this.methods;
        int itemsCount = items.size();
        for (int i = 0; i < itemsCount; i++) {
            MemberInfo method = (MemberInfo) items.get(i);

            method.setDescriptor(TypeUtil.remapDescriptor(method.getDescriptor(), mapping));

            Attribute2.remapAll(method.getAttributes(), mapping);
        }

        items = this.fields;
        itemsCount = items.size();
        for (int i = 0; i < itemsCount; i++) {
            ClassFile field = (ClassFile) items.get(i);

            field.setDescriptor(TypeUtil.remapDescriptor(field.getDescriptor(), mapping));

            Attribute2.remapAll(field.getMembers(), mapping);
        }
    }

    /**
     * Returns the interface names, building them once from interfaceIndices and then returning
     * that same array until a change clears it; no interfaces gives an empty array.
     */
    public String[] getInterfaceNames() {
        try {
            try {
                if (this.interfaceNames != null) {
                    return this.interfaceNames;
                }
            } catch (DecodeException e) {
                throw passException(e);
            }

            String[] names;
            if (this.interfaceIndices == null) {
                names = new String[0];
            } else {
                int interfaceCount = this.interfaceIndices.length;
                names = new String[interfaceCount];

                try {
                    for (int i = 0; i < interfaceCount; i++) {
                        names[i] = this.constantPool.getClassName(this.interfaceIndices[i]);
                    }
                } catch (DecodeException e) {
                    throw passException(e);
                }
            }

            this.interfaceNames = names;

            return names;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Replaces the interfaces with interfaceNames, adding each to the pool; a null argument only
     * clears the name cache and keeps the current indices.
     */
    public void setInterfaceNames(String[] interfaceNames) {
        try {
            this.interfaceNames = null;

            if (interfaceNames != null) {
                int interfaceCount = interfaceNames.length;

                this.interfaceIndices = new int[interfaceCount];

                try {
                    for (int i = 0; i < interfaceCount; i++) {
                        this.interfaceIndices[i] = this.constantPool.addClass(interfaceNames[i]);
                    }
                } catch (DecodeException e) {
                    throw passException(e);
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Appends one interface by copying into an array one longer, e.g. [5, 9] plus index 12 gives
     * [5, 9, 12]; no duplicate check is made.
     */
    public void addInterface(String className) {
        try {
            this.interfaceNames = null;

            int classIndex = this.constantPool.addClass(className);
            try {
                if (this.interfaceIndices == null) {
                    this.interfaceIndices = new int[1];
                    this.interfaceIndices[0] = classIndex;
                    return;
                }
            } catch (DecodeException e) {
                throw passException(e);
            }

            int count = this.interfaceIndices.length;

            int[] newIndices = new int[count + 1];

            System.arraycopy(this.interfaceIndices, 0, newIndices, 0, count);

            newIndices[count] = classIndex;

            this.interfaceIndices = newIndices;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public List getFields() {
        return this.fields;
    }

    /**
     * Adds newField after ensureUniqueField rejects a name already used by a field.
     */
    public void addField(ClassFile newField, char k1, long k2) throws InvalidCodeException {
        // ensureUniqueField XORs cipherSeed out of this seed again before using it.
        long seed = ((long) k1 << 48 | k2 << 16 >>> 16) ^ cipherSeed ^ 0x74f01922ca2bL;

        ensureUniqueField(seed, newField.getName(), newField
                .getDescriptor());

        this.fields.add(newField);
    }

    /**
     * Adds without any duplicate check; readClass uses this for fields read from the stream.
     */
    public final void appendField(ClassFile newField) {
        this.fields.add(newField);
    }

    /**
     * Throws InvalidCodeException, with a stored prefix followed by the field name, when any
     * existing field has the same name.
     */
    private void ensureUniqueField(long k1, String fieldName, String desc) throws InvalidCodeException {
        try {
            k1 ^= cipherSeed;

            ListIterator fieldIt = this.fields.listIterator(0);

            while (fieldIt.hasNext()) {
                ClassFile field = (ClassFile) fieldIt.next();
                try {
                    if (field.getName().equals(fieldName)) {
                        throw new InvalidCodeException(decryptString(8929, 0x59b61da4b71e561aL ^ k1) + fieldName);
                    }
                } catch (InvalidCodeException e) {
                    // Rethrows the same exception; the outer catch passes it on unchanged through
                    // sneakyThrow.
                    throw passException(e);
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public List getMethods() {
        return this.methods;
    }

    /**
     * Returns the first method whose name equals methodName, ignoring descriptors, or null if none
     * matches.
     */
    public MemberInfo getMethodByName(String methodName) {
        try {
            ArrayList items = this.methods;
            int itemsCount = items.size();
            for (int i = 0; i < itemsCount; i++) {
                MemberInfo method = (MemberInfo) items.get(i);

                try {
                    if (method.getName().equals(methodName)) {
                        return method;
                    }
                } catch (DecodeException e) {
                    throw passException(e);
                }
            }
            return null;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Looks up a method whose name is a stored string, the key built from k1, k2 and k3.
     */
    public MemberInfo findMethod(char k1, char k2, int k3) {
        String methodName = decryptString(6616, 0x1788fe2fb19ba565L ^
                (((long) k1 << 48 | (long) k2 << 48 >>> 16 | (long) k3 << 32 >>> 32) ^ cipherSeed));

        return getMethodByName(methodName);
    }

    /**
     * Adds newMethod after ensureUniqueMethod; that check may also remove an existing bridge
     * method with the same name and descriptor.
     */
    public void addMethod(MemberInfo newMethod, char k1, int k2, int k3) throws InvalidCodeException {
        long seed = ((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48) ^
                cipherSeed ^ 0x6f7f74af1a48L;

        // Splits the seed into its top 32 bits and two 16-bit parts for ensureUniqueMethod.
        ensureUniqueMethod((int) (seed >>> 32), newMethod, (char) (int) (seed << 32 >>> 48), (short) (int) (seed << 48 >>> 48));

        this.methods.add(newMethod);
    }

    /**
     * Adds without checking for clashes; readClass uses this for methods read from the stream.
     */
    public final void appendMethod(MemberInfo newMethod) {
        this.methods.add(newMethod);
    }

    /**
     * Walks methods with a ListIterator so isDuplicateMethod can drop bridge methods during the
     * walk, and throws on the first real clash.
     */
    private void ensureUniqueMethod(int k1, MemberInfo newMethod, char k2, short k3) throws InvalidCodeException {
        long seed = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ cipherSeed;

        String methodName = newMethod.getName();
        String methodDesc = newMethod.getDescriptor();

        ListIterator methodIt = this.methods.listIterator(0);

        while (methodIt.hasNext()) {
            MemberInfo oldMethod = (MemberInfo) methodIt.next();
            if (isDuplicateMethod(newMethod, methodName, methodDesc, oldMethod, methodIt)) {
                // The message is a stored prefix, the method name, a stored infix and this class's
                // name.
                throw new InvalidCodeException(decryptString(29878, 0x68c49e6ba9ed057aL ^ seed) + methodName +
                        decryptString(3355, 0x6d77f6c3588bfcd1L ^ seed) +
                        getClassName());
            }
        }
    }

    /**
     * Reports whether the old method clashes with the new one. A bridge method with
     * the same name and descriptor is removed from the iterator instead.
     */
    private static boolean isDuplicateMethod(MemberInfo newMethod, String methodName, String methodDesc, MemberInfo oldMethod, ListIterator methodIt) {
        // A clash needs equal names, TypeUtil.descriptorMatches and exactly equal descriptors; an
        // old method failing any of these is kept.
        try {
            try {
                if (!oldMethod.getName().equals(methodName)) {
                    return false;
                }
            } catch (DecodeException e) {
                throw passException(e);
            }

            String oldMethodDesc = oldMethod.getDescriptor();
            try {
                if (!TypeUtil.descriptorMatches(oldMethodDesc, methodDesc)) {
                    return false;
                }
            } catch (DecodeException e) {
                throw passException(e);
            }

            try {
                if (!oldMethodDesc.equals(methodDesc)) {
                    return false;
                }
                // A non-bridge method with the same signature is a clash; a bridge one falls
                // through to be removed, so the new method takes its place.
                if (isNonBridge(oldMethod)) {
                    return true;
                }
            } catch (DecodeException e) {
                throw passException(e);
            }

            // Removes the bridge method just returned by next(), which is why the caller's
            // iterator is passed in.
            methodIt.remove();

            return false;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static boolean isNonBridge(MemberInfo method) {
        try {
            try {
                // For methods, 0x40 is ACC_BRIDGE.
                return ((method.getAccessFlags() & 0x40) == 0);
            } catch (DecodeException e) {
                throw passException(e);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public List getAttributes() {
        return this.attributes;
    }

    /**
     * Returns the first attribute whose name equals name, or null.
     */
    public Attribute2 getAttribute(String name) {
        try {
            ArrayList items = this.attributes;
            int itemsCount = items.size();
            for (int i = 0; i < itemsCount; i++) {
                Attribute2 attr = (Attribute2) items.get(i);
                try {
                    if (attr.getName().equals(name)) {
                        return attr;
                    }
                } catch (DecodeException e) {
                    throw passException(e);
                }
            }
            return null;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public Attribute2 removeAttribute(String name) {
        return Attribute2.removeNamed(this.attributes, name);
    }

    /**
     * Drops a same-named attribute first, so the new one replaces it and sits at the end of the
     * list.
     */
    public void addAttribute(Attribute2 attr) {
        Attribute2.removeNamed(this.attributes, attr.getName());
        this.attributes.add(attr);
    }

    /**
     * Returns the name looked up in a stored-name attribute read as a NameTable, or null when the
     * class has no such attribute.
     */
    public String getAttributeString(int k1, char k2, short k3) {
        try {
            // Same packing as setSuperName: k1 in the top 32 bits, then the 16 bits of k2, then
            // the 16 bits of k3.
            long seed = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^
                    cipherSeed;
            long packed = seed ^ 0x42ff1d3af516L;

            int lookupKey1 = (int) (packed >>> 32);
            int lookupKey2 = (int) (packed << 32 >>> 40);
            int lookupKey3 = (int) (packed << 56 >>> 56);

            NameTable sourceFile = (NameTable) getAttribute(decryptString(27378, 0x4646e7737b05c251L ^ seed));

            try {
                if (sourceFile == null) {
                    return null;
                }
            } catch (DecodeException e) {
                throw passException(e);
            }
            return sourceFile.lookupName(lookupKey1, lookupKey2, (byte) lookupKey3);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads the class-file structure in format order; with flag null it reads magic, versions,
     * pool, flags, this/super indices and interfaces, then fields, methods and attributes.
     */
    private void readClass(int k1, DataInputStream in, byte k2, int k3) throws IOException {
        // Packs k1 into the top 32 bits, the byte k2 into bits 31..24 and the low 24 bits of k3.
        long seed = ((long) k1 << 32 | (long) k2 << 56 >>> 32 | (long) k3 << 40 >>> 40) ^ cipherSeed;

        long packed = seed ^ 0x4b8e7e1d38c6L;

        int attributeKey1 = (int) (packed >>> 32);
        int attributeKey2 = (int) (packed << 32 >>> 32);

        // the checks on flag and on the key parts steer the reading order
        Attribute2[] flag = BaseErrors.defaultAttributes();

        // -889275714 is 0xCAFEBABE as a signed int, the class-file magic.
        int magic = in.readInt();
        if (flag == null) {
            if (magic != -889275714) {
                // The message ends with the magic actually read, in hex.
                throw new IOException(decryptString(26326, 0x53e265a5554a6fbbL ^ seed) + Integer.toHexString(magic));
            }
            // The format stores the minor version before the major one.
            this.minorVersion = in.readUnsignedShort();
            this.majorVersion = in.readUnsignedShort();

            this.constantPool = new ConstantPool2(in);

            this.accessFlags = in.readUnsignedShort();
            this.thisClassIndex = in.readUnsignedShort();
            this.constantPool.setSize(this.thisClassIndex);
            this.superClassIndex = in.readUnsignedShort();

            int interfaceCount = in.readUnsignedShort();

            // A zero count is kept as null, matching writeClass.
            if (interfaceCount == 0) {
                this.interfaceIndices = null;
            } else {
                this.interfaceIndices = new int[interfaceCount];
                int interfaceIndex = 0;
                while (interfaceIndex < interfaceCount) {
                    if (k3 >= 0) {
                        this.interfaceIndices[interfaceIndex] = in.readUnsignedShort();
                        interfaceIndex++;
                    }
                }
            }
        }

        // Every field, method and attribute is read against this one pool.
        ConstantPool2 classPool = this.constantPool;
        int count = in.readUnsignedShort();

        this.fields = new ArrayList();
        fieldsRead:
        {
            for (int i = 0; i < count; i++) {
                appendField(new ClassFile(classPool, in));
                if (flag != null) {
                    if (k1 >= 0) {
                        break fieldsRead;
                    }
                    while (k2 >= 0) {
                    }
                    break;
                }
            }

            // The method count follows the last field in the stream.
            count = in.readUnsignedShort();

            this.methods = new ArrayList();
        }

        methodsRead:
        {
            for (int i = 0; i < count; i++) {
                appendMethod(new MemberInfo(classPool, in));
                if (flag != null) {
                    if (k1 > 0) {
                        break methodsRead;
                    }
                    while (k2 >= 0) {
                    }
                    break;
                }
            }

            this.attributes = new ArrayList();
            // The attribute count follows the last method.
            count = in.readUnsignedShort();
        }

        for (int i = 0; i < count; i++) {
            // Goes through addAttribute, so a later attribute with a repeated name replaces the
            // earlier one.
            addAttribute(Attribute2.readAttribute(attributeKey1, attributeKey2, classPool, in));

            if (flag != null) {
                if (k3 >= 0) {
                    return;
                }
                while (true) {
                }
            }
        }

        // Resolved last, once the pool and this class's index are known.
        this.className = this.constantPool.getClassName(this.thisClassIndex);
    }

    /**
     * Writes the fields in the same order readClass reads them; each count is written with
     * writeShort, so only its low 16 bits are kept.
     */
    public void writeClass(DataOutputStream out) throws IOException {
        try {
            out.writeInt(-889275714);

            out.writeShort(this.minorVersion);
            out.writeShort(this.majorVersion);

            this.constantPool.writeTo(out);

            out.writeShort(this.accessFlags);
            out.writeShort(this.thisClassIndex);
            out.writeShort(this.superClassIndex);

            // Null indices are written as a zero interface count.
            int interfaceCount = (this.interfaceIndices == null) ? 0 : this.interfaceIndices.length;

            out.writeShort(interfaceCount);
            try {
                for (int i = 0; i < interfaceCount; i++) {
                    out.writeShort(this.interfaceIndices[i]);
                }
            } catch (IOException e) {
                throw passException(e);
            }

            ArrayList items = this.fields;
            int itemsCount = items.size();
            out.writeShort(itemsCount);
            for (int i = 0; i < itemsCount; i++) {
                ClassFile field = (ClassFile) items.get(i);

                field.writeTo(out);
            }

            items = this.methods;
            itemsCount = items.size();
            out.writeShort(itemsCount);
            for (int i = 0; i < itemsCount; i++) {
                MemberInfo method = (MemberInfo) items.get(i);

                method.write(out);
            }

            // The attribute count goes first, then Attribute2.writeAll writes each attribute.
            out.writeShort(this.attributes.size());

            Attribute2.writeAll(this.attributes, out);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public int getMajorVersion() {
        return this.majorVersion;
    }

    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    public int getMinorVersion() {
        return this.minorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    /**
     * Sets the version to 49.0 (JAVA_5_MAJOR, minor 0).
     */
    public void resetVersion() {
        this.majorVersion = JAVA_5_MAJOR;
        this.minorVersion = 0;
    }

    /**
     * Returns its argument unchanged, so "throw passException(e)" rethrows the same exception.
     */
    private static Exception passException(Exception e) {
        return e;
    }

    /**
     * Decodes modified UTF-8: a byte below 0xC0 is taken as one char, 0xC0..0xDF starts a two-byte
     * form, and higher bytes a three-byte form; e.g. 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
     */
    private static String decodeModifiedUtf8(byte[] buf) {
        char[] charBuffer = new char[buf.length];
        int charIndex = 0;
        int pos = 0;
        while (pos < buf.length) {
            int firstByte = buf[pos] & 0xFF;
            if (firstByte < 192) {
                charBuffer[charIndex++] = (char) firstByte;
            } else if (firstByte < 224) {
                charBuffer[charIndex++] = (char) ((firstByte & 0x1F) << '\006' | buf[++pos] & 0x3F);
            } else if (pos < buf.length - 2) {
                charBuffer[charIndex++] = (char) ((firstByte & 0xF) << '\f' | (buf[++pos] & 0x3F) << 6 | buf[++pos] & 0x3F);
            }
            pos++;
        }
        return new String(charBuffer, 0, charIndex);
    }

    /**
     * Returns the string at a slot derived from idx and key, deciphering it on first use and
     * returning the cached result afterwards.
     */
    private static String decryptString(int idx, long key) {
        try {
            // The slot is idx XOR the low 15 bits of key XOR a fixed constant, so idx and key
            // together choose the entry.
            int elementID = idx ^ (int) (key & 0x7FFFL) ^ 0x4755;

            if (decryptedStrings[elementID] == null) {
                Object[] objects;
                try {
                    // Cipher objects are kept per thread id and created on a thread's first call.
                    Long t = Long.valueOf(Thread.currentThread().getId());

                    objects = (Object[]) stringCache.get(t);
                    if (objects == null) {
                        objects = new Object[3];
                        objects[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        objects[1] = SecretKeyFactory.getInstance("DES");
                        objects[2] = new IvParameterSpec(new byte[8]);
                        stringCache.put(t, objects);
                    }
                } catch (Exception e) {
                    // Any failure while setting up the cipher objects is wrapped in a
                    // RuntimeException.
                    throw new RuntimeException("selrovo/er", e);
                }

                // Same big-endian key-byte layout as the static initializer.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (int) (key >>> (7 << 3));
                for (int i1 = 1; i1 < 8; i1++) {
                    keyBytes[i1] = (byte) (int) (key << (i1 << 3) >>> (7 << 3));
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretkey = ((SecretKeyFactory) objects[1]).generateSecret(spec);
                ((Cipher) objects[0]).init(2, secretkey, (IvParameterSpec) objects[2]);

                byte[] bytes = encryptedStrings[elementID].getBytes("ISO-8859-1");

                // The result is stored, so later calls for the same slot skip deciphering.
                decryptedStrings[elementID] = decodeModifiedUtf8(((Cipher) objects[0]).doFinal(bytes));
            }
            return decryptedStrings[elementID];
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows any throwable, checked ones included, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable escapes as it is, even checked
        // ones; the RuntimeException return type only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
