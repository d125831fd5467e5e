package selrovo;

/**
 * Code converter stage that redirects every access (get/put, field or static) of a field to the
 * field of the given name in another class, keeping its type.
 */
public class CipherStrings extends BaseVisitor {
	private final TypeInfo fieldClass;
	private final String fieldName;
	private final boolean isPrivate;
	private final String newClassName;
	private final String newFieldName;

	public CipherStrings(BaseVisitor next, FieldInfo field, String newClassName, String newFieldName) {
		super(next);
		this.fieldClass = field.getDeclaringClass();
		this.fieldName = field.getName(0, (byte) 0, 0);
		this.isPrivate = FlagUtil.isPrivate(field.getModifiers());
		this.newClassName = newClassName;
		this.newFieldName = newFieldName;
	}

	@Override
	public int process(long k1, TypeInfo owner, int pos, CodeWriter2 code, ConstantPool2 pool, short k2) throws AttributeRegistry {
		int op = code.byteAt(pos);
		if (op < 178 || op > 181) // getstatic, putstatic, getfield, putfield
			return pos;
		String type = MethodRef.findMatchingOwner(owner.getContext(), pool, fieldClass, fieldName, isPrivate, code.u16bitAt(pos + 1));
		if (type != null)
			code.write16bit(pool.addFieldref(pool.addClass(newClassName), newFieldName, type), pos + 1);
		return pos;
	}
}
