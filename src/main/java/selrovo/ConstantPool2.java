/*
 * Keeps the entries of a class-file constant pool twice: in slot order in items, and keyed by
 * value in entries. Every add first looks for an equal entry and returns its slot. Entries are
 * read from a stream by the constructor and written back by writeTo. replaceName and remapNames
 * rewrite entries in place, and copyEntry copies into another pool, recursing through referenced
 * entries via each entry's merge. The slot of the this-class entry is kept separately and is
 * returned by size.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * The class-file constant pool: reads and writes it, adds entries without duplicates, looks entries up,
 * copies entries into another pool with class renaming, and prints it. Entry 0 is unused; long and double
 * entries take two slots.
 */
public final class ConstantPool2 {
    /**
     * Class-file tag values. The other tags are written as literals in the switch: 3 to 6 numbers,
     * 15 method handle, 17 and 18 dynamic, 19 module and 20 package.
     */
    static final int CLASS = 7, FIELDREF = 9, METHODREF = 10, INTERFACE_METHODREF = 11, NAME_AND_TYPE = 12;

    /**
     * Maps slot to entry. A null fills slot 0 and the second slot of each long and double.
     */
    private final PagedArray items = new PagedArray();
    /**
     * Maps each entry to itself so an equal entry can be found by value. Equality ignores the
     * slot, so a new entry matches one already stored.
     */
    private final HashMap entries = new HashMap();
    private int thisClassIndex;

    /** A new pool holding the class entry of the named class. */
    public ConstantPool2(String thisClassName) {
        // Reserves slot 0, so the class name's Utf8 entry takes slot 1 and the class entry takes
        // slot 2.
        items.add(null);
        thisClassIndex = addClass(thisClassName);
    }

    public ConstantPool2(DataInputStream in) throws IOException {
        // The count includes slot 0, so the loop stops once items has reached it.
        int count = in.readUnsignedShort();
        items.add(null);
        while (items.size() < count) {
            // Each entry remembers its slot, which add returns when a later equal entry is
            // requested.
            int index = items.size();
            int tag = in.readUnsignedByte();
            AbstractNode2 entry;
            switch (tag) {
                case Utf8Entry.TAG:
                    entry = new Utf8Entry(in, index);
                    break;
                case StringRefEntry.TAG:
                    entry = new StringRefEntry(in, index);
                    break;
                case MethodTypeInfo.TAG:
                    entry = new MethodTypeInfo(in, index);
                    break;
                case 3:
                    entry = new NumberEntry(tag, in.readInt(), index);
                    break;
                case 4:
                    entry = new NumberEntry(tag, in.readFloat(), index);
                    break;
                case 5:
                    entry = new NumberEntry(tag, in.readLong(), index);
                    break;
                case 6:
                    entry = new NumberEntry(tag, in.readDouble(), index);
                    break;
                case CLASS:
                case 19:
                case 20:
                    // Class, module and package entries hold a single name index; second stays 0.
                    entry = new RefEntry(tag, in.readUnsignedShort(), 0, index);
                    break;
                case 15:
                    // A method handle stores a one-byte reference kind, followed by a two-byte
                    // reference index.
                    entry = new RefEntry(tag, in.readUnsignedByte(), in.readUnsignedShort(), index);
                    break;
                case FIELDREF:
                case METHODREF:
                case INTERFACE_METHODREF:
                case NAME_AND_TYPE:
                case 17:
                case 18:
                    entry = new RefEntry(tag, in.readUnsignedShort(), in.readUnsignedShort(), index);
                    break;
                default:
                    throw new IOException(String.valueOf(tag));
            }
            items.add(entry);
            // If the stream holds duplicate entries, the map keeps the first one, so later adds
            // reuse the lowest slot.
            if (!entries.containsKey(entry)) {
                entries.put(entry, entry);
            }
            // Long and double take two slots. The null keeps later indexes aligned, e.g. a long at
            // 5 makes the next entry 7.
            if (tag == 5 || tag == 6) {
                items.add(null);
            }
        }
    }

    private int add(AbstractNode2 entry) {
        // Lookup is by value; the slot set on the new entry plays no part.
        AbstractNode2 old = (AbstractNode2) entries.get(entry);
        if (old != null) {
            return old.slot;
        }
        // A new entry takes the next free slot, at the end of items.
        entry.slot = items.size();
        items.add(entry);
        entries.put(entry, entry);
        // getSize returns the tag, so this reserves the extra slot for tags 5 and 6, long and
        // double.
        if (entry.getSize() == 5 || entry.getSize() == 6) {
            items.add(null);
        }
        return entry.slot;
    }

    AbstractNode2 getItem(int index) {
        return items.get(index);
    }

    /** The tag of the entry at the index. */
    public int getTag(int index) {
        return getItem(index).getSize();
    }

    /** The this-class entry's index. */
    public int size() {
        // Returns the this-class index, not the number of entries.
        return thisClassIndex;
    }

    public void setSize(int thisClass) {
        thisClassIndex = thisClass;
    }

    public int addUtf8(String text) {
        return add(new Utf8Entry(text, 0));
    }

    public int indexOf(String text) {
        // Adds the Utf8 entry when it is absent, so this lookup never misses but may grow the
        // pool.
        return addUtf8(text);
    }

    public int addString(String text) {
        return add(new StringRefEntry(addUtf8(text), 0));
    }

    /** Adds a class entry; the name may be given with dots or slashes. */
    public int addClass(String name) {
        // Both spellings reach the same entries, e.g. java.lang.String and java/lang/String return
        // the same slot.
        return add(new RefEntry(CLASS, addUtf8(name.replace('.', '/')), 0, 0));
    }

    public int addClassInfo(String name) {
        return addClass(name);
    }

    public int add(String name) {
        return addClass(name);
    }

    public int addNameAndType(String name, String type) {
        return addNameAndType(addUtf8(name), addUtf8(type));
    }

    public int addNameAndType(int name, int type) {
        return add(new RefEntry(NAME_AND_TYPE, name, type, 0));
    }

    public int addFieldref(int classInfo, String name, String type) {
        return add(new RefEntry(FIELDREF, classInfo, addNameAndType(name, type), 0));
    }

    public int addMethodref(int classInfo, String name, String type) {
        return addMethodref(classInfo, addNameAndType(name, type));
    }

    public int addMethodrefInfo(int classInfo, String name, String type) {
        return addMethodref(classInfo, name, type);
    }

    public int addMethodref(int classInfo, int nameAndType) {
        return add(new RefEntry(METHODREF, classInfo, nameAndType, 0));
    }

    public int addMethodRef(int classInfo, int nameAndType) {
        return addMethodref(classInfo, nameAndType);
    }

    public int addInterfaceMethodref(int classInfo, int nameAndType) {
        return add(new RefEntry(INTERFACE_METHODREF, classInfo, nameAndType, 0));
    }

    public int addInteger(int value) {
        return add(new NumberEntry(3, value, 0));
    }

    public int addIntegerInfo(int value) {
        return addInteger(value);
    }

    public int indexFor(int value) {
        return addInteger(value);
    }

    public int addFloat(float value) {
        return add(new NumberEntry(4, value, 0));
    }

    public int addLong(long value) {
        return add(new NumberEntry(5, value, 0));
    }

    public int addDouble(double value) {
        return add(new NumberEntry(6, value, 0));
    }

    public int addMethodType(int descriptor) {
        return add(new MethodTypeInfo(descriptor, 0));
    }

    public String getUtf8(int index) {
        // The slot must hold a Utf8 entry, or the cast fails.
        return ((Utf8Entry) getItem(index)).value;
    }

    public String getString(int index) {
        return getUtf8(index);
    }

    /** The class entry's name with dots, or null for index 0. */
    public String getClassName(int index) {
        if (index == 0) {
            return null;
        }
        // For a class entry, first is the name's Utf8 index. Slashes become dots, e.g.
        // java/lang/String gives java.lang.String.
        return getUtf8(ref(index).first).replace('/', '.');
    }

    public String getClassName() {
        return getClassName(thisClassIndex);
    }

    public int getIntegerInfo(int index) {
        return ((NumberEntry) getItem(index)).value.intValue();
    }

    private RefEntry ref(int index) {
        return (RefEntry) getItem(index);
    }

    /** The name index of a name-and-type entry. */
    public int getNameIndex(int index) {
        return ref(index).first;
    }

    /** The descriptor index of a name-and-type entry. */
    public int getDescriptorIndex(int index) {
        return ref(index).second;
    }

    /** The name-and-type index of a field or method reference. */
    public int getNameAndTypeIndex(int index) {
        return ref(index).second;
    }

    public int getNameAndType(int index) {
        return getNameAndTypeIndex(index);
    }

    public String getFieldrefName(int index) {
        // Follows the reference to its name-and-type and then to the Utf8 name.
        return getUtf8(getNameIndex(getNameAndTypeIndex(index)));
    }

    public String getFieldrefClassName(int index) {
        return getClassName(ref(index).first);
    }

    public String getFieldrefType(int index) {
        return getUtf8(getDescriptorIndex(getNameAndTypeIndex(index)));
    }

    /** The owner of the member reference at the index if the member has the name and descriptor, else null; the caller checks the owner. */
    public String findMemberOwner(String memberName, String descriptor, int index) {
        // Returns the owner only when both name and descriptor match, in dotted form as
        // getClassName gives it.
        return getFieldrefName(index).equals(memberName) && getFieldrefType(index).equals(descriptor) ? getFieldrefClassName(index) : null;
    }

    /** Copies the entry at the index, and what it refers to, into the destination pool; returns its index there. */
    public int copyEntry(int index, ConstantPool2 dest, Map classMap) {
        // Index 0 maps to 0, so an absent reference, such as a class with no superclass, stays
        // absent in the destination.
        return index == 0 ? 0 : getItem(index).merge(this, dest, classMap);
    }

    public int copyConstant(int index, ConstantPool2 dest, Map classMap) {
        return copyEntry(index, dest, classMap);
    }

    public int remap(int index, ConstantPool2 dest, Map classMap) {
        return copyEntry(index, dest, classMap);
    }

    /** Renames a class (names with slashes) in every entry. */
    public void replaceName(String oldName, String newName) {
        // The size is re-read on each pass, so Utf8 entries added by collect during the loop are
        // visited too. Slot 0 and padding slots are skipped.
        for (int i = 1; i < items.size(); i++) {
            AbstractNode2 entry = getItem(i);
            if (entry != null) {
                // collect may add Utf8 entries to this pool and re-key the entry in entries.
                entry.collect(this, oldName, newName, entries);
            }
        }
    }

    /** Renames classes (names with slashes, old to new) in every entry. */
    public void remapNames(Map classMap) {
        for (int i = 1; i < items.size(); i++) {
            AbstractNode2 entry = getItem(i);
            if (entry != null) {
                entry.collectAll(this, classMap, entries);
            }
        }
    }

    public void writeTo(DataOutputStream out) throws IOException {
        // The count includes slot 0 and the padding slots, matching what the constructor reads
        // back.
        out.writeShort(items.size());
        for (int i = 1; i < items.size(); i++) {
            AbstractNode2 entry = getItem(i);
            if (entry != null) {
                entry.write(out);
            }
        }
    }

    /** Prints each entry with its index; the first three arguments only carry keys. */
    public void print(short k1, int k2, char k3, PrintWriter out) {
        for (int i = 1; i < items.size(); i++) {
            AbstractNode2 entry = getItem(i);
            if (entry != null) {
                out.print(i);
                out.print(' ');
                entry.print(k2, k3, out, k1);
            }
        }
        out.flush();
    }

    private static String renamed(String name, String oldName, String newName) {
        // An exact match renames a plain class name. An array name such as [Lold; goes through
        // descriptor replacement, and any other name is kept.
        if (name.equals(oldName)) {
            return newName;
        }
        return name.charAt(0) == '[' ? TypeUtil.replaceClassName(name, oldName, newName) : name;
    }

    private static String remapped(String name, Map classMap) {
        // A null map leaves every name unchanged, which lets merge copy entries without renaming.
        if (classMap == null) {
            return name;
        }
        if (name.charAt(0) == '[') {
            return TypeUtil.remapDescriptor(name, classMap);
        }
        // Names absent from the map stay as they are.
        String newName = (String) classMap.get(name);
        return newName == null ? name : newName;
    }

    /** Integer, float, long and double entries. */
    static final class NumberEntry extends AbstractNode2 {
        final int tag;
        final Number value;

        NumberEntry(int tag, Number value, int index) {
            super(index);
            this.tag = tag;
            this.value = value;
        }

        @Override
        public int hashCode() {
            // Hashes only the value while equals also checks the tag, e.g. int 1 and long 1 share
            // a hash but stay distinct entries.
            return value.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            // Float and Double equals compare bit patterns, so NaN entries match each other while
            // 0.0 and -0.0 stay distinct.
            return other instanceof NumberEntry && ((NumberEntry) other).tag == tag
                    && ((NumberEntry) other).value.equals(value);
        }

        @Override
        public int getSize() {
            return tag;
        }

        @Override
        public int merge(ConstantPool2 source, ConstantPool2 target, Map map) {
            // Numbers hold no indexes, so the copy is an equal entry added to target.
            return target.add(new NumberEntry(tag, value, 0));
        }

        @Override
        public void write(DataOutputStream out) throws IOException {
            out.writeByte(tag);
            if (tag == 3) {
                out.writeInt(value.intValue());
            } else if (tag == 4) {
                // Raw bits keep the exact NaN pattern that was read.
                out.writeInt(Float.floatToRawIntBits(value.floatValue()));
            } else if (tag == 5) {
                out.writeLong(value.longValue());
            } else {
                out.writeLong(Double.doubleToRawLongBits(value.doubleValue()));
            }
        }

        @Override
        public void print(int k1, char k2, PrintWriter out, int k3) {
            out.println(tag + " " + value);
        }
    }

    /**
     * Entries made of one or two indexes: class, module and package (name), name-and-type (name, descriptor),
     * field and method references (class, name-and-type), method handle (kind, reference) and the dynamic
     * entries (bootstrap method, name-and-type).
     */
    static final class RefEntry extends AbstractNode2 {
        final int tag;
        int first;
        int second;

        RefEntry(int tag, int first, int second, int index) {
            super(index);
            this.tag = tag;
            this.first = first;
            this.second = second;
        }

        @Override
        public int hashCode() {
            // Combines the tag and both indexes, consistent with equals.
            return (tag * 31 + first) * 31 + second;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof RefEntry && ((RefEntry) other).tag == tag && ((RefEntry) other).first == first
                    && ((RefEntry) other).second == second;
        }

        @Override
        public int getSize() {
            return tag;
        }

        @Override
        public void collect(ConstantPool2 pool, String oldName, String newName, HashMap cache) {
            // Only class and name-and-type entries hold names; references reach them by index and
            // need no change.
            if (tag == CLASS) {
                String name = pool.getUtf8(first);
                update(pool, first, renamed(name, oldName, newName), cache);
            } else if (tag == NAME_AND_TYPE) {
                String type = pool.getUtf8(second);
                // Replaces class names inside the descriptor; the member name index is left as is.
                updateType(pool, TypeUtil.replaceClassName(type, oldName, newName), cache);
            }
        }

        @Override
        public void collectAll(ConstantPool2 pool, Map classMap, HashMap cache) {
            if (tag == CLASS) {
                update(pool, first, remapped(pool.getUtf8(first), classMap), cache);
            } else if (tag == NAME_AND_TYPE) {
                updateType(pool, TypeUtil.remapDescriptor(pool.getUtf8(second), classMap), cache);
            }
        }

        private void update(ConstantPool2 pool, int oldIndex, String name, HashMap cache) {
            if (!name.equals(pool.getUtf8(oldIndex))) {
                // hashCode depends on first, so the entry leaves the map before the change and
                // returns after it. Changing it while stored would make it impossible to find.
                cache.remove(this);
                // The old Utf8 entry stays in the pool; only this entry's index moves.
                first = pool.addUtf8(name);
                cache.put(this, this);
            }
        }

        private void updateType(ConstantPool2 pool, String type, HashMap cache) {
            if (!type.equals(pool.getUtf8(second))) {
                cache.remove(this);
                second = pool.addUtf8(type);
                cache.put(this, this);
            }
        }

        @Override
        public int merge(ConstantPool2 source, ConstantPool2 target, Map map) {
            switch (tag) {
                case CLASS:
                    // The remapped name is added through addClass, which deduplicates it in
                    // target.
                    return target.addClass(remapped(source.getUtf8(first), map));
                case 19:
                case 20:
                    // Module and package names are copied without renaming.
                    return target.add(new RefEntry(tag, target.addUtf8(source.getUtf8(first)), 0, 0));
                case NAME_AND_TYPE:
                    // Keeps the member name and remaps the descriptor only when a map is given.
                    return target.addNameAndType(source.getUtf8(first),
                            map == null ? source.getUtf8(second) : TypeUtil.remapDescriptor(source.getUtf8(second), map));
                case 15:
                case 17:
                case 18:
                    // first is kept unchanged (for a method handle, its kind byte); only second is
                    // copied as an entry into target.
                    return target.add(new RefEntry(tag, first, source.copyEntry(second, target, map), 0));
                default:
                    // Field, method and interface method references copy both indexes recursively,
                    // e.g. a method reference copies its class and its name-and-type.
                    return target.add(new RefEntry(tag, source.copyEntry(first, target, map),
                            source.copyEntry(second, target, map), 0));
            }
        }

        @Override
        public void write(DataOutputStream out) throws IOException {
            out.writeByte(tag);
            if (tag == 15) {
                out.writeByte(first);
            } else {
                out.writeShort(first);
            }
            // Single-index entries end after first; all others write a second two-byte index.
            if (tag != CLASS && tag != 19 && tag != 20) {
                out.writeShort(second);
            }
        }

        @Override
        public void print(int k1, char k2, PrintWriter out, int k3) {
            out.println(tag + " #" + first + (tag == CLASS || tag == 19 || tag == 20 ? "" : ", #" + second));
        }
    }
}
