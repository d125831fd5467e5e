/*
 * Abstract base for members that belong to a TypeInfo, with an optional parent link. toString
 * builds "class@hash[modifiers details]" text, matches checks whether another type may reach this
 * one from its modifiers, packages and assignability, and hasType compares an annotation class
 * name through matchesName. Several methods pack their integer arguments into one long, XOR it
 * with the class-wide key and a constant, and split it again into the arguments of the next call.
 * A static helper gathers annotations from attribute lists, either as they are or as proxies built
 * through a pool's class loader.
 */
package selrovo;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseType {

	/**
	 * The type this member belongs to; returned by getType and compared by identity in matches.
	 */
	protected TypeInfo type;

	/**
	 * Starts null in the constructor and is read here only through getParent.
	 */
	BaseType parent;
	
	/**
	 * Shared by every instance; whether it is null picks the branches matches takes.
	 */
	private static String[] strings;

    static {
    	if(getStrings() != null) {
    		setStrings(new String[2]);
    	}
    }

    protected BaseType(TypeInfo type) {
		super();
		this.type = type;
		parent = null;
	}

    /**
     * Final, so no subclass can change how the parent is reported.
     */
    final BaseType getParent() {
        return parent;
    }

    /**
     * Empty hook; subclasses may override it to clear their own state.
     */
    void reset() {}

    /**
     * Computed once at class initialization; toString, matches and hasType all XOR it into their
     * packed values.
     */
    private static final long key = CachedBitKey
            .createMutable(1961222372360314225L,
                    5958252582297733712L, null)
            .mix(107802113380168L);

	@Override
	public String toString() {
	    // The long is split into a 32-bit high part, the byte in bits 31..24 and the low 24 bits,
	    // which become the three extra arguments of appendDetails.
	    long packed = key ^ 0x8fc7c9bcd5fL ^ 0x3b74258700c2L;

		long detailsHigh = (packed >>> 32);
		long detailsMid = ((packed << 32) >>> 56);
		long detailsLow = ((packed << 40) >>> 40);

		// The text starts with the class name and hex hash code, in the same form as
		// Object.toString.
		StringBuffer sb =

			new StringBuffer(getClass().
			getName());

		sb.append("@").append(Integer.
				toHexString(hashCode()));

		sb.append("[").append(FlagUtil.describe(
				getModifiers()));

		appendDetails(sb, (int)detailsHigh,
				(byte)detailsMid, (int)detailsLow);

		sb.append("]");

		return sb.toString();
	}

	/**
	 * Subclasses append their own text after the modifier description and before the closing
	 * bracket.
	 */
	protected abstract void appendDetails(
			StringBuffer sb, int k1,
			byte k2, int k3);

	public TypeInfo getType() {
		return type;
	}

	/**
	 * k1 fills the top 16 bits and the low 48 bits of k2 go below it; for k1 = 1 and k2 = 2 the
	 * long is 0x0001000000000002 before the XOR, then it is split 16/32/16 for isAssignableFrom.
	 */
	public boolean matches(short k1,
			TypeInfo other, long k2) {

		long packed = ((long)k1 << 48) |
				((k2 << 16) >>> 16);

		packed ^= key ^ 0x31786562aa70L;

		int checkHigh = (int)(packed >>> 48);
		int checkMid = (int)((packed << 16) >>> 32);
		int checkLow = (int)((packed << 48) >>> 48);

		String[] flags = getStrings();
		int access = getModifiers();

		// With no strings set, a public member always matches and a private one matches only its
		// own type; with strings set, a public member matches only its own type and the private
		// check is skipped.
		boolean matched = FlagUtil.isPublic(access);

		if(flags == null) {
			if(matched)
				return true;

			matched = FlagUtil.isPrivate(access);
		}

		if(matched)
			return other == type;

		String pkg = this.type.getPackageName();
		String otherPkg = other.getPackageName();

		boolean samePackage;

		// Two null packages count as the same only when strings is null; otherwise the package
		// names are compared with equals.
		if(flags == null && pkg == null)
			samePackage = otherPkg == null;
		else
			samePackage = pkg.equals(otherPkg);

		// With strings set, the package test is the whole answer; otherwise only a member of
		// another package goes on to the protected check.
		if(flags != null || samePackage)
			return samePackage;

		if(!FlagUtil.isProtected(access))
			return false;

		// A protected member in another package matches only if other.isAssignableFrom accepts
		// this member's type.
		return other.isAssignableFrom(
				(short)checkHigh, checkMid, (char)checkLow, type);
	}

	public abstract int getModifiers();

	public abstract void writeOp(
			char k1, int modifiers,
			int k2, int k3);

	public boolean hasType(int k1,
			int k2, Class annotationClass) {

		// k1 fills the high 32 bits and k2 the low 32; after the XOR, bits 63..32, bits 31..16 and
		// bits 15..0 become the arguments of matchesName.
		long packed = ((long)k1 << 32) |
				(((long)k2 << 32) >>> 32);

		packed ^= key ^ 0x329df01a2f33L;

		return matchesName((int)(packed >>> 32),
				(int)((packed << 32) >>> 48),
				annotationClass.getName(),
				(short)((packed << 48) >>> 48));
	}

	public abstract boolean matchesName(
					int k1,
					int k2, String name,
					short k3);

	public abstract Object loadValue(
				long k1, char k2, Class valueClass)
				throws ClassNotFoundException;

	public abstract Object[] getValues(byte k1, long k2)
		throws ClassNotFoundException;

	public abstract Object[] fetchArray(
		int k1, short k2, char k3);

	public abstract String readString(int k1, byte k2, int k3);

	public abstract String getText();

	public abstract String formatName(int k1,
			byte k2, int k3);

	public abstract void emit(
			char k1, long k2, String signature);

	public abstract byte[] encodeBytes(
			String name, long k1,
			char k2);

	public abstract void writeBytes(
			String name, char k1,
			long k2, byte[] data);

	// The annotations (both annotations attributes) in a list of attributes whose type is typeName, or all if it is
	// null: live objects through the pool's class loader, or AnnotationInstance if pool is null. One whose type
	// cannot be loaded throws ClassNotFoundException, or is left out when skipMissing is set.
	static Object[] annotations(List attributes, String typeName, ClassHolder pool, boolean skipMissing) {
		ArrayList found = new ArrayList();
		// A null list gives an empty array, and attributes that are not ConstantInstruction add
		// nothing.
		for (int i = 0; attributes != null && i < attributes.size(); i++) {
			AnnotationInstance[] list = attributes.get(i) instanceof ConstantInstruction
					? ((ConstantInstruction) attributes.get(i)).getAnnotations() : new AnnotationInstance[0];
			for (int j = 0; j < list.length; j++) {
				// A null typeName keeps every annotation; otherwise readTypeName must equal it
				// exactly.
				if (typeName != null && !typeName.equals(list[j].readTypeName(0L, (short) 0)))
					continue;
				try {
					found.add(pool == null ? list[j] : list[j].createProxy(pool.getClassLoader(0, (short) 0, 0), pool));
				} catch (ClassNotFoundException e) {
					// The checked exception escapes undeclared through rethrow rather than being
					// wrapped.
					if (!skipMissing)
						throw BaseType.<RuntimeException>rethrow(e);
				}
			}
		}
		return found.toArray();
	}

	/**
	 * The cast to T is erased, so any throwable, checked or not, leaves unchanged; the return type
	 * lets callers write throw.
	 */
	private static <T extends Throwable> T rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Static, so setting it changes matches for every instance at once.
	 */
	public static void setStrings(String[] strings) {
		BaseType.strings = strings;
	}

	public static String[] getStrings() {
		return strings;
	}
}
