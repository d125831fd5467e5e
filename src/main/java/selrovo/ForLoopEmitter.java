package selrovo;

/**
 * Code converter stage that calls a static hook after each call of a method. The receiver and the
 * arguments are saved in locals before the call and passed to the hook after it (MethodFrameWriter
 * is the before-the-call sibling).
 */
public class ForLoopEmitter extends MethodFrameWriter {

	public ForLoopEmitter(BaseVisitor next, MethodWriter method, MethodWriter hook) throws LoaderException {
		super(next, method, hook);
	}

	@Override
	protected int emitCall(int pos, CodeWriter2 code) throws AttributeRegistry {
		code.begin(pos);
		code.append(this.storeCode);
		code.append(this.loadCode);
		int callPos = code.finish(0, (char) 0, (char) 0);
		int after = callPos + (code.byteAt(callPos) == 185 ? 5 : 3);
		int n = this.loadCode.length + 3;
		// exclusive: branches to the next instruction skip the hook call
		CodeGap gap = code.insertGap(after, n, 0, true, 0, (short) 0);
		int at = gap.position + gap.length - n; // the gap is nop padding before the hook call
		code.insertCode(this.loadCode, at);
		at += this.loadCode.length;
		// 184 is invokestatic, followed by the hook's method reference index
		code.putByte(184, at);
		code.putShort(this.cachedIndex, at + 1);
		return callPos;
	}

	/** The call's result stays below the reloaded arguments. */
	@Override
	public int getLength() {
		return 2;
	}
}
