package selrovo;

/**
 * Code converter stage that replaces each `new C(args)` with a call of the static method
 * D.name(args) returning C: the `new`/`dup` pair becomes nops and the constructor call an invokestatic.
 */
public class NamedStage extends PairStage {
	private final String methodName;

	public NamedStage(BaseVisitor next, String className, String targetClass, String methodName) {
		super(next, className, targetClass);
		this.methodName = methodName;
	}

	@Override
	protected void replaceNew(int pos, CodeWriter2 code, ConstantPool2 pool) throws AttributeRegistry {
		if (code.byteAt(pos + 3) != 89) // dup
			throw new AttributeRegistry("new " + className + " is not followed by dup at " + pos);
		for (int i = 0; i < 4; i++)
			code.writeByte(0, pos + i); // nop
	}

	@Override
	protected void replaceInit(int pos, int index, CodeWriter2 code, ConstantPool2 pool) {
		String desc = pool.getFieldrefType(index);
		desc = desc.substring(0, desc.indexOf(')') + 1) + "L" + className.replace('.', '/') + ";";
		code.writeByte(184, pos); // invokestatic
		code.write16bit(pool.addMethodref(pool.addClass(newClassName), methodName, desc), pos + 1);
	}
}
