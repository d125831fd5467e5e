/*
 * Holds a method's exception handler table as a list of four-field entries, read from and written
 * to the class-file layout: a u2 count, then four u2 values per entry. Entries are addressed by
 * index, and several accessor names return the same field. shiftOffsets and addAll keep the pc
 * values in step when bytecode is inserted or spliced in, and copy moves catch types into another
 * constant pool. Entries keep the order in which they were read or added, because the JVM searches
 * handlers in table order.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/** exception_table of a Code attribute: entries (start_pc, end_pc, handler_pc, catch_type). */
public class ExceptionTable {
	private final ConstantPool2 pool;
	/**
	 * Raw list of Entry objects; at(i) casts on every access, so only Entry instances may be
	 * added.
	 */
	private final ArrayList entries;

	private static final class Entry {
		/**
		 * catchType is a constant pool class index, or 0 for a handler that catches every
		 * exception; copy relies on that 0.
		 */
		int startPc, endPc, handlerPc, catchType;

		Entry(int startPc, int endPc, int handlerPc, int catchType) {
			this.startPc = startPc;
			this.endPc = endPc;
			this.handlerPc = handlerPc;
			this.catchType = catchType;
		}
	}

	public ExceptionTable(ConstantPool2 pool) {
		this.pool = pool;
		this.entries = new ArrayList();
	}

	public ExceptionTable(ConstantPool2 pool, DataInputStream in) throws IOException {
		this(pool);
		// The count is unsigned (0..65535); each entry then reads four unsigned shorts in the
		// order start, end, handler, catch type.
		int count = in.readUnsignedShort();
		for (int i = 0; i < count; i++)
			entries.add(new Entry(in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedShort()));
	}

	private Entry at(int i) {
		return (Entry) entries.get(i);
	}

	public int size() {
		return entries.size();
	}

	public int getStartPc(int i) { return at(i).startPc; }
	public int startPc(int i) { return at(i).startPc; }
	public int getEndPc(int i) { return at(i).endPc; }
	public int getHandlerPc(int i) { return at(i).handlerPc; }
	public int handlerPc(int i) { return at(i).handlerPc; }
	/**
	 * getOffset returns the handler pc like handlerPc, and getEntry returns the catch type, not a
	 * whole entry.
	 */
	public int getOffset(int i) { return at(i).handlerPc; }
	public int getCatchType(int i) { return at(i).catchType; }
	public int getEntry(int i) { return at(i).catchType; }

	/** Sets the handler pc of entry i. */
	public void setEntry(int i, int handlerPc) {
		// Only the handler pc changes; start, end and catch type keep their values.
		at(i).handlerPc = handlerPc;
	}

	public void add(int startPc, int endPc, int handlerPc, int catchType) {
		entries.add(new Entry(startPc, endPc, handlerPc, catchType));
	}

	/** Adds the entries of another table, with offsets moved by the given amount. */
	public void addAll(int index, ExceptionTable table, int offset) {
		// Inserting in reverse at the same index keeps the original order: copying A,B to index 0
		// puts B at 0, then A at 0, giving A,B. The catch type index is copied unchanged, so it
		// only means the same class if both tables use the same constant pool.
		for (int i = table.size() - 1; i >= 0; i--) {
			Entry e = table.at(i);
			entries.add(index, new Entry(e.startPc + offset, e.endPc + offset, e.handlerPc + offset, e.catchType));
		}
	}

	/** Moves the offsets after a gap of delta bytes was inserted at pos (or exactly at pos when exclusive). */
	public void shiftOffsets(int pos, int delta, boolean exclusive) {
		// Start, end and handler pcs of every entry are shifted; catch types are untouched.
		for (int i = 0; i < entries.size(); i++) {
			Entry e = at(i);
			e.startPc = shift(e.startPc, pos, delta, exclusive);
			e.endPc = shift(e.endPc, pos, delta, exclusive);
			e.handlerPc = shift(e.handlerPc, pos, delta, exclusive);
		}
	}

	private static int shift(int pc, int pos, int delta, boolean exclusive) {
		// Example with pos 10 and delta 4: pc 12 becomes 16, pc 8 stays 8, and pc 10 stays 10
		// unless exclusive, in which case it becomes 14.
		return pc > pos || (exclusive && pc == pos) ? pc + delta : pc;
	}

	public ExceptionTable copy(ConstantPool2 newPool, Map classNames) {
		ExceptionTable t = new ExceptionTable(newPool);
		for (int i = 0; i < entries.size(); i++) {
			Entry e = at(i);
			// 0 has no pool entry and stays 0; any other index is re-created in newPool by
			// copyEntry, using classNames for the class mapping.
			int type = e.catchType == 0 ? 0 : pool.copyEntry(e.catchType, newPool, classNames);
			t.entries.add(new Entry(e.startPc, e.endPc, e.handlerPc, type));
		}
		return t;
	}

	public void write(DataOutputStream out) throws IOException {
		// Writes the same layout that the stream constructor reads, so a written table can be read
		// back.
		out.writeShort(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			Entry e = at(i);
			out.writeShort(e.startPc);
			out.writeShort(e.endPc);
			out.writeShort(e.handlerPc);
			out.writeShort(e.catchType);
		}
	}
}
