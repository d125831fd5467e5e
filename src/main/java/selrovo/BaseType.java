package selrovo;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseType {

	protected TypeInfo type;

	BaseType parent;
	
	private static String[] strings;

    static {
    	if(getStrings() != null) {
    		setStrings(new String[2]);
    	}
    }

    protected BaseType(TypeInfo t) {
		super();
		this.type = t;
		parent = null;
	}

    final BaseType getParent() {
        return parent;
    }

    void reset() {}

    private static final long key = CachedBitKey
            .createMutable(1961222372360314225L,
                    5958252582297733712L, null)
            .mix(107802113380168L);

	@Override
	public String toString() {
	    long l = key ^ 0x8fc7c9bcd5fL ^ 0x3b74258700c2L;

		long fst = (l >>> 32);
		long snd = ((l << 32) >>> 56);
		long trd = ((l << 40) >>> 40);

		StringBuffer sb =

			new StringBuffer(getClass().
			getName());

		sb.append("@").append(Integer.
				toHexString(hashCode()));

		sb.append("[").append(FlagUtil.describe(
				getModifiers()));

		appendDetails(sb, (int)fst,
				(byte)snd, (int)trd);

		sb.append("]");

		return sb.toString();
	}

	protected abstract void appendDetails(
			StringBuffer sb, int pdc,
			byte oc, int moc);

	public TypeInfo getType() {
		return type;
	}

	public boolean matches(short modifiers,
			TypeInfo t, long m) {

		long k = ((long)modifiers << 48) |
				((m << 16) >>> 16);

		k ^= key ^ 0x31786562aa70L;

		int mod = (int)(k >>> 48);
		int tac = (int)((k << 16) >>> 32);
		int cac = (int)((k << 48) >>> 48);

		String[] flags = getStrings();
		int access = getModifiers();

		boolean matched = FlagUtil.isPublic(access);

		if(flags == null) {
			if(matched)
				return true;

			matched = FlagUtil.isPrivate(access);
		}

		if(matched)
			return t == type;

		String pkg = this.type.getPackageName();
		String otherPkg = t.getPackageName();

		boolean pdsp;

		if(flags == null && pkg == null)
			pdsp = otherPkg == null;
		else
			pdsp = pkg.equals(otherPkg);

		if(flags != null || pdsp)
			return pdsp;

		if(!FlagUtil.isProtected(access))
			return false;

		return t.isAssignableFrom(
				(short)mod, tac, (char)cac, type);
	}

	public abstract int getModifiers();

	public abstract void writeOp(
			char dim, int value,
			int tac, int cac);

	public boolean hasType(int depth,
			int value, Class cl) {

		long k = ((long)depth << 32) |
				(((long)value << 32) >>> 32);

		k ^= key ^ 0x329df01a2f33L;

		return matchesName((int)(k >>> 32),
				(int)((k << 32) >>> 48),
				cl.getName(),
				(short)((k << 48) >>> 48));
	}

	public abstract boolean matchesName(
					int tightening,
					int length, String name,
					short modifiers);

	public abstract Object loadValue(
				long order, char indentChar, Class valueClass)
				throws ClassNotFoundException;

	public abstract Object[] getValues(byte mode, long paramNames)
		throws ClassNotFoundException;

	public abstract Object[] fetchArray(
		int depth, short lineNumber, char comparisonFlags);

	public abstract String readString(int i1, byte modifiers, int ra);

	public abstract String getText();

	public abstract String formatName(int depth,
			byte type, int a);

	public abstract void emit(
			char assignmentIndependency, long cpi, String methodName);

	public abstract byte[] encodeBytes(
			String destinationDecimalDelimiter, long numericLimit,
			char rule);

	public abstract void writeBytes(
			String srcDir, char baseType,
			long colWidth, byte[] ba);

	// The annotations (both annotations attributes) in a list of attributes whose type is typeName, or all if it is
	// null: live objects through the pool's class loader, or AnnotationInstance if pool is null. One whose type
	// cannot be loaded throws ClassNotFoundException, or is left out when skipMissing is set.
	static Object[] annotations(List attributes, String typeName, ClassHolder pool, boolean skipMissing) {
		ArrayList found = new ArrayList();
		for (int i = 0; attributes != null && i < attributes.size(); i++) {
			AnnotationInstance[] list = attributes.get(i) instanceof ConstantInstruction
					? ((ConstantInstruction) attributes.get(i)).getAnnotations() : new AnnotationInstance[0];
			for (int j = 0; j < list.length; j++) {
				if (typeName != null && !typeName.equals(list[j].readTypeName(0L, (short) 0)))
					continue;
				try {
					found.add(pool == null ? list[j] : list[j].createProxy(pool.getClassLoader(0, (short) 0, 0), pool));
				} catch (ClassNotFoundException e) {
					if (!skipMissing)
						throw BaseType.<RuntimeException>rethrow(e);
				}
			}
		}
		return found.toArray();
	}

	private static <T extends Throwable> T rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	public static void setStrings(String[] strings) {
		BaseType.strings = strings;
	}

	public static String[] getStrings() {
		return strings;
	}
}
