package selrovo;

/**
 * A method call site (invokevirtual, invokespecial, invokestatic or invokeinterface) in the expression
 * editor; ParseErrors is its this()/super() constructor-call kind. Also holds the static default
 * attribute list flag (null unless set).
 */
public class BaseErrors extends AbstractMethodWriter {
	private static Attribute2[] attributes;

	public static Attribute2[] defaultAttributes() {
		return attributes;
	}

	protected BaseErrors(int pos, CodeWriter2 code, TypeInfo declaringClass, MemberInfo method) {
		super(pos, code, declaringClass, method);
	}

	private int refIndex() {
		return output.u16bitAt(slot + 1);
	}

	/** Name of the class declaring the called method. */
	public String className() {
		return getContextData().getFieldrefClassName(refIndex());
	}

	/** The class declaring the called method. */
	public TypeInfo owner() throws LoaderException {
		return scope.getContext().lookupType(className());
	}

	/** Descriptor of the called method. */
	public String descriptor() {
		return getContextData().getFieldrefType(refIndex());
	}

	/** Name of the called method. The int arguments only carry keys. */
	public String describeError(int k1, int k2, int k3) {
		return getContextData().getFieldrefName(refIndex());
	}

	/** The called method. The key arguments only carry keys. */
	public MethodWriter fail(char k1, int k2, short k3) throws LoaderException {
		return owner().findField(getContextData().getFieldrefName(refIndex()), k1, k3, descriptor(), k2);
	}

	/** Whether this is a call through super (invokespecial of a method of another class). */
	public boolean isValid(char k1, int k2, char k3) {
		return output.byteAt(slot) == 183 && !className().equals(scope.getName2());
	}

	/** Replaces the call with the compiled statement text. */
	@Override
	public void emitMethodRef(char k1, String text, int k2, char k3) throws ProcessingException {
		int pos = slot;
		int op = output.byteAt(pos);
		int size;
		if (op == 185)
			size = 5;
		else if (op >= 182 && op <= 184)
			size = 3;
		else
			throw new ProcessingException("not a method call: " + op);
		String className = className();
		String desc = descriptor();
		ClassHolder holder = scope.getContext();
		CodeAttribute2 codeAttribute = output.codeAttribute();
		BytecodeBuilder builder = new BytecodeBuilder((short) k1, k2, scope, k3);
		try {
			TypeInfo[] params = TypeUtil.resolveArgs(k2, desc, (short) k1, (short) k3, holder);
			String returnDesc = desc.substring(desc.indexOf(')') + 1);
			char returnKind = returnDesc.charAt(0);
			TypeInfo returnType = returnKind == 'V' ? TypeInfo.VOID : TypeUtil.resolveArgs(k2, "(" + returnDesc + ")V", (short) k1, (short) k3, holder)[0];
			int maxLocals = codeAttribute.getMaxLocals();
			builder.begin(className, params, k2, true, (short) k1, maxLocals, isStatic(), k3);
			int resultVar = builder.addReference(returnType, k2, k1, k3, true);
			// $proceed makes the original call: an invokespecial (super, private, this()/super()) keeps its method reference
			String name = getContextData().getFieldrefName(refIndex());
			if (op == 183)
				builder.addSpecialCheck("$0", className, name, desc, refIndex());
			else
				builder.addCheck(k2, op == 184 ? className : "$0", name, k2, k3);
			containsText((short) k1, k2, returnType, (short) k3, text);
			CodeWriter code = builder.build();
			emitParams(params, op == 184, maxLocals, code);
			builder.attach(codeAttribute, pos, k1, k2);
			if (returnKind != 'V') {
				// the result variable starts as zero/null
				code.emitOpcode(returnKind == 'J' ? 9 : returnKind == 'F' ? 11 : returnKind == 'D' ? 14 : returnKind == 'L' || returnKind == '[' ? 1 : 3);
				code.storeVariable(resultVar, (short) k1, returnType, k2, k3);
			}
			builder.finish(k1, k2, text, k3);
			if (returnKind != 'V')
				code.loadVariable(resultVar, (short) k1, k2, returnType, (short) k3);
			writeBytecode(pos, code, size);
		} catch (VisitException e) {
			throw new ProcessingException((short) k1, k2, k3, e);
		} catch (LoaderException e) {
			throw new ProcessingException(e, k1, (short) k2, k3);
		} catch (AttributeRegistry e) {
			throw new ProcessingException(e.getMessage(), e);
		}
	}
}
