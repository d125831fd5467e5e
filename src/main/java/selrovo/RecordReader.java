package selrovo;

/**
 * Expression editor driver. Walks the code of a method with a CodeWriter2 and, for each site, makes the
 * matching AbstractMethodWriter kind and hands it to the edit method for it: MethodRef2 for `new T(...)`,
 * ParseErrors for this()/super() constructor calls, BaseErrors for other method calls, MethodCompiler for
 * exception handlers.
 * Subclasses override the edit methods; the defaults leave the code alone.
 */
public class RecordReader {

	/** A `new` instruction waiting for its constructor call (kept in Range.head). */
	static final class NewRecord extends TreeNode {
		final int pos;
		final String className;

		NewRecord(int pos, String className, TreeNode next) {
			this.pos = pos;
			this.className = className;
			this.next = next;
		}
	}

	/** Edits an instance creation expression. */
	public void edit(MethodRef2 expr) throws ProcessingException {
	}

	/** Edits a method call. */
	public void edit(BaseErrors call) throws ProcessingException {
	}

	/** Edits a this()/super() constructor call. */
	public void edit(ParseErrors call) throws ProcessingException {
	}

	/** Edits an exception handler. */
	public void edit(MethodCompiler handler) throws ProcessingException {
	}

	/**
	 * Walks the code from its current position up to endPos and hands every site to the edit methods.
	 * The largest locals and extra stack the edits need are recorded in range.
	 *
	 * @return whether any site was modified
	 */
	public boolean readChildren(int k1, byte k2, TypeInfo scope, MemberInfo context, Range range, CodeWriter2 code, int endPos, int k3)
			throws ProcessingException {
		ConstantPool2 pool = context.getPool();
		int start = code.getPosition();
		boolean modified = false;
		try {
			while (code.hasNext() && code.getPosition() < endPos) {
				int pos = code.next(k1, (char) k2, (char) k3);
				int op = code.byteAt(pos);
				int size = code.size();
				AbstractMethodWriter writer = null;
				if (op == 187) { // new
					range.head = new NewRecord(pos, pool.getClassName(code.u16bitAt(pos + 1)), range.head);
				} else if (op >= 182 && op <= 185) { // invokevirtual, invokespecial, invokestatic, invokeinterface
					int index = code.u16bitAt(pos + 1);
					if (op != 183 || !"<init>".equals(pool.getFieldrefName(index))) {
						BaseErrors call = new BaseErrors(pos, code, scope, context);
						writer = call;
						edit(call);
					} else {
						String owner = pool.getFieldrefClassName(index);
						NewRecord rec = range.head instanceof NewRecord ? (NewRecord) range.head : null;
						if (rec != null && rec.className.equals(owner)) {
							range.head = rec.next;
							MethodRef2 expr = new MethodRef2(pos, code, scope, context, owner, rec.pos);
							writer = expr;
							edit(expr);
						} else if ("<init>".equals(context.getName())) {
							ParseErrors call = new ParseErrors(pos, code, scope, context);
							writer = call;
							edit(call);
						}
					}
				}
				endPos += code.size() - size;
				if (writer != null && writer.getDirty()) {
					modified = true;
					range.update(writer.getStackSize(), writer.getLength());
				}
			}
			CodeAttribute2 ca = code.getCodeAttribute();
			ExceptionTable table = ca.getExceptionTable();
			int n = table.size();
			for (int i = 0; i < n; i++) {
				int handler = table.getHandlerPc(i);
				if (handler < start || handler >= endPos)
					continue;
				MethodCompiler handlerWriter = new MethodCompiler(table, i, code, scope, context);
				edit(handlerWriter);
				if (handlerWriter.getDirty()) {
					modified = true;
					range.update(handlerWriter.getStackSize(), handlerWriter.getLength());
				}
			}
		} catch (AttributeRegistry e) {
			throw new ProcessingException(e.getMessage(), e);
		}
		return modified;
	}
}
