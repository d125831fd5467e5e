package selrovo;

/**
 * Code converter stage that replaces each `new C(args)` with a call of the static method
 * D.name(args) returning C: the `new`/`dup` pair becomes nops and the constructor call an invokestatic.
 */
public class NamedStage extends BaseVisitor {
	private final String className;
	private final String targetClass;
	private final String methodName;
	private int pending;

	public NamedStage(BaseVisitor next, String className, String targetClass, String methodName) {
		super(next);
		this.className = className;
		this.targetClass = targetClass;
		this.methodName = methodName;
	}

	@Override
	public void rewriteInstruction(ConstantPool2 pool, TypeInfo owner, char k1, char k2, int k3, MemberInfo method) throws ProcessingException {
		pending = 0;
	}

	@Override
	public int process(long k1, TypeInfo owner, int pos, CodeWriter2 code, ConstantPool2 pool, short k2) throws AttributeRegistry {
		int op = code.byteAt(pos);
		if (op == 187) { // new
			if (className.equals(pool.getClassName(code.u16bitAt(pos + 1)))) {
				if (code.byteAt(pos + 3) != 89) // dup
					throw new AttributeRegistry("new " + className + " is not followed by dup at " + pos);
				for (int i = 0; i < 4; i++)
					code.writeByte(0, pos + i); // nop
				pending++;
			}
		} else if (op == 183 && pending > 0) { // invokespecial
			int index = code.u16bitAt(pos + 1);
			if ("<init>".equals(pool.getFieldrefName(index)) && className.equals(pool.getFieldrefClassName(index))) {
				pending--;
				String desc = pool.getFieldrefType(index);
				desc = desc.substring(0, desc.indexOf(')') + 1) + "L" + className.replace('.', '/') + ";";
				code.writeByte(184, pos); // invokestatic
				code.write16bit(pool.addMethodref(pool.addClass(targetClass), methodName, desc), pos + 1);
			}
		}
		return pos;
	}
}
