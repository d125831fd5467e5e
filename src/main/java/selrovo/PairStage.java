package selrovo;

/**
 * Code converter stage that makes every `new C(args)` create the other class D instead:
 * the `new` and its constructor call are pointed at D.
 */
public class PairStage extends BaseVisitor {
	private final String className;
	private final String newClassName;
	private int pending;

	public PairStage(BaseVisitor next, String className, String newClassName) {
		super(next);
		this.className = className;
		this.newClassName = newClassName;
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
				code.write16bit(pool.addClass(newClassName), pos + 1);
				pending++;
			}
		} else if (op == 183 && pending > 0) { // invokespecial
			int index = code.u16bitAt(pos + 1);
			String name = pool.getFieldrefName(index);
			if ("<init>".equals(name) && className.equals(pool.getFieldrefClassName(index))) {
				pending--;
				code.write16bit(pool.addMethodref(pool.addClass(newClassName), name, pool.getFieldrefType(index)), pos + 1);
			}
		}
		return pos;
	}
}
