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

	public CodeWriter(ConstantPool2 cp, int maxStack, int maxLocals)
	{
		this.cp = cp;
		this.maxStack = maxStack;
		this.maxLocals = maxLocals;
	}

	/** The owner argument that stands for the class the code is written into. */
	public static final TypeInfo THIS = null;
	public static final TypeInfo OWNER = THIS, HELPER_CLASS = THIS, PUT_FIELD = THIS, SCOPE = THIS, CALL_OP = THIS,
		REFERENCE = THIS, cM = THIS;

	// stack growth of each opcode, as '4' + delta; operand-dependent ones are counted where they are written
	private static final String STACK =
		"4555555556655566555565656555556666555566665555343433333232333332222333322223333101011113255566643232323232323232323244443333333232324545334455343444133113333332222222245433323234444444444544434433443345";

	// --- raw output ---
	public void writeByte(int b)
	{
		if(length == code.length)
			code = java.util.Arrays.copyOf(code, length * 2);
		code[length++] = (byte) b;
	}

	public void writeShort(int v) { writeByte(v >> 8); writeByte(v); }
	public void writeInt(int v) { writeShort(v >> 16); writeShort(v); }

	public void insn(int op) { writeByte(op); growStack(STACK.charAt(op) - '4'); }
	public void emitOp(int op) { insn(op); }
	public void emitOpcode(int op) { insn(op); }
	public void addOpcode(int op) { insn(op); }
	public void emit(int op) { insn(op); }
	public void reserveLocals(int op) { insn(op); }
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
	public int getPosition() { return length; }
	public int position() { return length; }
	public int getLength() { return length; }

	// --- output ---
	public byte[] getCode() { return java.util.Arrays.copyOf(code, length); }
	public byte[] toBytes() { return getCode(); }
	public byte[] toByteArray() { return getCode(); }

	public ExceptionTable getHandlers() { if(handlers == null) handlers = new ExceptionTable(cp); return handlers; }
	public ExceptionTable getFixups() { return getHandlers(); }
	public int getLabel() { return maxLocals; }

	/** The Code attribute of what was written; the arguments only carry keys. */
	public CodeAttribute2 toAttribute(int k1, int k2, byte k3)
	{
		return new CodeAttribute2(cp, k1, k2, (char) k3, maxStack, maxLocals, getCode(), getHandlers());
	}
	public CodeAttribute2 toCodeAttribute(int k1, int k2, byte k3) { return toAttribute(k1, k2, k3); }
	public CodeAttribute2 build(int k1, int k2, byte k3) { return toAttribute(k1, k2, k3); }

	// --- operands and descriptors ---
	private void op(int op, int index) { insn(op); writeShort(index); }

	private int classIndex(TypeInfo type)
	{
		if(type == THIS)
			return cp.size();
		return cp.addClass(type.isArray() ? TypeUtil.descriptorOf(type) : type.getName2());
	}

	private int classIndex(String name) { return name == null ? cp.size() : cp.addClass(name); }

	static int sizeOf(String desc) { char c = desc.charAt(0); return c == 'V' ? 0 : c == 'J' || c == 'D' ? 2 : 1; }

	static int argsSize(String desc)
	{
		int n = 0;
		for(int i = 1; desc.charAt(i) != ')'; i++)
		{
			char c = desc.charAt(i);
			n += c == 'J' || c == 'D' ? 2 : 1;
			while(c == '[')
				c = desc.charAt(++i);
			if(c == 'L')
				i = desc.indexOf(';', i);
		}
		return n;
	}

	private void field(int op, int classIndex, String name, String desc)
	{
		op(op, cp.addFieldref(classIndex, name, desc));
		int size = sizeOf(desc);
		growStack(op == 178 ? size : op == 179 ? -size : op == 180 ? size - 1 : -size - 1);
	}

	private void call(int op, int classIndex, String name, String desc)
	{
		op(op, cp.addMethodref(classIndex, name, desc));
		growStack(sizeOf(desc.substring(desc.indexOf(')') + 1)) - argsSize(desc) - (op == 184 ? 0 : 1));
	}

	// --- fields (owner, name, descriptor) ---
	public void addPutField(TypeInfo owner, String name, String desc) { field(181, classIndex(owner), name, desc); }
	public void addPutStatic(TypeInfo owner, String name, String desc) { field(179, classIndex(owner), name, desc); }
	public void addGetStatic(TypeInfo owner, String name, String desc) { addPutStatic(owner, name, desc); }
	public void invokeMember(TypeInfo owner, String name, String desc) { addPutField(owner, name, desc); }
	public void accessField(TypeInfo owner, String name, String desc) { addPutStatic(owner, name, desc); }
	public void invoke(TypeInfo owner, String name, String desc) { addPutField(owner, name, desc); }
	public void invokeSimple(TypeInfo owner, String name, String desc) { addPutStatic(owner, name, desc); }
	public void emitField(TypeInfo owner, String name, String desc) { addPutField(owner, name, desc); }
	public void emitStaticField(TypeInfo owner, String name, String desc) { addPutStatic(owner, name, desc); }
	public void emitFieldRef(TypeInfo owner, String name, String desc) { addPutStatic(owner, name, desc); }
	public void record(TypeInfo owner, String name, String desc) { addPutField(owner, name, desc); }
	public void register(TypeInfo owner, String name, String desc) { addPutStatic(owner, name, desc); }
	public void emitVirtual(TypeInfo owner, String name, String desc) { field(180, classIndex(owner), name, desc); }
	public void emitSpecial(TypeInfo owner, String name, String desc) { field(178, classIndex(owner), name, desc); }
	public void getStatic(String owner, String name, String desc) { field(178, classIndex(owner), name, desc); }

	// --- method calls; the byte, short, int, long and char arguments around the owner only carry keys ---
	public void addInvokeStatic(TypeInfo owner, String name, String desc) { addPutField(owner, name, desc); }
	public void invokeStatic(byte k1, int k2, TypeInfo owner, int k3, String name, String desc) { call(184, classIndex(owner), name, desc); }
	public void emitInvokeStatic(byte k1, int k2, TypeInfo owner, int k3, String name, String desc) { call(184, classIndex(owner), name, desc); }
	public void emit(byte k1, int k2, TypeInfo owner, int k3, String name, String desc) { call(184, classIndex(owner), name, desc); }
	public void invokeMember(short k1, TypeInfo owner, String name, long k2, String desc) { call(182, classIndex(owner), name, desc); }
	public void emitInvoke(short k1, TypeInfo owner, String name, long k2, String desc) { call(183, classIndex(owner), name, desc); }
	public void emitLoad(short k1, TypeInfo owner, String name, long k2, String desc) { call(183, classIndex(owner), name, desc); }
	public void invokeStatic(int classIndex, String name, String desc) { call(183, classIndex, name, desc); } // the constructor's super/this call
	public void invokeStatic(String owner, String name, String desc) { call(184, classIndex(owner), name, desc); }
	public void invokeVirtual(String owner, String name, String desc) { call(182, classIndex(owner), name, desc); }
	public void invokeSpecial(String owner, String name, String desc) { call(183, classIndex(owner), name, desc); }
	public void invokeSpecial(TypeInfo owner, String name, String desc) { call(183, classIndex(owner), name, desc); }

	/** invokespecial of the method reference at the pool index (the original call a $proceed makes). */
	public void emitCall(int methodIndex, String desc)
	{
		op(183, methodIndex);
		growStack(sizeOf(desc.substring(desc.indexOf(')') + 1)) - argsSize(desc) - 1);
	}

	/** invokespecial of the constructor reference at the pool index. */
	public void invokeSpecial(int methodIndex) { emitCall(methodIndex, cp.getFieldrefType(methodIndex)); }

	/** Pushes null, the start value of a result variable of the (reference) type. */
	public void writeRef(char k1, int k2, TypeInfo type, char k3) { insn(1); }

	// --- locals ---
	void local(int op, int slot)
	{
		if(slot < 4)
			insn(op < 54 ? 26 + (op - 21) * 4 + slot : 59 + (op - 54) * 4 + slot);
		else if(slot < 256)
		{
			insn(op);
			writeByte(slot);
		}
		else
		{
			writeByte(196);
			insn(op);
			writeShort(slot);
		}
	}

	// iload, lload, fload, dload or aload for the type (the store opcodes are 33 higher)
	private static int loadOpcode(TypeInfo type)
	{
		if(!type.isPrimitive())
			return 25;
		int i = "JFD".indexOf(((FieldDescriptor) type).getTypeCode());
		return 22 + i;
	}

	private static int sizeOf(TypeInfo type)
	{
		return type.isPrimitive() ? ((FieldDescriptor) type).getReturnOpcode() : 1;
	}

	/** Loads the local by its type; returns its size in slots. The short and int arguments only carry keys. */
	public int loadVariable(int slot, short k1, int k2, TypeInfo type, short k3)
	{
		local(loadOpcode(type), slot);
		return sizeOf(type);
	}
	public int writeLoad(int slot, short k1, int k2, TypeInfo type, short k3) { return loadVariable(slot, k1, k2, type, k3); }
	public int reserveSlots(int slot, short k1, int k2, TypeInfo type, short k3) { return loadVariable(slot, k1, k2, type, k3); }
	public int emitLocal(int slot, short k1, int k2, TypeInfo type, short k3) { return loadVariable(slot, k1, k2, type, k3); }

	/** Stores into the local by its type; returns its size in slots. The short, int and char arguments only carry keys. */
	public int storeVariable(int slot, short k1, TypeInfo type, int k2, char k3)
	{
		local(loadOpcode(type) + 33, slot);
		return sizeOf(type);
	}
	public int writeStore(int slot, short k1, TypeInfo type, int k2, char k3) { return storeVariable(slot, k1, type, k2, k3); }
	public int defineLocal(int slot, short k1, TypeInfo type, int k2, char k3) { return storeVariable(slot, k1, type, k2, k3); }
	public void emitRef(int slot, short k1, TypeInfo type, int k2, char k3) { storeVariable(slot, k1, type, k2, k3); }

	public void loadLocal(int slot) { local(25, slot); }
	public void loadLocal(TypeInfo type, int slot) { local(loadOpcode(type), slot); }
	/** Creates an array of size elements of the component type (newarray or anewarray). */
	public void loadAsBase(TypeInfo component, int size)
	{
		pushInt(size);
		if(component.isPrimitive())
		{
			insn(188);
			writeByte(((FieldDescriptor) component).getStoreOpcode());
		}
		else
			op(189, classIndex(component));
	}
	public void addLoad(int slot) { loadLocal(slot); }
	public void addLoadLocal(int slot) { loadLocal(slot); }
	public void prepare(int slot) { loadLocal(slot); }
	public void begin(int slot) { loadLocal(slot); }
	public void emitConst(int slot) { loadLocal(slot); }
	public void setLocalBase(int slot) { loadLocal(slot); }
	public void pop(int slot) { loadLocal(slot); }
	public void storeLocal(int slot) { local(58, slot); }
	public void storeReference(int slot) { local(58, slot); }
	public void storeInt(int slot) { local(54, slot); }
	public void storeLong(int slot) { local(55, slot); }
	public void storeFloat(int slot) { local(56, slot); }
	public void storeDouble(int slot) { local(57, slot); }

	/** Loads the parameters from the slot on; returns their size in slots. */
	public int loadParameters(TypeInfo[] params, int slot)
	{
		int size = 0;
		for(int i = 0; params != null && i < params.length; i++)
			size += loadVariable(slot + size, (short) 0, 0, params[i], (short) 0);
		return size;
	}
	public int loadArguments(char k1, char k2, int k3, TypeInfo[] params, int slot) { return loadParameters(params, slot); }
	public int emitFrame(char k1, char k2, int k3, TypeInfo[] params, int slot) { return loadParameters(params, slot); }


	/** Max locals for the parameters (and this) plus the extra slots. */
	public void setMaxLocals(boolean isStatic, TypeInfo[] params, int extra)
	{
		int n = isStatic ? 0 : 1;
		for(int i = 0; params != null && i < params.length; i++)
			n += sizeOf(params[i]);
		maxLocals = n + extra;
	}
	public void pushArguments(boolean isStatic, TypeInfo[] params, int extra) { setMaxLocals(isStatic, params, extra); }

	// --- constants ---
	public void pushInt(int v)
	{
		if(v >= -1 && v <= 5)
			insn(3 + v);
		else if(v >= -128 && v <= 127)
		{
			insn(16);
			writeByte(v);
		}
		else if(v >= -32768 && v <= 32767)
		{
			insn(17);
			writeShort(v);
		}
		else
			ldc(cp.addInteger(v));
	}

	public void pushLong(long v)
	{
		if(v == 0 || v == 1)
			insn(9 + (int) v);
		else
			op(20, cp.addLong(v));
	}

	private void ldc(int index)
	{
		if(index < 256)
		{
			insn(18);
			writeByte(index);
		}
		else
			op(19, index);
	}

	/** ldc of the string; one whose modified UTF-8 form is over 65535 bytes cannot be a constant. */
	public void pushString(String s) throws ProcessingException
	{
		if(s.length() > 65535 / 3 && utfLength(s) > 65535)
			throw new ProcessingException("string constant too long: " + s.length() + " chars");
		loadConstant(s);
	}

	private static int utfLength(String s)
	{
		int n = 0;
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			n += c >= 1 && c <= 0x7f ? 1 : c <= 0x7ff ? 2 : 3;
		}
		return n;
	}

	public void loadConstant(String s) { ldc(cp.addString(s)); }
	public void addLdc(String s) { loadConstant(s); }

	// --- objects and arrays ---
	public void newObject(String className) { op(187, classIndex(className)); }
	public void emitNew(TypeInfo type) { op(187, classIndex(type)); }
	public void newArray(String className) { op(189, classIndex(className)); }
	public void checkCast(String className) { op(192, classIndex(className)); }
	public void checkCastType(TypeInfo type) { op(192, classIndex(type)); }
	public void castTo(TypeInfo type) { checkCastType(type); }

	/** Pushes the dimensions and creates the array; returns the stack size used. */
	public int addMultiNewArray(TypeInfo type, int[] dims)
	{
		for(int i = 0; i < dims.length; i++)
			pushInt(dims[i]);
		op(197, classIndex(type));
		writeByte(dims.length);
		growStack(1 - dims.length);
		return dims.length;
	}

	/** The return instruction for the type (null or void: return). */
	public void emitInvoke(TypeInfo type)
	{
		if(type == null || type == TypeInfo.VOID)
			insn(177);
		else
			insn(type.isPrimitive() ? ((FieldDescriptor) type).getLoadOpcode() : 176);
	}

	// --- used by the snippet compiler (CodeWriterBase) ---
	public void fieldInsn(int op, String owner, String name, String desc) { field(op, classIndex(owner), name, desc); }

	public void invokeInsn(int op, String owner, String name, String desc)
	{
		if(op != 185)
		{
			call(op, classIndex(owner), name, desc);
			return;
		}
		op(185, cp.addInterfaceMethodref(classIndex(owner), cp.addNameAndType(name, desc)));
		writeByte(argsSize(desc) + 1);
		writeByte(0);
		growStack(sizeOf(desc.substring(desc.indexOf(')') + 1)) - argsSize(desc) - 1);
	}

	public void instanceOf(String className) { op(193, classIndex(className)); }

	public void pushFloat(float v)
	{
		if(Float.floatToIntBits(v) == 0 || v == 1f || v == 2f)
			insn(11 + (int) v);
		else
			ldc(cp.addFloat(v));
	}

	public void pushDouble(double v)
	{
		if(Double.doubleToLongBits(v) == 0L || v == 1d)
			insn(14 + (int) v);
		else
			op(20, cp.addDouble(v));
	}

	/** Writes the branch opcode with an empty offset; returns its position for patchBranch. */
	public int branch(int op) { int pos = length; insn(op); writeShort(0); return pos; }

	/** Points the branch at pos to the current position. */
	public void patchBranch(int pos) { patchBranch(pos, length); }

	public void patchBranch(int pos, int target)
	{
		int off = target - pos;
		code[pos + 1] = (byte) (off >> 8);
		code[pos + 2] = (byte) off;
	}

	/** Writes the 32-bit value at pos (an offset of a switch). */
	public void patchInt(int pos, int v) { ByteUtil.writeInt(v, code, pos); }
}
