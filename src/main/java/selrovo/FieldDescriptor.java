/*
 * Describes a primitive type as a TypeInfo: a descriptor character plus two names, a descriptor
 * string and three int codes. The package-private constructor sets all of them, and the getters
 * only read them back. Lookups by character go through forDescriptor, which delegates to TypeUtil.
 */
package selrovo;

public final class FieldDescriptor extends TypeInfo
{
	private char typeCode;
	private String wrapperClass;
	private String unboxMethod;
	private String unboxDescriptor;
	private int returnOpcode;
	private int arrayType;
	private int dataSize;
	
	FieldDescriptor(final String className, final char typeCode, final String wrapperClass, final String unboxMethod, final String unboxDescriptor, final int returnOpcode, final int arrayType, final int dataSize) {
		super(className);
		this.typeCode = typeCode;
		this.wrapperClass = wrapperClass;
		this.unboxMethod = unboxMethod;
		this.unboxDescriptor = unboxDescriptor;
		this.returnOpcode = returnOpcode;
		this.arrayType = arrayType;
		this.dataSize = dataSize;
	}
	
	@Override
	public boolean isPrimitive() {
		return true;
	}
	
	@Override
	public boolean isInterface() {
		return true;
	}

	@Override
	public int getAccessFlags(final int k1, final char k2, final int k3) {
		// Returns 17 whatever the arguments; read as JVM access flags that is 0x11, ACC_PUBLIC
		// together with ACC_FINAL.
		return 17;
	}
	
	/** The primitive type of a descriptor character, or null. */
	public static FieldDescriptor forDescriptor(final char c) {
		// A non-null result of any other type fails this cast with a ClassCastException.
		return (FieldDescriptor) TypeUtil.typeOf(c);
	}

	public char getTypeCode() {
		return this.typeCode;
	}
	
	public String getName() {
		return this.wrapperClass;
	}
	
	public String getDescriptor() {
		return this.unboxMethod;
	}
	
	public String getWrapperName() {
		return this.unboxDescriptor;
	}
	
	public int getLoadOpcode() {
		return this.returnOpcode;
	}
	
	public int getStoreOpcode() {
		return this.arrayType;
	}
	
	public int getReturnOpcode() {
		return this.dataSize;
	}
}
