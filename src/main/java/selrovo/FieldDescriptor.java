package selrovo;

public final class FieldDescriptor extends TypeInfo
{
	private char typeCode;
	private String name;
	private String descriptor;
	private String wrapperName;
	private int loadOpcode;
	private int storeOpcode;
	private int returnOpcode;
	
	FieldDescriptor(final String className, final char typeCode, final String name, final String descriptor, final String wrapperName, final int loadOpcode, final int storeOpcode, final int returnOpcode) {
		super(className);
		this.typeCode = typeCode;
		this.name = name;
		this.descriptor = descriptor;
		this.wrapperName = wrapperName;
		this.loadOpcode = loadOpcode;
		this.storeOpcode = storeOpcode;
		this.returnOpcode = returnOpcode;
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
	public int getAccessFlags(final int n, final char c, final int n2) {
		return 17;
	}
	
	/** The primitive type of a descriptor character, or null. */
	public static FieldDescriptor forDescriptor(final char c) {
		return (FieldDescriptor) TypeUtil.typeOf(c);
	}

	public char getTypeCode() {
		return this.typeCode;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getDescriptor() {
		return this.descriptor;
	}
	
	public String getWrapperName() {
		return this.wrapperName;
	}
	
	public int getLoadOpcode() {
		return this.loadOpcode;
	}
	
	public int getStoreOpcode() {
		return this.storeOpcode;
	}
	
	public int getReturnOpcode() {
		return this.returnOpcode;
	}
}
