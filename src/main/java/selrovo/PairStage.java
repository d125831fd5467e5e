package selrovo;

/**
 * Code converter stage that makes every `new C(args)` create the other class D instead:
 * the `new` and its constructor call are pointed at D. NamedStage reuses the matching of
 * `new C` and its constructor call through replaceNew/replaceInit.
 */
public class PairStage extends BaseVisitor {
	protected final String className;
	protected final String newClassName;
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
				replaceNew(pos, code, pool);
				pending++;
			}
		} else if (op == 183 && pending > 0) { // invokespecial
			int index = code.u16bitAt(pos + 1);
			if ("<init>".equals(pool.getFieldrefName(index)) && className.equals(pool.getFieldrefClassName(index))) {
				pending--;
				replaceInit(pos, index, code, pool);
			}
		}
		return pos;
	}

	/** Rewrites the `new C` at pos. */
	protected void replaceNew(int pos, CodeWriter2 code, ConstantPool2 pool) throws AttributeRegistry {
		code.write16bit(pool.addClass(newClassName), pos + 1);
	}

	/** Rewrites the constructor call at pos (index: its method reference). */
	protected void replaceInit(int pos, int index, CodeWriter2 code, ConstantPool2 pool) {
		code.write16bit(pool.addMethodref(pool.addClass(newClassName), "<init>", pool.getFieldrefType(index)), pos + 1);
	}
}
