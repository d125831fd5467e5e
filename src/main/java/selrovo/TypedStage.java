package selrovo;

/**
 * Code converter stage that replaces each write of a field (putfield/putstatic) with a call of the
 * static method C.name(Object target, value); static writes pass null as target. MethodRef is the
 * field-read counterpart.
 */
public class TypedStage extends MethodRef {

	public TypedStage(short k1, int k2, BaseVisitor next, FieldInfo field, String className, String methodName, int k3) {
		super(next, field, (char) k1, className, (long) k2 << 16 | (k3 & 0xffff), methodName);
	}

	@Override
	public int rewriteInvocation(long k1, TypeInfo owner, int pos, CodeWriter2 code, ConstantPool2 pool, short k2) throws AttributeRegistry {
		int op = code.byteAt(pos);
		if (op != 181 && op != 179) // putfield, putstatic
			return pos;
		String type = findMatchingOwner(owner.getContext(), pool, this.targetType, this.targetName, this.isPrivate, code.u16bitAt(pos + 1));
		if (type == null)
			return pos;
		if (op == 179) {
			// put a null target below the value: aconst_null; swap  or  aconst_null; dup_x2; pop
			char c = type.charAt(0);
			boolean wide = c == 'J' || c == 'D';
			code.begin(pos);
			int at = code.reserve(wide ? 3 : 2);
			code.writeByte(1, at);
			if (wide) {
				code.writeByte(91, at + 1);
				code.writeByte(87, at + 2);
			} else {
				code.writeByte(95, at + 1);
			}
			pos = code.finish(0, (char) 0, (char) 0);
		}
		int methodRef = pool.addMethodref(pool.addClass(this.ownerClass), this.methodName, "(Ljava/lang/Object;" + type + ")V");
		code.writeByte(184, pos); // invokestatic
		code.write16bit(methodRef, pos + 1);
		return pos;
	}

	@Override
	public int getStackSize() {
		return 2;
	}
}
