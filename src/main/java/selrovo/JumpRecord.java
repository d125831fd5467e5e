package selrovo;

/** An ldc site whose copied pool index no longer fits in one byte; apply widens such sites to ldc_w. */
public class JumpRecord {
	int offset;
	int index;
	JumpRecord next;
	AbstractCounter site;

	/** Rewrites each recorded site of code (owned by target) to ldc_w index; returns the final code. */
	static byte[] apply(byte[] code, JumpRecord list, ExceptionTable table, CodeAttribute2 target) throws AttributeRegistry {
		// records are linked from the highest offset down; the editor moves the pending sites when it widens a branch
		CodeWriter2 it = target.codeEditor();
		for (JumpRecord r = list; r != null; r = r.next)
			r.site = it.mark(r.offset);
		for (JumpRecord r = list; r != null; r = r.next) {
			CodeGap gap = it.insertGap(r.site.offset, 1, 0, false, 0, (short) 0);
			int at = gap.position + gap.length - 1; // the gap moves if a branch before it had to be widened
			for (int j = gap.position; j < at; j++)
				it.writeByte(0, j); // nop padding
			it.writeByte(19, at); // ldc_w
			it.write16bit(r.index, at + 1);
		}
		return target.getCode();
	}
}
