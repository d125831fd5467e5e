/*
 * read parses one attribute from a stream: the u2 name index picks a subclass by its pool name,
 * and unknown names fall back to a raw Attribute2. The static list helpers copy, find, remove,
 * write, size and rename whole attribute lists, and each treats a null list as empty. Many methods
 * are aliases that delegate to getInfo, setInfo, copyAll, remove or the rename and remap helpers,
 * so overriding the targets changes the aliases too.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The attribute_info base: a name index into the constant pool plus the raw info bytes. Subclasses give the
 * standard attributes their own views; {@link #read} hands each attribute to its class by name.
 * The name also serves the obfuscator's static flag holder ({@link #isActive}, {@link #current},
 * {@link #isEnabled}).
 */
public class Attribute2 {
    /**
     * nameIndex is resolved against this pool, and copy rebinds the attribute to another pool.
     */
    protected ConstantPool2 constPool;
    /**
     * Index of the pool entry naming the attribute; getName looks it up on each call.
     */
    int nameIndex;
    /**
     * Body bytes only, without the 6-byte header. It is null after the name-only constructor until
     * setInfo supplies bytes, and getLength and write dereference it.
     */
    byte[] info;

    /**
     * Static, so it is shared by all attributes. It starts false and changes only through
     * setEnabled.
     */
    private static boolean enabled;
    private static Object[] guard;

    protected Attribute2(ConstantPool2 pool, int nameIndex, byte[] info) {
        this.constPool = pool;
        this.nameIndex = nameIndex;
        this.info = info;
    }

    /**
     * Leaves info null, so setInfo must supply bytes before getLength or write runs.
     */
    protected Attribute2(ConstantPool2 pool, String name) {
        this(pool, name, (byte[]) null);
    }

    public Attribute2(ConstantPool2 pool, String name, byte[] info) {
        // Registers the name through addUtf8 and keeps the index it returns.
        this(pool, pool.addUtf8(name), info);
    }

    protected Attribute2(ConstantPool2 pool, int nameIndex, DataInputStream in) throws IOException {
        // read has already consumed the name index, so the stream sits at the u4 length, which
        // sizes the buffer. readFully throws EOFException if fewer bytes remain.
        this(pool, nameIndex, new byte[in.readInt()]);
        in.readFully(this.info);
    }

    public String getName() {
        return constPool.getUtf8(nameIndex);
    }

    public ConstantPool2 getConstantPool() {
        return constPool;
    }

    public ConstantPool2 getConstPool() {
        return constPool;
    }

    public ConstantPool2 getPool() {
        return constPool;
    }

    /** The info bytes; the arguments only carry keys. */
    public byte[] getInfo(byte k1, long k2) {
        // Returns the field itself, so edits to the array show in the attribute.
        return info;
    }

    public byte[] getData(byte k1, long k2) {
        return getInfo(k1, k2);
    }

    public byte[] getContent(byte k1, long k2) {
        return getInfo(k1, k2);
    }

    public byte[] decodeBytes(byte k1, long k2) {
        return getInfo(k1, k2);
    }

    public byte[] fetchBytes(byte k1, long k2) {
        return getInfo(k1, k2);
    }

    /** Replaces the info bytes; the other arguments only carry keys. */
    public void setInfo(int k1, byte[] newInfo, byte k2, int k3) {
        // Stores the reference without copying; getLength and write use the new length at once.
        info = newInfo;
    }

    public void setData(int k1, byte[] newInfo, byte k2, int k3) {
        setInfo(k1, newInfo, k2, k3);
    }

    public void setContent(int k1, byte[] newInfo, byte k2, int k3) {
        setInfo(k1, newInfo, k2, k3);
    }

    public void storeBytes(int k1, byte[] newInfo, byte k2, int k3) {
        setInfo(k1, newInfo, k2, k3);
    }

    public int getLength() {
        // Six header bytes are a u2 name index plus a u4 length, so a 2-byte body gives 8.
        return info.length + 6;
    }

    void write(DataOutputStream out) throws IOException {
        // The layout mirrors the stream constructor: u2 name index, u4 length, then the body.
        out.writeShort(nameIndex);
        out.writeInt(info.length);
        // An empty body writes only its length of 0.
        if (info.length > 0) {
            out.write(info);
        }
    }

    /** A copy of this attribute for another pool, class names renamed by the map; the last three arguments only carry keys. */
    public Attribute2 copy(ConstantPool2 newPool, Map classMap, byte k1, int k2, int k3) {
        // The base copy re-adds the name to the new pool and clones the bytes, ignoring classMap
        // and the keys. Subclasses whose bodies hold pool indexes override it to translate them,
        // as the ConstantValue attribute does.
        return new Attribute2(newPool, getName(), info.clone());
    }

    /**
     * These hooks do nothing in the base because raw bytes are not interpreted. The list helpers
     * call them on each element.
     */
    void renameMembers(String oldName, String newName) {
    }

    void remapMembers(Map classMap) {
    }

    void remapAll(Map classMap) {
    }

    static Attribute2 read(int k1, int k2, ConstantPool2 pool, DataInputStream in) throws IOException {
        // The name index is consumed here, so each constructor below starts reading at the u4
        // length.
        int nameIndex = in.readUnsignedShort();
        String name = pool.getUtf8(nameIndex);
        // Names are tested in order and the first match wins. Where two names share a branch, both
        // map to one class.
        if (name.equals(CodeAttribute2.ATTRIBUTE_NAME)) {
            // Only this branch receives the keys; k2 is passed both narrowed to a byte and whole.
            return new CodeAttribute2(k1, pool, nameIndex, in, (byte) k2, k2);
        } else if (name.equals(CodeAttribute.label)) {
            return new CodeAttribute(pool, nameIndex, in);
        } else if (name.equals(ClassSource.label)) {
            return new ClassSource(pool, nameIndex, in);
        } else if (name.equals(ObfuscatedLookupTable.ATTRIBUTE_NAME)) {
            return new ObfuscatedLookupTable(pool, nameIndex, in);
        } else if (name.equals(EncryptedTextNode.displayName)) {
            return new EncryptedTextNode(pool, nameIndex, in);
        } else if (name.equals(LocalVariableTableAttribute.primaryText)
                || name.equals(LocalVariableTableAttribute.secondaryText)) {
            return new LocalVariableTableAttribute(pool, nameIndex, in);
        } else if (name.equals(LocalVariableTypeTableAttribute.primaryText)
                || name.equals(LocalVariableTypeTableAttribute.secondaryText)) {
            return new LocalVariableTypeTableAttribute(pool, nameIndex, in);
        } else if (name.equals(CipherBackedText.openDelimiter)
                || name.equals(CipherBackedText.closeDelimiter)) {
            return new CipherBackedText(pool, nameIndex, in);
        } else if (name.equals(NameTable.label)) {
            return new NameTable(pool, nameIndex, in);
        } else if (name.equals(StringPoolEntry.label)) {
            return new StringPoolEntry(pool, nameIndex, in);
        } else if (name.equals(StringPoolEntry2.tag)) {
            return new StringPoolEntry2(pool, nameIndex, in);
        } else if (name.equals(StringTable.label)) {
            return new StringTable(pool, nameIndex, in);
        } else if (name.equals(MemberRef.TYPE_NAME)) {
            return new MemberRef(pool, nameIndex, in);
        } else if (name.equals(ConstantInstruction.VISIBLE) || name.equals(ConstantInstruction.INVISIBLE)) {
            return new ConstantInstruction(pool, nameIndex, in);
        } else if (name.equals(Expression.NAME)) {
            return new Expression(pool, nameIndex, in);
        } else if (name.equals(Attribute3.NAME)) {
            return new Attribute3(pool, nameIndex, in);
        } else if (name.equals(EncryptedAttribute.label)) {
            return new EncryptedAttribute(pool, nameIndex, in);
        } else if (name.equals(DefaultValueAttribute.NAME)) {
            return new DefaultValueAttribute(pool, nameIndex, in);
        }
        // Unrecognised names keep their body as raw bytes, so copy and write carry it over
        // unchanged.
        return new Attribute2(pool, nameIndex, in);
    }

    static Attribute2 readAttribute(int k1, int k2, ConstantPool2 pool, DataInputStream in) throws IOException {
        return read(k1, k2, pool, in);
    }

    static ArrayList copyAll(List list, short k1, int k2, char k3, ConstantPool2 newPool) {
        // A null list yields an empty list, not null. Each copy gets a null class map.
        ArrayList copies = new ArrayList();
        if (list != null) {
            for (Object attr : list) {
                // Casting k1 from short to byte keeps only its low 8 bits.
                copies.add(((Attribute2) attr).copy(newPool, null, (byte) k1, k2, k3));
            }
        }
        return copies;
    }

    static ArrayList relinkAll(List list, short k1, int k2, char k3, ConstantPool2 newPool) {
        return copyAll(list, k1, k2, k3, newPool);
    }

    static ArrayList rebindAll(List list, int k1, int k2, int k3, ConstantPool2 newPool) {
        // The casts keep only the low 16 bits of k1 and k3.
        return copyAll(list, (short) k1, k2, (char) k3, newPool);
    }

    /**
     * Linear search for the first attribute with a matching name. It returns null when the list is
     * null or nothing matches.
     */
    static Attribute2 find(List list, String name) {
        if (list != null) {
            for (Object attr : list) {
                if (((Attribute2) attr).getName().equals(name)) {
                    return (Attribute2) attr;
                }
            }
        }
        return null;
    }

    static Attribute2 remove(List list, String name) {
        Attribute2 attr = find(list, name);
        if (attr != null) {
            // Only the first match is removed, so a later attribute with the same name stays in
            // the list.
            list.remove(attr);
        }
        return attr;
    }

    static Attribute2 removeNamed(List list, String name) {
        return remove(list, name);
    }

    /**
     * Writes the attributes in list order. No attributes_count is written, so that count must
     * already precede these bytes.
     */
    static void writeAll(List list, DataOutputStream out) throws IOException {
        if (list != null) {
            for (Object attr : list) {
                ((Attribute2) attr).write(out);
            }
        }
    }

    /**
     * Sums getLength, header included, without the u2 count. Bodies of 2 and 10 bytes give 8 + 16
     * = 24.
     */
    static int lengthOf(List list) {
        int length = 0;
        if (list != null) {
            for (Object attr : list) {
                length += ((Attribute2) attr).getLength();
            }
        }
        return length;
    }

    /**
     * Calls each element's renameMembers; base attributes ignore it.
     */
    static void renameAll(List list, String oldName, String newName) {
        if (list != null) {
            for (Object attr : list) {
                ((Attribute2) attr).renameMembers(oldName, newName);
            }
        }
    }

    static void renameMemberIn(List list, String oldName, String newName) {
        renameAll(list, oldName, newName);
    }

    static void remapNames(List list, Map classMap) {
        if (list != null) {
            for (Object attr : list) {
                ((Attribute2) attr).remapMembers(classMap);
            }
        }
    }

    static void remapMembersIn(List list, Map classMap) {
        remapNames(list, classMap);
    }

    static void remapAll(List list, Map classMap) {
        if (list != null) {
            for (Object attr : list) {
                ((Attribute2) attr).remapAll(classMap);
            }
        }
    }

    static void remapIn(List list, Map classMap) {
        remapAll(list, classMap);
    }

    /**
     * isActive and isEnabled read the same field, so they always agree.
     */
    public static boolean isActive() {
        return enabled;
    }

    public static Object[] current() {
        return guard;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }
}
