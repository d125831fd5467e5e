/*
 * Finds the deepest operand stack that a method's bytecode can reach by tracing the stack depth
 * along every path from the entry point and from each exception handler. compute follows each path
 * instruction by instruction until it ends or meets an offset already reached, and queues branch
 * and switch targets through push. effect gives each opcode's net stack change, reading operand
 * bytes or the constant pool descriptor where the change depends on them.
 */
package selrovo;

/** Computes max_stack of a Code attribute by walking all paths through the code. */
public class MaxStackComputer {
	private final CodeAttribute2 code;

	public MaxStackComputer(CodeAttribute2 code) {
		this.code = code;
	}

	public int compute(short k1, int k2, int k3) throws AttributeRegistry {
		byte[] bytes = code.getCode();
		int length = bytes.length;
		// Entry depth recorded for each offset; -1 marks an offset not yet reached, so each offset
		// is walked only from the first depth that reaches it.
		int[] depth = new int[length + 1];
		java.util.Arrays.fill(depth, -1);
		ConstantPool2 cp = code.getConstantPool();
		ExceptionTable exceptions = code.getExceptionTable();
		int max = 0;
		java.util.ArrayDeque work = new java.util.ArrayDeque();
		depth[0] = 0;
		work.push(0);
		for (int i = 0; i < exceptions.size(); i++) {
			int handlerPc = exceptions.getHandlerPc(i);
			if (depth[handlerPc] < 0) {
				// A handler starts with one stack slot, the caught exception.
				depth[handlerPc] = 1;
				work.push(handlerPc);
			}
		}
		while (!work.isEmpty()) {
			int pc = ((Integer) work.pop()).intValue();
			int stack = depth[pc];
			while (pc < length) {
				int op = bytes[pc] & 0xff;
				int end = CodeWriter2.instructionEnd((char) 0, 0, bytes, pc, 0);
				stack += effect(op, bytes, pc, cp);
				// A negative depth means this path pops more than it pushed, so it is reported as
				// an error.
				if (stack < 0)
					throw new AttributeRegistry("stack underflow at " + pc);
				if (stack > max)
					max = stack;
				if ((op >= 153 && op <= 168) || op == 198 || op == 199 || op == 200 || op == 201) {
					int target = pc + (op >= 200 ? ByteUtil.readInt(bytes, pc + 1) : ByteUtil.readShort(bytes, pc + 1));
					// A jsr pushes its return address onto the target's stack, so the subroutine
					// starts one slot deeper; effect counts jsr as zero for the fall-through.
					int targetStack = op == 168 || op == 201 ? stack + 1 : stack;
					if (targetStack > max)
						max = targetStack;
					push(work, depth, target, targetStack);
					// Conditional branches and jsr fall through; only goto and goto_w end the path
					// here.
					if (op == 167 || op == 200)
						break;
				} else if (op == 170 || op == 171) {
					// Switch operands start at the next 4-byte-aligned offset after the opcode,
					// e.g. pc 5 gives 8 and pc 3 gives 4; the default offset comes first.
					int tableStart = (pc & ~3) + 4;
					push(work, depth, pc + ByteUtil.readInt(bytes, tableStart), stack);
					// tableswitch has high - low + 1 jump offsets after low and high; lookupswitch
					// has npairs match/offset pairs, so its offsets sit 8 bytes apart.
					int count = op == 170 ? ByteUtil.readInt(bytes, tableStart + 8) - ByteUtil.readInt(bytes, tableStart + 4) + 1 : ByteUtil.readInt(bytes, tableStart + 4);
					for (int j = 0; j < count; j++)
						push(work, depth, pc + ByteUtil.readInt(bytes, tableStart + 12 + j * (op == 170 ? 4 : 8)), stack);
					break;
				} else if ((op >= 172 && op <= 177) || op == 191 || op == 169 || op == 196 && (bytes[pc + 1] & 0xff) == 169) {
					break;
				}
				pc = end;
				if (pc < length) {
					// An offset already reached is either queued or already walked, so this path
					// stops instead of tracing it again.
					if (depth[pc] >= 0)
						break;
					depth[pc] = stack;
				}
			}
		}
		return max;
	}

	private static void push(java.util.ArrayDeque work, int[] depth, int target, int stack) {
		if (depth[target] < 0) {
			depth[target] = stack;
			work.push(target);
		}
	}

	private static int effect(int op, byte[] b, int pc, ConstantPool2 cp) {
		if (op == 196) return effect(b[pc + 1] & 0xff, b, pc, cp); // wide: as the instruction it widens
		if (op <= 15) return (op == 0) ? 0 : (op == 9 || op == 10 || op == 14 || op == 15) ? 2 : 1;
		if (op <= 17) return 1;
		if (op <= 19) return 1;
		if (op == 20) return 2;
		if (op <= 25) return (op == 22 || op == 24) ? 2 : 1;
		if (op <= 45) { int t = (op - 26) / 4; return (t == 1 || t == 3) ? 2 : 1; }
		if (op <= 53) return (op == 47 || op == 49) ? 0 : -1;
		if (op <= 58) return (op == 55 || op == 57) ? -2 : -1;
		if (op <= 78) { int t = (op - 59) / 4; return (t == 1 || t == 3) ? -2 : -1; }
		if (op <= 86) return (op == 80 || op == 82) ? -4 : -3;
		switch (op) {
		case 87: return -1; case 88: return -2; case 89: case 90: case 91: return 1;
		case 92: case 93: case 94: return 2; case 95: return 0;
		}
		if (op <= 115) { int t = (op - 96) % 4; return (t == 1 || t == 3) ? -2 : -1; }
		if (op <= 119) return 0;
		if (op <= 125) return (op % 2 == 0) ? -1 : -1; // shifts: int/long value minus int count
		if (op <= 131) return (op % 2 == 0) ? -1 : -2;
		switch (op) {
		case 132: return 0;
		case 133: case 135: case 140: case 141: return 1;
		case 136: case 137: case 142: case 144: return -1;
		case 134: case 138: case 139: case 143: case 145: case 146: case 147: return 0;
		case 148: return -3; case 149: case 150: return -1; case 151: case 152: return -3;
		}
		if (op <= 158) return -1;
		if (op <= 166) return -2;
		switch (op) {
		case 167: case 169: case 177: case 200: case 168: case 201: return 0;
		case 170: case 171: case 172: case 174: case 176: case 191: return -1;
		case 173: case 175: return -2;
		case 187: return 1;
		case 188: case 189: case 190: case 192: case 193: return op == 190 || op == 192 || op == 193 ? 0 : 0;
		case 194: case 195: return -1;
		case 198: case 199: return -1;
		case 197: return 1 - (b[pc + 3] & 0xff);
		}
		// field and method instructions depend on the descriptor
		String desc = cp.getUtf8(cp.getDescriptorIndex(cp.getNameAndTypeIndex(ByteUtil.readUnsignedShort(b, pc + 1))));
		if (op <= 181) {
			int size = (desc.charAt(0) == 'J' || desc.charAt(0) == 'D') ? 2 : 1;
			switch (op) {
			case 178: return size; case 179: return -size;
			case 180: return size - 1; default: return -size - 1;
			}
		}
		int args = 0, i = 1;
		while (desc.charAt(i) != ')') {
			char c = desc.charAt(i);
			args += (c == 'J' || c == 'D') ? 2 : 1;
			while (desc.charAt(i) == '[') i++;
			if (desc.charAt(i) == 'L') i = desc.indexOf(';', i);
			i++;
		}
		char r = desc.charAt(i + 1);
		int ret = r == 'V' ? 0 : (r == 'J' || r == 'D') ? 2 : 1;
		return ret - args - (op == 184 || op == 186 ? 0 : 1);
	}
}
