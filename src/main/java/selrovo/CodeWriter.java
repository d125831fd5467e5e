package selrovo;

// Bytecode builder: growing code buffer over a ConstantPool2, tracks stack depth, max stack/locals and an exception table.
public class CodeWriter
{
	private final ConstantPool2 cp;
	private byte[] code = new byte[64];
	private int length;
	private int stackDepth;
	private int maxStack;
	private int maxLocals;
	private ExceptionTable handlers;

	public CodeWriter(ConstantPool2 cp, int stackDepth, int maxLocals)
	{
		this.cp = cp;
		this.stackDepth = stackDepth;
		this.maxStack = stackDepth;
		this.maxLocals = maxLocals;
	}

	// --- raw output ---
	public void writeByte(int b)
	{
		if(length == code.length)
			code = java.util.Arrays.copyOf(code, length * 2);
		code[length++] = (byte) b;
	}

	public void writeShort(int v) { writeByte(v >> 8); writeByte(v); }
	public void writeInt(int v) { writeShort(v >> 16); writeShort(v); }

	public void insn(int op) { writeByte(op); }
	public void emitOp(int op) { insn(op); }
	public void emitOpcode(int op) { insn(op); }
	public void addOpcode(int op) { insn(op); }
	public void emit(int op) { insn(op); }
	public void emitOffset(int v) { writeShort(v); }

	// --- stack / locals ---
	public void growStack(int n)
	{
		stackDepth += n;
		if(stackDepth > maxStack)
			maxStack = stackDepth;
	}

	public int getMaxStack() { return maxStack; }
	public void setMaxStack(int n) { maxStack = n; }
	public int getMaxLocals() { return maxLocals; }
	public void setMaxLocals(int n) { maxLocals = n; }
	public void setDepth(int n) { stackDepth = n; growStack(0); }
	public void setStackSize(int n) { setDepth(n); }
	public int getPosition() { return length; }
	public int position() { return length; }
	public int getLength() { return length; }

	// --- output ---
	public byte[] getCode() { return java.util.Arrays.copyOf(code, length); }
	public byte[] toBytes() { return getCode(); }
	public byte[] toByteArray() { return getCode(); }
}
