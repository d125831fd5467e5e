package selrovo;

/** Iterator/editor over the code of a Code attribute, with gap insertion that fixes branch offsets. */
public class CodeWriter2 {
	protected CodeAttribute2 codeAttr;
	protected byte[] bytecode;
	protected int endPos;
	protected int currentPos;
	private int insertPos;
	private int lastPos;
	// positions that a gap insertion moves along with the code (while a branch is being widened)
	private final java.util.ArrayList<AbstractCounter> marks = new java.util.ArrayList<>();

	// opcode lengths per the JVM spec; 0 = variable (tableswitch, lookupswitch, wide), -1 = invalid
	private static final int[] LENGTHS = new int[256];
	static {
		for (int i = 0; i < 256; i++)
			LENGTHS[i] = i <= 202 ? 1 : -1;
		LENGTHS[16] = LENGTHS[18] = LENGTHS[169] = LENGTHS[188] = 2;
		LENGTHS[17] = LENGTHS[19] = LENGTHS[20] = LENGTHS[132] = 3;
		for (int i = 21; i <= 25; i++) LENGTHS[i] = LENGTHS[i + 33] = 2;
		for (int i = 153; i <= 168; i++) LENGTHS[i] = 3;
		for (int i = 178; i <= 184; i++) LENGTHS[i] = 3;
		LENGTHS[185] = LENGTHS[186] = LENGTHS[200] = LENGTHS[201] = 5;
		LENGTHS[187] = LENGTHS[189] = LENGTHS[192] = LENGTHS[193] = LENGTHS[198] = LENGTHS[199] = 3;
		LENGTHS[197] = 4;
		LENGTHS[170] = LENGTHS[171] = LENGTHS[196] = 0;
	}

	public CodeWriter2(CodeAttribute2 ca) {
		codeAttr = ca;
		bytecode = ca.getCode();
		currentPos = 0;
		endPos = bytecode.length;
	}

	/** End of the instruction starting at index. Key parameters are unused. */
	static int instructionEnd(char k1, int k2, byte[] code, int index, int k3) throws AttributeRegistry {
		int op = code[index] & 0xff;
		int len = LENGTHS[op];
		if (len > 0)
			return index + len;
		if (op == 196) // wide
			return index + ((code[index + 1] & 0xff) == 132 ? 6 : 4);
		if (op == 170 || op == 171) {
			int p = (index & ~3) + 8;
			if (op == 170) {
				int low = ByteUtil.readInt(code, p), high = ByteUtil.readInt(code, p + 4);
				return p + 8 + (high - low + 1) * 4;
			}
			return p + 4 + ByteUtil.readInt(code, p) * 8;
		}
		throw new IndexOutOfBoundsException("invalid opcode " + op + " at " + index);
	}

	public CodeAttribute2 getCodeAttribute() { return codeAttr; }
	public CodeAttribute2 codeAttribute() { return codeAttr; }
	public int size() { return endPos; }
	public int getPosition() { return currentPos; }
	public void setPosition(int pos) { currentPos = pos; }
	public void move(int pos) { currentPos = pos; }
	public void moveTo(int pos) { currentPos = pos; }
	public void seek(int pos) { currentPos = pos; }
	public int currentIndex() { return currentPos; }
	public int position() { return currentPos; }
	public boolean hasNext() { return currentPos < endPos; }
	public boolean isValid() { return hasNext(); }

	/** Returns the index of the next instruction and moves past it. */
	public int next(int k1, char k2, char k3) throws AttributeRegistry {
		int pos = currentPos;
		lastPos = pos;
		currentPos = instructionEnd((char) 0, 0, bytecode, pos, 0);
		return pos;
	}
	public int nextOp(int k1, char k2, char k3) throws AttributeRegistry { return next(k1, k2, k3); }
	public int nextInstruction(int k1, char k2, char k3) throws AttributeRegistry { return next(k1, k2, k3); }
	public int readOperand(int k1, char k2, char k3) throws AttributeRegistry { return next(k1, k2, k3); }

	/**
	 * The position of the constructor's super() call (the invokespecial of an {@code <init>} that no
	 * {@code new} before it accounts for), or -1 if the constructor calls this() or nothing. Key parameters are unused.
	 */
	public int find(int k1, char k2, short k3) throws AttributeRegistry {
		ConstantPool2 cp = codeAttr.getConstantPool();
		int news = 0;
		for (int pos = 0; pos < endPos; pos = instructionEnd('\0', 0, bytecode, pos, 0)) {
			int op = byteAt(pos);
			if (op == 187)
				news++;
			else if (op == 183 && cp.getFieldrefName(u16bitAt(pos + 1)).equals("<init>") && news-- == 0)
				return cp.getFieldrefClassName(u16bitAt(pos + 1)).equals(cp.getClassName()) ? -1 : pos;
		}
		return -1;
	}

	public int byteAt(int i) { return bytecode[i] & 0xff; }
	public int opcodeAt(int i) { return byteAt(i); }
	public int getByte(int i) { return byteAt(i); }
	public int u16bitAt(int i) { return ByteUtil.readUnsignedShort(bytecode, i); }
	public int shortAt(int i) { return u16bitAt(i); }
	public int getShort(int i) { return u16bitAt(i); }
	public int indexAt(int i) { return u16bitAt(i); }
	public int readInt(int i) { return ByteUtil.readInt(bytecode, i); }

	public void writeByte(int value, int i) { bytecode[i] = (byte) value; }
	public void setByte(int value, int i) { writeByte(value, i); }
	public void putByte(int value, int i) { writeByte(value, i); }
	public void writeAt(int value, int i) { writeByte(value, i); }
	public void write16bit(int value, int i) { ByteUtil.writeShort(value, bytecode, i); }
	public void setShort(int value, int i) { write16bit(value, i); }
	public void putShort(int value, int i) { write16bit(value, i); }

	/**
	 * Inserts a gap at the current position (where next would read) and returns its first index; iteration goes on
	 * with the instruction after the gap. Branches to the position move with that instruction unless it is the one
	 * last returned by next.
	 */
	public int insertGap(int length) throws AttributeRegistry {
		int pos = currentPos;
		CodeGap gap = insertGap(pos, length, 0, pos != lastPos, 0, (short) 0);
		currentPos = gap.position + gap.length;
		return gap.position;
	}

	/**
	 * Inserts a gap of length bytes at pos (which moves if a branch before it must first be widened); branches to pos
	 * keep pointing at pos unless exclusive.
	 */
	public CodeGap insertGap(int pos, int length, int k1, boolean exclusive, int k2, short k3) throws AttributeRegistry {
		if (length <= 0)
			return new CodeGap(pos, 0);
		// keep switch padding valid: grow to a multiple of 4
		int len = (length + 3) & ~3;
		byte[] code = bytecode;
		byte[] out = new byte[code.length + len];
		int i = 0;
		while (i < code.length) {
			int end = instructionEnd((char) 0, 0, code, i, 0);
			int op = code[i] & 0xff;
			int newPos = i < pos ? i : i + len;
			System.arraycopy(code, i, out, newPos, end - i);
			if ((op >= 153 && op <= 168) || op == 198 || op == 199) {
				int off = newTarget(i, i + ByteUtil.readShort(code, i + 1), pos, len, exclusive) - newPos;
				if (off != (short) off) // the offset no longer fits: widen this branch first
					return insertGap(widen(i, pos), length, k1, exclusive, k2, k3);
				ByteUtil.writeShort(off, out, newPos + 1);
			} else if (op == 200 || op == 201) {
				int off = ByteUtil.readInt(code, i + 1);
				ByteUtil.writeInt(newTarget(i, i + off, pos, len, exclusive) - newPos, out, newPos + 1);
			} else if (op == 170 || op == 171) {
				int tableAt = (i & ~3) + 4;
				int newTableAt = (newPos & ~3) + 4;
				// padding is unchanged since len is a multiple of 4
				ByteUtil.writeInt(newTarget(i, i + ByteUtil.readInt(code, tableAt), pos, len, exclusive) - newPos, out, newTableAt);
				int targetCount, step, first;
				if (op == 170) {
					targetCount = ByteUtil.readInt(code, tableAt + 8) - ByteUtil.readInt(code, tableAt + 4) + 1;
					step = 4;
					first = 12;
				} else {
					targetCount = ByteUtil.readInt(code, tableAt + 4);
					step = 8;
					first = 12;
				}
				for (int j = 0; j < targetCount; j++) {
					int entryAt = first + j * step;
					ByteUtil.writeInt(newTarget(i, i + ByteUtil.readInt(code, tableAt + entryAt), pos, len, exclusive) - newPos, out, newTableAt + entryAt);
				}
			}
			i = end;
		}
		bytecode = out;
		endPos = out.length;
		codeAttr.patchCode(0, 0, out, (short) 0);
		new Viewport(currentPos, 0L, endPos, 0, (short) 0, codeAttr.getExceptionTable(), codeAttr).process(pos, len, exclusive);
		if (lastPos >= pos) lastPos += len;
		if (currentPos > pos || (currentPos == pos && exclusive))
			currentPos += len;
		for (AbstractCounter mark : marks)
			mark.advance(pos, len, exclusive || mark.offset == pos);
		return new CodeGap(pos, len);
	}

	/** An offset that later gap insertions move along with the code. */
	AbstractCounter mark(int offset) {
		Jump mark = new Jump(offset, 0, 0);
		marks.add(mark);
		return mark;
	}

	/** Rewrites the 16-bit branch at i in its wide form, growing the code after it; returns where pos has moved. */
	private int widen(int i, int pos) throws AttributeRegistry {
		Jump jump = new Jump(i, ByteUtil.readShort(bytecode, i + 1), bytecode[i] & 0xff);
		AbstractCounter at = mark(pos);
		marks.add(jump);
		bytecode[i] = bytecode[i + 1] = bytecode[i + 2] = 0; // nops, no branch, while the code grows after it
		int pad = insertGap(i + 3, jump.getDepth(), 0, true, 0, (short) 0).length - jump.getDepth();
		marks.remove(jump);
		marks.remove(at);
		jump.branchOffset -= pad; // the nop padding goes before the wide form
		jump.transformBlock(i, bytecode, jump.offset + pad, bytecode);
		return at.offset;
	}

	/** A 16-bit branch: offset is its index, branchOffset its branch offset; the wide form is goto_w/jsr_w, or the negated test over a goto_w. */
	static class Jump extends BlockCodec {
		final int op;

		Jump(int index, int branchOffset, int op) {
			super(index, branchOffset);
			this.op = op;
		}

		@Override
		int getDepth() { return op == 167 || op == 168 ? 2 : 5; }

		@Override
		void transformBlock(int srcPos, byte[] src, int dstPos, byte[] dst) {
			if (getDepth() == 2) {
				dst[dstPos] = (byte) (op + 33);
				ByteUtil.writeInt(branchOffset, dst, dstPos + 1);
				return;
			}
			dst[dstPos] = (byte) (op >= 198 ? op ^ 1 : (op - 1 ^ 1) + 1);
			ByteUtil.writeShort(8, dst, dstPos + 1);
			dst[dstPos + 3] = (byte) 200;
			ByteUtil.writeInt(branchOffset - 3, dst, dstPos + 4);
		}
	}

	private static int newTarget(int from, int target, int pos, int len, boolean exclusive) {
		return target > pos || (target == pos && exclusive) ? target + len : target;
	}

	/** Copies code into the bytecode at index (room must have been made). */
	public void insertCode(byte[] code, int index) {
		System.arraycopy(code, 0, bytecode, index, code.length);
	}

	/** Adds the handlers of an exception table whose offsets are relative to index. */
	public void insertHandlers(ExceptionTable table, int index) {
		codeAttr.getExceptionTable().addAll(0, table, index);
	}

	/** Starts inserting code before pos. */
	public void begin(int pos) {
		insertPos = pos;
	}

	public void append(byte[] code) throws AttributeRegistry {
		int at = reserve(code.length);
		insertCode(code, at);
	}

	/** Reserves n bytes at the insertion point and returns their index. */
	public int reserve(int n) throws AttributeRegistry {
		CodeGap gap = insertGap(insertPos, n, 0, false, 0, (short) 0);
		int at = gap.position;
		for (int j = 0; j < gap.length; j++)
			bytecode[at + j] = 0; // nop padding
		insertPos = at + n;
		if (gap.length > n) {
			insertPos = at + gap.length;
			// move the nop padding before the reserved bytes
			at += gap.length - n;
		}
		return at;
	}

	/** Ends an insertion; returns the index after the inserted code. */
	public int finish(int k1, char k2, char k3) {
		return insertPos;
	}
}
