package selrovo;

/**
 * Code generation for the original creation in a replaced `new T(...)` expression: re-emits
 * `new T; dup; <arguments>; invokespecial T.<init>` with the pool indices of the replaced code.
 */
class TypeRef implements NodeVisitor {
	final TypeInfo newType;
	final int classIndex;
	final int methodIndex;

	TypeRef(TypeInfo newType, int classIndex, int methodIndex) {
		this.newType = newType;
		this.classIndex = classIndex;
		this.methodIndex = methodIndex;
	}

	@Override
	public void visitInstruction(char k1, MethodCodeWriter gen, short k2, CodeWriter code, int k3, ConsCell args) throws VisitException {
		code.emitOpcode(187); // new
		code.writeShort(classIndex);
		code.emitOpcode(89); // dup
		int n = gen.countSlots(args);
		gen.collectStates(k1, (char) k2, args, new int[n], new int[n], k3, new String[n]);
		code.invokeSpecial(methodIndex); // <init>
		gen.writeArgumentPair(k1, (char) k2, newType, k3);
	}

	@Override
	public void visitOperand(int k1, ProtocolHandler checker, int k2, ConsCell args, int k3) throws VisitException {
		checker.visitTarget((short) k1, (short) k2, k3, newType);
	}
}
