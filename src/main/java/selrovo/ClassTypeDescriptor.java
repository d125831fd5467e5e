/*
 * Presents one class of a ClassHolder pool as a TypeInfo over its parsed class file, which is read
 * from the pool's stream on first use and then cached. Fields and methods are wrapped into cached
 * lists the first time they are asked for. Later additions and removals update both the cache and
 * the class file so the two stay in step. Field initializers that cannot become a ConstantValue
 * are queued and compiled into the class initializer and constructors when writeBody emits the
 * class, which then freezes it. Many short, int and char arguments are only keys passed on to
 * checkAccess and other calls.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A class of the pool backed by a class file (ClassFile2). Its members are wrapped lazily:
 * FieldInfo for field_info, MethodWriter for methods and ClassEntry for constructors and the class initializer.
 */
public class ClassTypeDescriptor extends TypeInfo {

    /**
     * Supplies class file streams, resource URLs and other types by name.
     */
    protected ClassHolder pool;
    /**
     * Null until the first lookup; it stays null if reading fails, so the next call tries again.
     */
    protected ClassFile2 classFile;
    /**
     * Set by onInit and by a successful writeBody, cleared by fail.
     */
    private boolean frozen;
    /**
     * Created on first request and then the same table is handed out each time.
     */
    private Hashtable accessorNames;
    private int accessorId;
    /**
     * Null until fields() builds it from the class file's field list.
     */
    private List fields;
    /**
     * Constructors, class initializer and methods in class-file order; null until behaviors()
     * runs.
     */
    private List behaviors;
    /**
     * Pairs of FieldInfo and ExprVisitor waiting to be compiled by writeBody; null when none are
     * pending.
     */
    private List fieldInits;
    /**
     * Handed out through getListener so methods added elsewhere reach the behaviors cache.
     */
    private final ClassListener listener = new ClassListener() {
        public void methodAdded(MethodWriter method) {
            if (behaviors != null) { // else behaviors() reads it from the class file
                behaviors.add(method);
            }
        }
    };

    /** A class of the pool whose class file is read from the pool on first use. */
    public ClassTypeDescriptor(String name, ClassHolder pool) {
        super(name);
        this.pool = pool;
    }

    @Override
    public ClassHolder getContext() {
        return pool;
    }

    @Override
    public ClassFile2 lookup(short k1, int k2, short k3) {
        // Reads the class file once. The stream is closed in the finally block even when parsing
        // fails, and both a missing class file and an I/O error surface as an unchecked
        // RuntimeException, so callers such as file() declare no checked exception.
        if (classFile == null) {
            try {
                InputStream in = pool.openClassfile(getName2());
                // A null stream means the pool has no class file for this name.
                if (in == null) {
                    throw new LoaderException(getName2());
                }
                try {
                    classFile = new ClassFile2(0L, new DataInputStream(in), (short) 0);
                } finally {
                    in.close();
                }
            } catch (LoaderException | IOException e) {
                throw new RuntimeException(e);
            }
        }
        return classFile;
    }

    @Override
    public URL getResource() throws LoaderException {
        URL url = pool.find(getName2());
        // A missing URL is turned into a LoaderException rather than returned as null.
        if (url == null) {
            throw new LoaderException(getName2());
        }
        return url;
    }

    /**
     * Shortcut used by every member below; lookup does not use its key arguments, so zeros are
     * passed.
     */
    private ClassFile2 file() {
        return lookup((short) 0, 0, (short) 0);
    }

    /** Frozen classes (already written or loaded) refuse changes. */
    @Override
    public boolean isWritable() {
        return frozen;
    }

    /** Freezes the class: later changes are refused. */
    @Override
    public void onInit() {
        frozen = true;
    }

    /** Unfreezes the class. */
    @Override
    public void fail(int k1, int k2, short k3) {
        frozen = false;
    }

    /** Whether this is an interface. */
    @Override
    public boolean supports(int k1, int k2, short k3) {
        return file().isInterface();
    }

    /** The class modifiers (Java modifier bits, without ACC_SUPER). */
    @Override
    public int getAccessFlags(int k1, char k2, int k3) {
        // 0x20 is ACC_SUPER, which shares its bit with synchronized among method modifiers, so it
        // is masked off before conversion.
        return AccessFlags.toModifiers(file().getAccessFlags() & ~0x20);
    }

    @Override
    public int priority(int k1, char k2, int k3) {
        return getAccessFlags(k1, k2, k3);
    }

    /** Sets the class modifiers (Java modifier bits). */
    public void setAccessFlags(int flags, short k1, int k2, int k3) {
        checkAccess(k1, k2, (short) k3);
        // Interfaces (0x200) are stored as given, and every other class gets ACC_SUPER (0x20)
        // added back, the bit that getAccessFlags strips. Example: 0x1 (public) is stored as 0x21,
        // while 0x601 (public abstract interface) is stored unchanged.
        file().setAccessFlags((flags & 0x200) != 0 ? flags : flags | 0x20);
    }

    @Override
    public void assign(int flags, short k1, int k2, int k3) {
        setAccessFlags(flags, k1, k2, k3);
    }

    @Override
    public void setName(int k1, short k2, String newName, int k3) {
        // The name kept by the super type is updated first; the class file is renamed only for a
        // non-null name.
        super.setName(k1, k2, newName, k3);
        if (newName != null) {
            file().rename(newName);
        }
    }

    /** The superclass, or null for java.lang.Object. */
    @Override
    public TypeInfo getEnclosingType(char k1, int k2, char k3) throws LoaderException {
        String sup = file().getName();
        if (sup == null) {
            return null;
        }
        // The class-file name is converted by TypeUtil before the pool is asked; a type the pool
        // cannot find propagates as LoaderException.
        return pool.forName(TypeUtil.toClassName(sup));
    }

    /**
     * Shortcut with unused keys; a LoaderException propagates to the caller.
     */
    private TypeInfo superclass() throws LoaderException {
        return getEnclosingType((char) 0, 0, (char) 0);
    }

    /** Sets the superclass. */
    @Override
    public void bind(short k1, int k2, TypeInfo superclass, int k3) throws ProcessingException {
        checkAccess(k1, k2, (short) k3);
        file().setName(superclass.getName2(), k1, k3);
    }

    /** The interfaces this class implements (or an interface extends). */
    @Override
    public TypeInfo[] getDeclaredTypes(int k1, char k2, char k3) throws LoaderException {
        // Each interface name is resolved through the pool, so one unknown interface fails the
        // whole call.
        String[] names = file().getInterfaceNames();
        TypeInfo[] types = new TypeInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            types[i] = pool.forName(TypeUtil.toClassName(names[i]));
        }
        return types;
    }

    /** Replaces the interfaces. */
    @Override
    public void setParameters(long k1, TypeInfo[] types, char k2) {
        // k1 is split into its high 32 bits as a short and its low 32 bits as an int. Example:
        // 0x0000000500000007 gives 5 and 7.
        checkAccess((short) (k1 >>> 32), (int) k1, (short) k2);
        // A null array clears the interfaces by writing an empty name array.
        String[] names = new String[types == null ? 0 : types.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = types[i].getName2();
        }
        file().setInterfaceNames(names);
    }

    /** Adds an interface. */
    @Override
    public void setOwner(short k1, long k2, TypeInfo type) {
        checkAccess(k1, (int) k2, (short) 0);
        // A null type is ignored after the access check.
        if (type != null) {
            file().addInterface(type.getName2());
        }
    }

    /** Whether this class is, extends or implements other. */
    @Override
    public boolean sameAs(int k1, TypeInfo other, short k2, int k3) throws LoaderException {
        // Matches first by identity or equal names, then recursively up the superclass and through
        // each interface; any LoaderException from a lookup propagates.
        if (this == other || getName2().equals(other.getName2())) {
            return true;
        }
        TypeInfo sup = superclass();
        if (sup != null && sup.sameAs(k1, other, k2, k3)) {
            return true;
        }
        TypeInfo[] interfaces = getDeclaredTypes(k1, (char) k2, (char) k3);
        for (int i = 0; i < interfaces.length; i++) {
            if (interfaces[i].sameAs(k1, other, k2, k3)) {
                return true;
            }
        }
        return false;
    }

    /** Whether this class is superclass or one of its subclasses. */
    @Override
    public boolean isAssignableFrom(short k1, int k2, char k3, TypeInfo superclass) {
        try {
            // Walks only the superclass chain, not interfaces; names are compared so that a second
            // TypeInfo for the same class still matches.
            for (TypeInfo type = this; type != null; type = type.getEnclosingType((char) k1, k2, k3)) {
                if (type == superclass || type.getName2().equals(superclass.getName2())) {
                    return true;
                }
            }
        } catch (LoaderException e) {
            // an unknown superclass ends the chain
        }
        return false;
    }

    // ---- annotations (see BaseType.annotations)

    @Override
    public boolean matchesName(int k1, String typeName, short k2, short k3) {
        // Only the count of matches is used, so no pool is passed.
        return BaseType.annotations(file().getAttributes(), typeName, null, false).length > 0;
    }

    @Override
    public Object instantiate(long k1, Class annotationClass, char k2) throws ClassNotFoundException {
        Object[] found = BaseType.annotations(file().getAttributes(), annotationClass.getName(), pool, false);
        // The first match, or null when the class carries no such annotation.
        return found.length == 0 ? null : found[0];
    }

    @Override
    public Object[] getArgs(int k1, short k2, char k3) throws ClassNotFoundException {
        return BaseType.annotations(file().getAttributes(), null, pool, false);
    }

    @Override
    public Object[] getDefaults(char k1, int k2, short k3) {
        // Differs from getArgs only in the final flag passed to BaseType.annotations: true here,
        // false there.
        return BaseType.annotations(file().getAttributes(), null, pool, true);
    }

    // ---- accessor bookkeeping used by the compiler

    public Hashtable getAccessorNames() {
        if (accessorNames == null) {
            accessorNames = new Hashtable();
        }
        return accessorNames;
    }

    public int nextAccessorId() {
        // Returns the current id, then increments it: the first call gives 0 and the next gives 1.
        return accessorId++;
    }

    public ClassListener getListener() {
        return listener;
    }

    // ---- member caches

    private List fields() {
        // Built once with one FieldInfo per class-file field entry; afterwards bindMethod and
        // removeMethod keep this list and the class file in step.
        if (fields == null) {
            fields = new ArrayList();
            List list = file().getFields();
            for (int i = 0; i < list.size(); i++) {
                fields.add(new FieldInfo((ClassFile) list.get(i), this));
            }
        }
        return fields;
    }

    private List behaviors() {
        // Names beginning with '<' (constructors and the class initializer) become ClassEntry, and
        // every other method becomes MethodWriter, with order preserved.
        if (behaviors == null) {
            behaviors = new ArrayList();
            List list = file().getMethods();
            for (int i = 0; i < list.size(); i++) {
                MemberInfo m = (MemberInfo) list.get(i);
                if (m.getName().startsWith("<")) {
                    behaviors.add(new ClassEntry(m, this));
                } else {
                    behaviors.add(new MethodWriter(m, this));
                }
            }
        }
        return behaviors;
    }

    private List methods() {
        // Builds a new list on each call, so callers that add to it, as getFields does, leave the
        // cache untouched.
        List out = new ArrayList();
        List all = behaviors();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof MethodWriter) {
                out.add(all.get(i));
            }
        }
        return out;
    }

    private List constructors(boolean all) {
        // isConstructor leaves out the class initializer. With all false, private constructors
        // (bit 0x2) are skipped: modifiers 0x2 are excluded and 0x1 are kept.
        List out = new ArrayList();
        List list = behaviors();
        for (int i = 0; i < list.size(); i++) {
            Object behavior = list.get(i);
            if (behavior instanceof ClassEntry && ((ClassEntry) behavior).isConstructor()
                    && (all || (((ClassEntry) behavior).getModifiers() & 0x2) == 0)) {
                out.add(behavior);
            }
        }
        return out;
    }

    // ---- fields

    @Override
    public FieldInfo[] getMethods() {
        // Own fields come first, then the superclass's full list, then each interface's. Nothing
        // is deduplicated, so a field reached by two paths appears twice. A LoaderException stops
        // the gathering at that point but keeps what was already collected.
        List out = new ArrayList(fields());
        try {
            TypeInfo sup = superclass();
            if (sup != null) {
                FieldInfo[] inherited = sup.getMethods();
                for (int i = 0; i < inherited.length; i++) {
                    out.add(inherited[i]);
                }
            }
            TypeInfo[] interfaces = getDeclaredTypes(0, (char) 0, (char) 0);
            for (int i = 0; i < interfaces.length; i++) {
                FieldInfo[] inherited = interfaces[i].getMethods();
                for (int j = 0; j < inherited.length; j++) {
                    out.add(inherited[j]);
                }
            }
        } catch (LoaderException e) {
            // members of classes that cannot be found are left out
        }
        return (FieldInfo[]) out.toArray(new FieldInfo[out.size()]);
    }

    /** A field declared here or inherited, by name and (if not null) descriptor. */
    @Override
    public FieldInfo findMethod(short k1, int k2, int k3, String name, String desc) throws LoaderException {
        FieldInfo f = lookupField(k2, (char) k1, name, desc, k3);
        if (f == null) {
            // An unknown field is reported as an exception rather than as null.
            throw new LoaderException(name + " in " + getName2());
        }
        return f;
    }

    @Override
    FieldInfo lookupField(int k1, char k2, String name, String desc, int k3) {
        // Search order: declared fields, then each interface recursively, then the superclass
        // chain. Returns null when nothing matches or when a lookup fails.
        FieldInfo f = declaredField(name, desc);
        if (f != null) {
            return f;
        }
        try {
            TypeInfo[] interfaces = getDeclaredTypes(0, (char) 0, (char) 0);
            for (int i = 0; i < interfaces.length; i++) {
                f = interfaces[i].lookupField(k1, k2, name, desc, k3);
                if (f != null) {
                    return f;
                }
            }
            TypeInfo sup = superclass();
            if (sup != null) {
                return sup.lookupField(k1, k2, name, desc, k3);
            }
        } catch (LoaderException e) {
            // not found
        }
        return null;
    }

    private FieldInfo declaredField(String name, String desc) {
        List list = fields();
        for (int i = 0; i < list.size(); i++) {
            FieldInfo f = (FieldInfo) list.get(i);
            // A null desc accepts any descriptor, so the first declared field with that name wins.
            if (f.getOwner().getName().equals(name) && (desc == null || desc.equals(f.getOwner().getDescriptor()))) {
                return f;
            }
        }
        return null;
    }

    @Override
    public FieldInfo[] getDeclaredMethods() {
        List list = fields();
        return (FieldInfo[]) list.toArray(new FieldInfo[list.size()]);
    }

    @Override
    public FieldInfo requireMethod(String name, short k1, char k2, int k3) throws LoaderException {
        // Passes no descriptor and searches declared fields only, so the first declared field with
        // the name is returned and inherited ones are not searched.
        return getField(k3, k2, name, k1, null);
    }

    @Override
    public FieldInfo getField(int k1, char k2, String name, short k3, String desc) throws LoaderException {
        FieldInfo f = declaredField(name, desc);
        if (f == null) {
            throw new LoaderException(name + " in " + getName2());
        }
        return f;
    }

    /** Adds a field; a non-null initializer is checked and, for static fields, may give a ConstantValue. */
    @Override
    public void bindMethod(FieldInfo f, ExprVisitor init, char k1, int k2, short k3) throws ProcessingException {
        checkAccess((short) k1, k2, k3);
        // Only fields whose declaring type is this class can be added.
        if (f.getDeclaringType() != this) {
            throw new ProcessingException("field " + f.getOwner().getName() + " is not in " + getName2());
        }
        ClassFile info = f.getOwner();
        if (init != null) {
            init.checkBracket((short) k1, k2, info.getDescriptor(), (char) k3);
            // 0x18 is static and final together; only such fields are tried as a ConstantValue.
            // Example: 0x19 (public static final) qualifies, while 0x8 alone does not.
            if ((info.getAccessFlags() & 0x18) == 0x18) {
                try {
                    int index = init.visit(file().getConstantPool(), k2, f.getCodeBody(), k1, (char) k3);
                    // A non-zero pool index means the initializer folded into a constant. The
                    // field then carries it as an attribute, and init is dropped so that no code
                    // is generated for it.
                    if (index != 0) {
                        info.addMember(new Attribute3((byte) 0, 0L, file().getConstantPool(), index));
                        init = null;
                    }
                } catch (LoaderException e) {
                    throw new ProcessingException(e, k1, k3, k2);
                }
            }
        }
        fields().add(f); // fills the cache before the class file gets the field
        file().addField(info, k1, k2);
        // Only initializers that stayed expressions are queued; writeBody compiles them.
        if (init != null) {
            if (fieldInits == null) {
                fieldInits = new ArrayList();
            }
            fieldInits.add(new Object[] { f, init });
        }
    }

    @Override
    public void addField(FieldInfo f, ExprVisitor init, char k1, int k2, short k3) throws ProcessingException {
        bindMethod(f, init, k1, k2, k3);
    }

    /** Adds a static field whose initial value is a numeric literal (e.g. 12L, 3, 1.5f), kept as ConstantValue of the field's type. */
    @Override
    public void checkMethod(int k1, int k2, FieldInfo f, String init) throws ProcessingException {
        // The field is added before the literal is parsed, so a ProcessingException for a bad
        // literal leaves the field declared without a constant.
        bindMethod(f, null, (char) k1, k2, (short) 0);
        if (init == null) {
            return;
        }
        ConstantPool2 cp = file().getConstantPool();
        // One trailing type suffix is removed: "12L" becomes "12" and "1.5f" becomes "1.5".
        String literal = init.trim().replaceFirst("[lLfFdD]$", "");
        // The first descriptor character picks the pool entry: J long, F float, D double. Anything
        // else goes through parseInt, so "3" becomes addInteger(3).
        char kind = f.getOwner().getDescriptor().charAt(0);
        int index;
        try {
            if (kind == 'J') {
                index = cp.addLong(Long.parseLong(literal));
            } else if (kind == 'F') {
                index = cp.addFloat(Float.parseFloat(literal));
            } else if (kind == 'D') {
                index = cp.addDouble(Double.parseDouble(literal));
            } else {
                index = cp.addInteger(Integer.parseInt(literal));
            }
        } catch (NumberFormatException e) {
            throw new ProcessingException("not a constant: " + init, e);
        }
        // Attached in the same attribute form that bindMethod uses for folded constants.
        f.getOwner().addMember(new Attribute3((byte) 0, 0L, cp, index));
    }

    @Override
    public void addMember(int k1, int k2, FieldInfo f, String init) throws ProcessingException {
        checkMethod(k1, k2, f, init);
    }

    @Override
    public void removeMethod(char k1, int k2, FieldInfo f, int k3) throws LoaderException {
        checkAccess((short) k1, k2, (short) k3);
        // Both the cache and the class file must drop the entry. If the cache removal fails, the
        // class file is not touched, and either failure is reported as LoaderException.
        if (!fields().remove(f) || !file().getFields().remove(f.getOwner())) {
            throw new LoaderException(f.getOwner().getName());
        }
    }

    // ---- methods and constructors

    @Override
    public MethodRef3[] getAttributes() {
        // Every cached behavior, constructors and the class initializer included.
        List list = behaviors();
        return (MethodRef3[]) list.toArray(new MethodRef3[list.size()]);
    }

    @Override
    public ClassEntry[] getConstructors(byte k1, long k2) {
        // Non-private constructors only.
        List list = constructors(false);
        return (ClassEntry[]) list.toArray(new ClassEntry[list.size()]);
    }

    /** A constructor by descriptor; a descriptor without return type matches on the parameters. */
    @Override
    public ClassEntry getConstructor(long k1, String desc, char k2) throws LoaderException {
        List list = constructors(true);
        for (int i = 0; i < list.size(); i++) {
            ClassEntry ctor = (ClassEntry) list.get(i);
            String ctorDesc = ctor.getDescriptor();
            // && binds tighter than ||: exact equality is tried first, and otherwise, for a desc
            // ending in ')', TypeUtil compares the parameter part.
            if (ctorDesc.equals(desc) || desc.endsWith(")") && TypeUtil.descriptorMatches(ctorDesc, desc)) {
                return ctor;
            }
        }
        throw new LoaderException("<init>" + desc + " in " + getName2());
    }

    @Override
    public ClassEntry[] getDeclaredConstructors() {
        // Private constructors are included here.
        List list = constructors(true);
        return (ClassEntry[]) list.toArray(new ClassEntry[list.size()]);
    }

    @Override
    public ClassEntry getStaticInitializer() {
        // The first non-constructor ClassEntry, which is the class initializer; null when the
        // class has none.
        List list = behaviors();
        for (int i = 0; i < list.size(); i++) {
            Object behavior = list.get(i);
            if (behavior instanceof ClassEntry && !((ClassEntry) behavior).isConstructor()) {
                return (ClassEntry) behavior;
            }
        }
        return null;
    }

    @Override
    public MethodWriter[] getFields(int k1, short k2, char k3) {
        // Declared methods come first, so they hide inherited ones with the same name and
        // descriptor. addNew appends only signatures not yet seen, superclass before interfaces. A
        // LoaderException stops the gathering but keeps what was found.
        List out = methods();
        try {
            TypeInfo sup = superclass();
            if (sup != null) {
                addNew(out, sup.getFields(k1, k2, k3));
            }
            TypeInfo[] interfaces = getDeclaredTypes(0, (char) 0, (char) 0);
            for (int i = 0; i < interfaces.length; i++) {
                addNew(out, interfaces[i].getFields(k1, k2, k3));
            }
        } catch (LoaderException e) {
            // members of classes that cannot be found are left out
        }
        return (MethodWriter[]) out.toArray(new MethodWriter[out.size()]);
    }

    /**
     * A linear scan per candidate; name and descriptor must both be equal for a method to count as
     * seen.
     */
    private static void addNew(List out, MethodWriter[] more) {
        for (int i = 0; i < more.length; i++) {
            boolean seen = false;
            for (int j = 0; j < out.size() && !seen; j++) {
                MethodWriter m = (MethodWriter) out.get(j);
                seen = m.getMethodInfo().getName().equals(more[i].getMethodInfo().getName())
                        && m.getDescriptor().equals(more[i].getDescriptor());
            }
            if (!seen) {
                out.add(more[i]);
            }
        }
    }

    /** A method declared here or inherited, by name and descriptor. */
    @Override
    public MethodWriter findField(String name, char k1, short k2, String desc, int k3) throws LoaderException {
        // Searches the merged list, so a declared method wins over an inherited one with the same
        // signature.
        MethodWriter[] all = getFields(k3, k2, k1);
        for (int i = 0; i < all.length; i++) {
            if (all[i].getMethodInfo().getName().equals(name) && all[i].getDescriptor().equals(desc)) {
                return all[i];
            }
        }
        throw new LoaderException(name + desc + " in " + getName2());
    }

    @Override
    public MethodWriter[] getDeclaredFields() {
        List list = methods();
        return (MethodWriter[]) list.toArray(new MethodWriter[list.size()]);
    }

    @Override
    public MethodWriter resolveField(long k1, byte k2, String name, TypeInfo[] params) throws LoaderException {
        // The descriptor holds only the parameters, so startsWith matches any return type. Only
        // declared methods are searched, and the first match wins.
        String desc = TypeUtil.toParameterDescriptor(params);
        List list = methods();
        for (int i = 0; i < list.size(); i++) {
            MethodWriter m = (MethodWriter) list.get(i);
            if (m.getMethodInfo().getName().equals(name) && m.getDescriptor().startsWith(desc)) {
                return m;
            }
        }
        throw new LoaderException(name + desc + " in " + getName2());
    }

    @Override
    public MethodWriter[] getDeclaredFieldsWith(int k1, String name, int k2, int k3) throws LoaderException {
        // All declared overloads with the name; the array is empty when there are none.
        List out = new ArrayList();
        List list = methods();
        for (int i = 0; i < list.size(); i++) {
            MethodWriter m = (MethodWriter) list.get(i);
            if (m.getMethodInfo().getName().equals(name)) {
                out.add(m);
            }
        }
        return (MethodWriter[]) out.toArray(new MethodWriter[out.size()]);
    }

    @Override
    public MethodWriter getFieldByName(char k1, int k2, int k3, String name) throws LoaderException {
        // The first declared method with the name, whatever its descriptor.
        List list = methods();
        for (int i = 0; i < list.size(); i++) {
            MethodWriter m = (MethodWriter) list.get(i);
            if (m.getMethodInfo().getName().equals(name)) {
                return m;
            }
        }
        throw new LoaderException(name + " in " + getName2());
    }

    /** The class initializer, created empty (return only) when missing. */
    @Override
    public ClassEntry requireConstructor(int k1, short k2, int k3) throws ProcessingException {
        ClassEntry clinit = getStaticInitializer();
        if (clinit != null) {
            return clinit;
        }
        // Access is checked only when a class initializer must be created.
        checkAccess(k2, k1, (short) k3);
        ConstantPool2 cp = file().getConstantPool();
        MemberInfo info = new MemberInfo(cp, "<clinit>", "()V");
        // 0x8 is static.
        info.setAccessFlags(0x8);
        CodeWriter code = new CodeWriter(cp, 0, 0);
        // 0xb1 is the return opcode, so the new initializer does nothing until insertFieldInits
        // puts code before it.
        code.writeByte(0xb1);
        info.insertCodeAttribute(k1, (char) k2, code.toCodeAttribute(k1, k2, (byte) k3), (char) k3);
        // Added to both the class file and the cache, so a later call finds it instead of creating
        // a second one.
        file().addMethod(info, (char) k2, k1, k3);
        ClassEntry entry = new ClassEntry(info, this);
        behaviors().add(entry);
        return entry;
    }

    @Override
    public void addConstructor(ClassEntry ctor, int k1, long k2) throws ProcessingException {
        // k2 is split into its high and low 16 bits. Example: 0x00030004 gives 3 and 4.
        checkAccess((short) (k2 >>> 16), k1, (short) k2);
        // Only constructors whose declaring type is this class can be added.
        if (ctor.getDeclaringType() != this) {
            throw new ProcessingException("constructor is not in " + getName2());
        }
        behaviors().add(ctor);
        file().addMethod(ctor.getMethodInfo(), (char) k2, k1, (int) k2);
    }

    @Override
    public void checkConstructor(char k1, int k2, ClassEntry ctor, char k3) throws LoaderException {
        checkAccess((short) k1, k2, (short) k3);
        // Same two-step removal as for fields; the class file is touched only when the cache held
        // the constructor.
        if (!behaviors().remove(ctor) || !file().getMethods().remove(ctor.getMethodInfo())) {
            throw new LoaderException(ctor.format(k1, (short) k2, k3));
        }
    }

    @Override
    public void addField(short k1, int k2, MethodWriter m, char k3) throws ProcessingException {
        checkAccess(k1, k2, (short) k3);
        // Only methods whose declaring type is this class can be added.
        if (m.getDeclaringType() != this) {
            throw new ProcessingException("method is not in " + getName2());
        }
        behaviors().add(m);
        file().addMethod(m.getMethodInfo(), k3, k2, k1);
    }

    @Override
    public void setField(MethodWriter m, int k1, int k2) throws LoaderException {
        // k1 is split into its high and low 16 bits, as in addConstructor.
        checkAccess((short) (k1 >>> 16), k2, (short) k1);
        if (!behaviors().remove(m) || !file().getMethods().remove(m.getMethodInfo())) {
            throw new LoaderException(m.format((char) k1, (short) k2, k1));
        }
    }

    // ---- output

    @Override
    public void writeBody(short k1, int k2, short k3, DataOutputStream out) throws ProcessingException, IOException {
        // Pending initializers are compiled once and cleared before writing, so a second write
        // does not insert them again.
        if (fieldInits != null) {
            insertFieldInits(k1, k2, k3);
            fieldInits = null;
        }
        file().writeClass(out);
        out.flush();
        // Set only after a successful write; an exception leaves the class unfrozen.
        frozen = true;
    }

    /**
     * Emits the recorded field initializers: static ones at the start of the class initializer,
     * instance ones right after the super() call of every constructor that does not call this().
     */
    private void insertFieldInits(short k1, int k2, short k3) throws ProcessingException {
        try {
            BytecodeBuilder staticBuilder = new BytecodeBuilder(k1, k2, this, (char) k3); // expression initializers compile into its writer
            CodeWriter statics = staticBuilder.getWriter();
            // The deepest single initializer sets the stack need of the combined code:
            // initializers needing 2 and 4 give 4.
            int staticStack = 0;
            boolean hasStatic = false;
            for (int i = 0; i < fieldInits.size(); i++) {
                Object[] link = (Object[]) fieldInits.get(i);
                FieldInfo f = (FieldInfo) link[0];
                // 0x8 marks a static field; instance fields are handled per constructor below.
                if ((f.getOwner().getAccessFlags() & 0x8) != 0) {
                    int stack = ((ExprVisitor) link[1]).evalWithLong(f.getCodeBody(), k2, (byte) k1, f.getOwner().getName(), statics, staticBuilder);
                    staticStack = Math.max(staticStack, stack);
                    hasStatic = true;
                }
            }
            // The class initializer is created only when a static initializer exists, and the code
            // goes at offset 0, before anything it already does.
            if (hasStatic) {
                insertAt(requireConstructor(k2, k1, k3).getMethodInfo(), 0, statics.getCode(), staticStack);
            }
            // All constructors, private ones included, receive the instance initializers.
            List list = constructors(true);
            for (int index = 0; index < list.size(); index++) {
                ClassEntry ctor = (ClassEntry) list.get(index);
                CodeAttribute2 codeAttr = codeOf(ctor.getMethodInfo());
                // Constructors without code, or without a super() call found by afterSuperCall,
                // are skipped.
                int pos = codeAttr == null ? -1 : afterSuperCall(codeAttr);
                if (pos < 0) {
                    continue;
                }
                TypeInfo[] params = ctor.getParameterTypes();
                // A fresh builder for each constructor: the initializers are compiled again, with
                // that constructor's parameter types, for every insertion.
                BytecodeBuilder builder = new BytecodeBuilder(k1, k2, this, (char) k3);
                CodeWriter code = builder.getWriter();
                int maxStack = 0;
                for (int i = 0; i < fieldInits.size(); i++) {
                    Object[] link = (Object[]) fieldInits.get(i);
                    FieldInfo f = (FieldInfo) link[0];
                    if ((f.getOwner().getAccessFlags() & 0x8) == 0) {
                        int stack = ((ExprVisitor) link[1]).evalWithStack(f.getCodeBody(), f.getOwner().getName(), code, params, builder, k2, k1);
                        maxStack = Math.max(maxStack, stack);
                    }
                }
                insertAt(ctor.getMethodInfo(), pos, code.getCode(), maxStack);
            }
        } catch (LoaderException e) {
            // Both kinds of failure reach the caller as ProcessingException.
            throw new ProcessingException(e, (char) k1, k3, k2);
        } catch (AttributeRegistry e) {
            throw new ProcessingException(e.getMessage(), e);
        }
    }

    private static CodeAttribute2 codeOf(MemberInfo method) {
        List attrs = method.getAttributes();
        for (int i = 0; i < attrs.size(); i++) {
            if (attrs.get(i) instanceof CodeAttribute2) {
                return (CodeAttribute2) attrs.get(i);
            }
        }
        return null;
    }

    private void insertAt(MemberInfo method, int pos, byte[] code, int stack) throws AttributeRegistry {
        // Empty code is a no-op, so constructors are left unchanged when only static initializers
        // were queued.
        if (code.length == 0) {
            return;
        }
        CodeAttribute2 codeAttr = codeOf(method);
        CodeWriter2 editor = codeAttr.codeEditor();
        // max_stack becomes the larger of the old value and the inserted code's need: an old 3 and
        // a new 5 give 5.
        editor.begin(pos);
        editor.append(code);
        codeAttr.setMaxStack(Math.max(codeAttr.getMaxStack(), stack));
        method.applyChecks(getContext(), file()); // the stack map of the new code
    }

    /** Index after the constructor's super() call, or -1 when it calls this() or has none. */
    private int afterSuperCall(CodeAttribute2 codeAttr) throws AttributeRegistry {
        // A negative find result is passed on as -1. Otherwise 3, the length of the invokespecial
        // instruction, is added so the position lies just past the call: a call at offset 1 gives
        // 4.
        int pos = codeAttr.codeEditor().find(0, (char) 0, (short) 0);
        return pos < 0 ? -1 : pos + 3;
    }

    /** Runs the code converter over every method; the int arguments only carry keys. */
    @Override
    public void addAttribute(int k1, int k2, int k3, ChainBuilder converter) throws ProcessingException {
        // The super type runs first, then the converter gets each method with the class file's
        // constant pool.
        super.addAttribute(k1, k2, k3, converter);
        ClassFile2 file = lookup((short) k1, k2, (short) k3);
        for (Object method : file.getMethods()) {
            converter.execute((char) k1, k2, this, (MemberInfo) method, (char) k3, file.getConstantPool());
        }
    }

    /** Runs the expression editor over the code of every method; the other arguments only carry keys. */
    @Override
    public void addInnerClass(int k1, char k2, RecordReader editor, int k3) throws ProcessingException {
        super.addInnerClass(k1, k2, editor, k3);
        ClassFile2 file = lookup((short) k1, k3, (short) k2);
        for (Object o : file.getMethods()) {
            MemberInfo method = (MemberInfo) o;
            CodeAttribute2 code = codeOf(method);
            // Methods without code are left alone.
            if (code == null) {
                continue;
            }
            CodeWriter2 it = code.codeEditor();
            Range range = new Range(code.getMaxLocals());
            // When the editor reports a change, range.low becomes max_locals and range.high is
            // added to max_stack, and then the stack map is recomputed. Example: max_stack 4 and
            // range.high 2 give 6.
            if (editor.readChildren(k1, (byte) k2, this, method, range, it, it.size(), k3)) {
                code.setMaxLocals(range.low);
                code.setMaxStack(code.getMaxStack() + range.high);
                try {
                    method.applyChecks(getContext(), file);
                } catch (AttributeRegistry e) {
                    throw new ProcessingException(e.getMessage(), e);
                }
            }
        }
    }
}
