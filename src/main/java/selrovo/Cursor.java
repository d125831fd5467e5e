/*
 * Models each verification type as a Cursor: shared constants for primitives and special markers,
 * and per-call instances for class and array types, which resolve their TypeInfo lazily through
 * ClassHolder.getDefault(). The analyzer asks scan (assignability, through a name-keyed map of
 * supertypes) and combine (least upper bound, through the superclass chain and shared interfaces).
 * Many public methods only forward to another (getParent to step, getSize to kind to getWidth,
 * isLeaf to isTerminal, isComplex to isRoot, matches to scan, merge to combine, isDirty and
 * isChanged to consumeChanged to hasPending), so overriding the last in a chain changes every
 * caller.
 */
package selrovo;

import java.util.HashMap;
import java.util.Map;

// A verification type of the frame analyzer's lattice: primitives (narrow ones normalised to INT by the analyzer),
// TOP for the second slot of long/double, the unset value ANY, the failed merge NO, class and array types.
// BindingNode (a merge of interface sets) and SteppedSelector (an array of such a merge) refine it.
public class Cursor
{
    /**
     * The sort decides isComplex: only REFERENCE counts as a reference, and resolve never looks up
     * a SPECIAL name.
     */
    private static final int PRIMITIVE = 0;
    private static final int REFERENCE = 1;
    private static final int SPECIAL = 2;

    /**
     * NO and INVALID are one object, so a check like == NO also catches INVALID; the same holds
     * for OBJECT and DEFAULT.
     */
    public static final Cursor NO = new Cursor("<bogus>", SPECIAL, 1);
    public static final Cursor INVALID = NO;
    public static final Cursor ANY = new Cursor("<unset>", SPECIAL, 1);
    public static final Cursor SECOND = new Cursor("<top>", SPECIAL, 1);
    public static final Cursor RETURN_ADDRESS = new Cursor("<return address>", SPECIAL, 1);
    public static final Cursor BOOLEAN = new Cursor("boolean", PRIMITIVE, 1);
    public static final Cursor BYTE = new Cursor("byte", PRIMITIVE, 1);
    public static final Cursor CHAR = new Cursor("char", PRIMITIVE, 1);
    public static final Cursor SHORT = new Cursor("short", PRIMITIVE, 1);
    public static final Cursor INT = new Cursor("int", PRIMITIVE, 1);
    /**
     * The size is a slot count: 2 for LONG and DOUBLE, whose second slot holds SECOND, 0 for VOID
     * and 1 for everything else, references included.
     */
    public static final Cursor LONG = new Cursor("long", PRIMITIVE, 2);
    public static final Cursor FLOAT = new Cursor("float", PRIMITIVE, 1);
    public static final Cursor DOUBLE = new Cursor("double", PRIMITIVE, 2);
    public static final Cursor VOID = new Cursor("void", PRIMITIVE, 0);
    public static final Cursor OBJECT = new Cursor("java.lang.Object", REFERENCE, 1);
    public static final Cursor DEFAULT = OBJECT;
    public static final Cursor CLONEABLE = new Cursor("java.lang.Cloneable", REFERENCE, 1);
    public static final Cursor SERIALIZABLE = new Cursor("java.io.Serializable", REFERENCE, 1);
    public static final Cursor ANY_THROWABLE = new Cursor("java.lang.Throwable", REFERENCE, 1);

    private final String name;
    private final int sort;
    private final int size;
    /**
     * Not final: the constants are built with a null type, and resolve caches the looked-up class
     * here on first use.
     */
    private TypeInfo type;
    // an object before its constructor call: uninitialized(offset of its new), or uninitializedThis; null once constructed
    Attribute4 uninitialized;

    // a class or array type (null for subclasses that compute their type)
    Cursor(TypeInfo type)
    {
        this.type = type;
        // A null type leaves the name null, so equals is false against anything but itself,
        // hashCode falls back to identity and toString returns null.
        this.name = type == null ? null : type.getName2();
        this.sort = REFERENCE;
        this.size = 1;
    }

    private Cursor(String name, int sort, int size)
    {
        this.name = name;
        this.sort = sort;
        this.size = size;
    }

    // this class type before its constructor call, as the given verification type
    Cursor uninitialized(Attribute4 verificationType)
    {
        // The marker goes on a fresh copy, so this Cursor is untouched; equals ignores the marker,
        // so the copy equals the constructed type of the same name.
        Cursor value = new Cursor(resolve());
        value.uninitialized = verificationType;
        return value;
    }

    public static Cursor of(TypeInfo type)
    {
        if (type == null) {
            return ANY;
        }
        // Primitive names map to the shared constants, so primitives compare with ==; every
        // reference type gets a new Cursor on each call and must be compared with equals.
        Cursor[] primitives = {BOOLEAN, BYTE, CHAR, SHORT, INT, LONG, FLOAT, DOUBLE, VOID};
        for (Cursor primitive : primitives) {
            if (primitive.name.equals(type.getName2())) {
                return primitive;
            }
        }
        return new Cursor(type);
    }

    public TypeInfo resolve()
    {
        // SPECIAL values and nameless cursors resolve to null; primitives return their TypeInfo
        // constant on each call without caching it.
        if (type == null && sort != SPECIAL && name != null)
        {
            switch (name)
            {
                case "boolean": return TypeInfo.BOOLEAN;
                case "byte": return TypeInfo.BYTE;
                case "char": return TypeInfo.CHAR;
                case "short": return TypeInfo.SHORT;
                case "int": return TypeInfo.INT;
                case "long": return TypeInfo.LONG;
                case "float": return TypeInfo.FLOAT;
                case "double": return TypeInfo.DOUBLE;
                case "void": return TypeInfo.VOID;
                default:
                    // Only this branch caches; a failed lookup surfaces as a RuntimeException from
                    // lookup.
                    type = lookup(ClassHolder.getDefault(), name);
            }
        }
        return type;
    }

    private static TypeInfo lookup(ClassHolder context, String name)
    {
        try {
            return context.lookup(name);
        } catch (LoaderException e) {
            throw new RuntimeException(e);
        }
    }

    static boolean isSame(TypeInfo a, TypeInfo b)
    {
        // Two nulls count as the same (a == b); one null against a non-null is false.
        return a == b || (a != null && b != null && a.getName2().equals(b.getName2()));
    }

    static String arrayName(String component, int depth)
    {
        // For example, arrayName("int", 2) gives "int[][]".
        StringBuilder buf = new StringBuilder(component);
        for (int i = 0; i < depth; i++) {
            buf.append("[]");
        }
        return buf.toString();
    }

    static Cursor componentOf(Cursor array)
    {
        return array.getParent();
    }

    // component type of an array type, null otherwise
    public Cursor getParent()
    {
        return step();
    }

    public Cursor step()
    {
        if (!isLeaf()) {
            return null;
        }
        TypeInfo array = resolve();
        // Strips one "[]", so "java.lang.String[][]" gives "java.lang.String[]", looked up in the
        // array type's own ClassHolder when it has one; of then maps a primitive element name to
        // its shared constant.
        String elementName = array.getName2().substring(0, array.getName2().length() - 2);
        ClassHolder context = array.getContext() != null ? array.getContext() : ClassHolder.getDefault();
        return of(lookup(context, elementName));
    }

    public int getSize()
    {
        return kind();
    }

    public int kind()
    {
        return getWidth();
    }

    public int getWidth()
    {
        return size;
    }

    public int getDepth()
    {
        // Counts the trailing "[]" pairs of the resolved name, so "int[][]" gives 2; a type that
        // resolves to null gives 0.
        String typeName = resolve() == null ? "" : resolve().getName2();
        int depth = 0;
        while (typeName.endsWith("[]"))
        {
            depth++;
            typeName = typeName.substring(0, typeName.length() - 2);
        }
        return depth;
    }

    // array type?
    public boolean isLeaf()
    {
        return isTerminal();
    }

    public boolean isTerminal()
    {
        // Arrayness comes only from the name suffix, and only for the REFERENCE sort.
        return sort == REFERENCE && name != null && name.endsWith("[]");
    }

    // reference type?
    public boolean isComplex()
    {
        return isRoot();
    }

    public boolean isRoot()
    {
        return sort == REFERENCE;
    }

    // can a value of type {@code other} be stored where this type is expected? The trailing arguments only carry keys.
    public boolean matches(Cursor other, int k1, char k2, char k3)
    {
        return scan(other, k1, k2, k3);
    }

    public boolean scan(Cursor other, int k1, char k2, char k3)
    {
        // ANY is assignable to every reference type.
        if (this == other || other == ANY && isComplex()) {
            return true;
        }
        // With a primitive or special on either side, or a null other, the types must be equal:
        // INT accepts INT but not SHORT, and a null other gives false.
        if (other == null || !isComplex() || !other.isComplex()) {
            return equals(other);
        }
        // Object accepts every reference.
        if (this == OBJECT || isSame(resolve(), OBJECT.resolve())) {
            return true;
        }
        if (other.isLeaf()) {
            // An array goes only to Object (handled above), Cloneable, Serializable, or an array
            // whose component accepts its component, recursively: String[] goes into Object[]
            // because OBJECT accepts String, while int[] does not go into long[] because INT is
            // not equal to LONG.
            return isSame(resolve(), CLONEABLE.resolve()) || isSame(resolve(), SERIALIZABLE.resolve())
                   || (isLeaf() && getParent().scan(other.getParent(), k1, k2, k3));
        }
        // For classes and interfaces, the target's name must be among the source's supertypes, the
        // source itself included.
        return supertypes(other.resolve(), null).containsKey(resolve().getName2());
    }

    // all superclasses and interfaces of type, with type itself, by name
    static Map supertypes(TypeInfo type, Map into)
    {
        Map result = into == null ? new HashMap() : into;
        // The visited check stops repeats through shared interfaces and ends the recursion at a
        // type already recorded.
        if (type == null || result.containsKey(type.getName2())) {
            return result;
        }
        result.put(type.getName2(), type);
        try
        {
            // Follows getEnclosingType as the superclass link, the same link combine walks;
            // DerivedType answers it with java.lang.Object.
            supertypes(type.getEnclosingType((char) 0, 0, (char) 0), result);
            TypeInfo[] interfaces = type.getDeclaredTypes(0, (char) 0, (char) 0);
            for (TypeInfo i : interfaces) {
                supertypes(i, result);
            }
        }
        catch (LoaderException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    public Cursor merge(Cursor other)
    {
        return combine(other);
    }

    // least upper bound of this and other; NO when they do not merge
    public Cursor combine(Cursor other)
    {
        // ANY and null act as identities of the merge, and merging with itself returns this.
        if (other == this || other == null || other == ANY) {
            return this;
        }
        if (this == ANY) {
            return other;
        }
        if (!isComplex() || !other.isComplex()) {
            // A primitive or special merges only with its equal: INT with INT gives INT, INT with
            // FLOAT gives NO, and LONG with SECOND gives NO.
            return equals(other) ? this : NO;
        }
        if (other instanceof BindingNode) {
            // Hands the merge to the BindingNode, so its interface-set logic runs whichever side
            // it is on.
            return other.combine(this);
        }
        if (equals(other)) {
            return this;
        }
        if (isLeaf() && other.isLeaf())
        {
            // Arrays merge by component, with one "[]" appended: if String[] and Integer[] have
            // components that merge to some class C, the result is C[]. When the components merge
            // to a non-reference, as int[] with long[] gives NO, the result is OBJECT.
            Cursor component = getParent().combine(other.getParent());
            if (component.isComplex()) {
                TypeInfo componentType = component.resolve();
                ClassHolder context = componentType.getContext() != null ? componentType.getContext() : ClassHolder.getDefault();
                return of(lookup(context, arrayName(componentType.getName2(), 1)));
            }
            return OBJECT;
        }
        // An array merged with a non-array gives OBJECT.
        if (isLeaf() || other.isLeaf()) {
            return OBJECT;
        }
        // the nearest common superclass, or a merge of the shared interfaces
        TypeInfo type = resolve();
        Map mine = supertypes(type, null);
        TypeInfo superclass = other.resolve();
        try
        {
            // Walks the other type's chain upward until it reaches a name among this type's
            // supertypes; a chain that runs out gives OBJECT.
            while (superclass != null && !mine.containsKey(superclass.getName2())) {
                superclass = superclass.getEnclosingType((char) 0, 0, (char) 0);
            }
        }
        catch (LoaderException e) {
            throw new RuntimeException(e);
        }
        Cursor common = superclass == null ? OBJECT : of(superclass);
        // A common class other than Object is the answer; shared interfaces are checked only when
        // the classes meet at Object.
        if (!isSame(common.resolve(), OBJECT.resolve())) {
            return common;
        }
        Map shared = new HashMap();
        Map theirs = supertypes(other.resolve(), null);
        for (Object key : mine.keySet())
        {
            TypeInfo t = (TypeInfo) mine.get(key);
            // Keeps only the supertypes present on both sides that also pass the supports check.
            if (theirs.containsKey(key) && t.supports(0, 0, (short) 0)) {
                shared.put(key, t);
            }
        }
        // No shared type gives OBJECT, one gives that type, and several give a BindingNode over
        // the map.
        if (shared.isEmpty()) {
            return OBJECT;
        }
        if (shared.size() == 1) {
            return of((TypeInfo) shared.values().iterator().next());
        }
        return new BindingNode(shared);
    }

    public boolean isDirty()
    {
        return consumeChanged();
    }

    public boolean isChanged()
    {
        return consumeChanged();
    }

    // whether the value changed since last asked (merges of interface sets)
    boolean consumeChanged()
    {
        return hasPending();
    }

    boolean hasPending()
    {
        // Always false here, so isDirty, isChanged and consumeChanged are false unless a subclass
        // overrides this.
        return false;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        // A BindingNode or SteppedSelector never equals a plain Cursor, and a nameless Cursor
        // equals only itself; the type and the uninitialized marker take no part.
        if (!(o instanceof Cursor) || o instanceof BindingNode || o instanceof SteppedSelector || name == null) {
            return false;
        }
        Cursor other = (Cursor) o;
        return sort == other.sort && name.equals(other.name);
    }

    @Override
    public int hashCode()
    {
        // Matches equals: named cursors hash by name, nameless ones by identity.
        return name == null ? System.identityHashCode(this) : name.hashCode();
    }

    @Override
    public String toString()
    {
        return name;
    }
}
