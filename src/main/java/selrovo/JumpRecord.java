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
		CodeWriter2 editor = target.codeEditor();
		for (JumpRecord record = list; record != null; record = record.next)
			record.site = editor.mark(record.offset);
		for (JumpRecord record = list; record != null; record = record.next) {
			CodeGap gap = editor.insertGap(record.site.offset, 1, 0, false, 0, (short) 0);
			int at = gap.position + gap.length - 1; // the gap moves if a branch before it had to be widened
			for (int j = gap.position; j < at; j++)
				editor.writeByte(0, j); // nop padding
			editor.writeByte(19, at); // ldc_w
			editor.write16bit(record.index, at + 1);
		}
		return target.getCode();
	}
}
