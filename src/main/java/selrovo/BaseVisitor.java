package selrovo;

/**
 * A stage of the code converter (ChainBuilder). Stages are linked; each one is initialised per method
 * (visit) and then sees every instruction (process), returning the index to continue from.
 * Also holds static flag arrays (null unless set).
 */
public abstract class BaseVisitor {
	protected BaseVisitor next;
	private static int[] state;

	public BaseVisitor(BaseVisitor next) {
		this.next = next;
	}

	public BaseVisitor next() {
		return next;
	}

	/** Per-method initialisation. */
	public void visit(ConstantPool2 pool, TypeInfo owner, char k1, char k2, int k3, MemberInfo method) throws ProcessingException {
		rewriteInstruction(pool, owner, k1, k2, k3, method);
	}

	public void rewriteInstruction(ConstantPool2 pool, TypeInfo owner, char k1, char k2, int k3, MemberInfo method) throws ProcessingException {
		invalidate(pool, (CodeAttribute2) Attribute2.find(method.getAttributes(), CodeAttribute2.ATTRIBUTE_NAME));
	}

	public void invalidate(ConstantPool2 pool, CodeAttribute2 code) {
	}

	/** Transforms the instruction at pos; returns the index of the next instruction to look at. */
	public int process(long k1, TypeInfo owner, int pos, CodeWriter2 code, ConstantPool2 pool, short k2) throws AttributeRegistry {
		return passThrough(k1, owner, pos, code, pool, k2);
	}

	public int passThrough(long k1, TypeInfo owner, int pos, CodeWriter2 code, ConstantPool2 pool, short k2) throws AttributeRegistry {
		return resolve(k1, owner, pos, code, pool, k2);
	}

	public int resolve(long k1, TypeInfo owner, int pos, CodeWriter2 code, ConstantPool2 pool, short k2) throws AttributeRegistry {
		return rewriteInvocation(k1, owner, pos, code, pool, k2);
	}

	public int rewriteInvocation(long k1, TypeInfo owner, int pos, CodeWriter2 code, ConstantPool2 pool, short k2) throws AttributeRegistry {
		return pos;
	}

	/** Extra locals this stage needs. */
	public int getSize() {
		return 0;
	}

	/** Extra stack this stage needs. */
	public int getLength() {
		return getStackSize();
	}

	public int getStackSize() {
		return 0;
	}

	public void finish() {
		reset();
	}

	public void reset() {
	}

	public static int[] flags() { return state; }
	public static int[] lookupSlots() { return state; }
	public static int[] flowState() { return state; }
	public static int[] getState() { return state; }
	public static void setState(int[] s) { state = s; }
}
