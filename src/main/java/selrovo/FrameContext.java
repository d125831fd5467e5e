/*
 * execute decodes the opcode at an offset and dispatches on numeric opcode ranges to helpers that
 * pop and push Cursor types on an OperandStack, throwing RuntimeException when an operand has the
 * wrong type. Locals are read and written through the same frame. When a subroutine registry is
 * given, every local that an instruction touches is recorded in it. Class-typed values come from
 * lookup, which turns names and descriptors into Java names and resolves them through the class
 * holder. Only the effect on one frame is computed, and branch targets are not followed.
 */
package selrovo;

// Executes one instruction of the frame analysis: applies its effect on the operand stack and locals of a
// frame (JVMS 6.5), with types from the constant pool resolved through the class pool. Narrow int types are
// kept as INT; long and double take a second slot (Cursor.SECOND).
class FrameContext
{
    private final ClassHolder classes;
    private final ConstantPool2 pool;

    FrameContext(ClassHolder classes, int k1, short k2, ConstantPool2 pool, short k3)
    {
        this.classes = classes;
        this.pool = pool;
    }

    /**
     * Indexed by the type order of the opcode families: 0 int, 1 long, 2 float, 3 double; load and
     * store use kind 4 for references.
     */
    private static final Cursor[] KIND = {Cursor.INT, Cursor.LONG, Cursor.FLOAT, Cursor.DOUBLE};

    // the short/int parameters besides offset only carry keys
    void execute(short k1, MemberInfo method, int offset, CodeWriter2 code, OperandStack frame, IntRegistry subroutine,
                 short k2, int k3)
    {
        int op = code.byteAt(offset);
        // 196 is wide: the real opcode follows and the local index takes two bytes, so it is
        // decoded separately.
        if (op == 196)
        {
            executeWide(offset, code, frame, subroutine);
            return;
        }
        if (op <= 20) {
            pushConstant(op, offset, code, frame);
        } else if (op <= 45) {
            // For 21..25 the kind is op-21 and the index is a byte operand; the short forms 26..45
            // come four per kind. Example: 28 (iload_2) gives kind 0 and index 2, and 42 (aload_0)
            // gives kind 4 and index 0.
            int kind = op <= 25 ? op - 21 : (op - 26) / 4;
            int index = op <= 25 ? code.byteAt(offset + 1) : (op - 26) % 4;
            load(kind, index, frame, subroutine);
        } else if (op <= 53) {
            // Array loads 46..53 pop the int index first, then the array reference.
            pop(frame, Cursor.INT);
            Cursor array = pop(frame);
            if (op == 50) {
                // aaload pushes the array's element type, or ANY (also pushed by aconst_null) when
                // the array is null.
                push(frame, array == Cursor.ANY ? Cursor.ANY : array.getParent());
            } else {
                // The remaining ops 46, 51, 52 and 53 all push INT.
                push(frame, op == 47 ? Cursor.LONG : op == 48 ? Cursor.FLOAT : op == 49 ? Cursor.DOUBLE : Cursor.INT);
            }
        } else if (op <= 78) {
            // Stores mirror the loads: 54..58 take a byte index, and 59..78 come four per kind.
            // Example: 75 (astore_0) gives (75-59)/4 = 4 and (75-59)%4 = 0.
            int kind = op <= 58 ? op - 54 : (op - 59) / 4;
            int index = op <= 58 ? code.byteAt(offset + 1) : (op - 59) % 4;
            store(kind, index, frame, subroutine);
        } else if (op <= 86) {
            // Array stores 79..86 pop the value (one or two slots, unchecked), the int index and
            // the array.
            popValue(frame);
            pop(frame, Cursor.INT);
            pop(frame);
        } else if (op <= 95) {
            // 87..95 (pop, pop2, dup forms and swap) move slots without looking at their types.
            stackOp(op, frame);
        } else if (op <= 115) {
            // 96..115 are add, sub, mul, div and rem, each in int, long, float, double order.
            // Example: 99 (dadd) gives (99-96)%4 = 3, so DOUBLE.
            Cursor t = KIND[(op - 96) % 4];
            pop(frame, t);
            pop(frame, t);
            push(frame, t);
        } else if (op <= 119) {
            // 116..119 are the four negations, one per type.
            Cursor t = KIND[op - 116];
            pop(frame, t);
            push(frame, t);
        } else if (op <= 125) {
            // Shifts 120..125 alternate between int and long, and the int shift count is popped
            // first. Example: 121 (lshl) gives 1, so LONG.
            Cursor t = KIND[(op - 120) % 2];
            pop(frame, Cursor.INT);
            pop(frame, t);
            push(frame, t);
        } else if (op <= 131) {
            // 126..131 are and, or and xor, alternating between int and long.
            Cursor t = KIND[(op - 126) % 2];
            pop(frame, t);
            pop(frame, t);
            push(frame, t);
        } else if (op == 132) {
            // iinc only requires the local to hold INT, and the stack is unchanged.
            int index = code.byteAt(offset + 1);
            checkLocal(frame, index, Cursor.INT, subroutine);
        } else if (op <= 147) {
            Cursor[][] conversions = {
                {Cursor.INT, Cursor.LONG}, {Cursor.INT, Cursor.FLOAT}, {Cursor.INT, Cursor.DOUBLE},
                {Cursor.LONG, Cursor.INT}, {Cursor.LONG, Cursor.FLOAT}, {Cursor.LONG, Cursor.DOUBLE},
                {Cursor.FLOAT, Cursor.INT}, {Cursor.FLOAT, Cursor.LONG}, {Cursor.FLOAT, Cursor.DOUBLE},
                {Cursor.DOUBLE, Cursor.INT}, {Cursor.DOUBLE, Cursor.LONG}, {Cursor.DOUBLE, Cursor.FLOAT}};
            // 133..144 index the table in opcode order; 145..147 (i2b, i2c, i2s) map INT to INT.
            Cursor[] conversion = op <= 144 ? conversions[op - 133] : new Cursor[] {Cursor.INT, Cursor.INT};
            pop(frame, conversion[0]);
            push(frame, conversion[1]);
        } else if (op <= 152) {
            // 148 is lcmp, 149..150 the float compares and 151..152 the double compares; each
            // pushes an int result.
            Cursor t = op == 148 ? Cursor.LONG : op <= 150 ? Cursor.FLOAT : Cursor.DOUBLE;
            pop(frame, t);
            pop(frame, t);
            push(frame, Cursor.INT);
        } else if (op <= 158) {
            // 153..158 compare one int with zero, 159..164 compare two ints, and 165..166 compare
            // two references.
            pop(frame, Cursor.INT);
        } else if (op <= 164) {
            pop(frame, Cursor.INT);
            pop(frame, Cursor.INT);
        } else if (op <= 166) {
            popReference(frame);
            popReference(frame);
        } else if (op == 168 || op == 201) {
            // jsr and jsr_w push a return address for the subroutine to store.
            push(frame, Cursor.RETURN_ADDRESS);
        } else if (op == 169) {
            // ret requires the local to hold exactly RETURN_ADDRESS.
            checkLocal(frame, code.byteAt(offset + 1), Cursor.RETURN_ADDRESS, subroutine);
        } else if (op == 170 || op == 171) {
            // tableswitch and lookupswitch pop only their int key; their padded operands are not
            // read.
            pop(frame, Cursor.INT);
        } else if (op >= 172 && op <= 176) {
            // 172..176 return a value; popValue removes a long or double pair as one value without
            // checking its type.
            popValue(frame);
        } else if (op >= 178 && op <= 181) {
            // getstatic, putstatic, getfield and putfield all carry a two-byte field reference
            // index.
            fieldAccess(op, code.u16bitAt(offset + 1), frame);
        } else if (op >= 182 && op <= 186) {
            // Only the two-byte index is read; the extra operand bytes of invokeinterface and
            // invokedynamic do not change the stack.
            invoke(op, code.u16bitAt(offset + 1), frame);
        } else if (op == 187) {
            String name = pool.getClassName(code.u16bitAt(offset + 1));
            // The uninitialized type is tagged with this offset and the class name, so a later
            // invokespecial can find every copy.
            push(frame, classType(name).uninitialized(new Attribute4(offset, name)));
        } else if (op == 188) {
            pop(frame, Cursor.INT);
            String[] names = {"boolean", "char", "float", "double", "byte", "short", "int", "long"};
            // newarray's type code 4..11 indexes names from boolean to long; for example, 10 gives
            // int[].
            push(frame, lookup(names[code.byteAt(offset + 1) - 4] + "[]"));
        } else if (op == 189) {
            pop(frame, Cursor.INT);
            // The operand may be a class name or an array descriptor, and javaName turns either
            // into a Java name before [] is added.
            push(frame, lookup(javaName(pool.getClassName(code.u16bitAt(offset + 1))) + "[]"));
        } else if (op == 190) {
            popReference(frame);
            push(frame, Cursor.INT);
        } else if (op == 191 || op == 194 || op == 195 || op == 198 || op == 199) {
            // athrow, monitorenter, monitorexit, ifnull and ifnonnull each pop one reference.
            popReference(frame);
        } else if (op == 192) {
            popReference(frame);
            // checkcast keeps the slot but retypes it to the named class.
            push(frame, classType(pool.getClassName(code.u16bitAt(offset + 1))));
        } else if (op == 193) {
            popReference(frame);
            push(frame, Cursor.INT);
        } else if (op == 197) {
            // multianewarray pops one int per dimension, as given by its third operand byte, and
            // then pushes the named array type.
            for (int i = code.byteAt(offset + 3); i > 0; i--) {
                pop(frame, Cursor.INT);
            }
            push(frame, classType(pool.getClassName(code.u16bitAt(offset + 1))));
        } else if (op != 167 && op != 177 && op != 200) {
            // goto (167), return (177) and goto_w (200) have no stack effect; every other value
            // left over is rejected.
            throw new RuntimeException("bad opcode " + op);
        }
    }

    private void executeWide(int offset, CodeWriter2 code, OperandStack frame, IntRegistry subroutine)
    {
        // The wide form is 196, then the modified opcode, then a two-byte index at offset+2.
        int op = code.byteAt(offset + 1);
        int index = code.u16bitAt(offset + 2);
        if (op >= 21 && op <= 25) {
            load(op - 21, index, frame, subroutine);
        } else if (op >= 54 && op <= 58) {
            store(op - 54, index, frame, subroutine);
        } else if (op == 132) {
            // The two-byte increment of wide iinc is not read, because only the local's type
            // matters.
            checkLocal(frame, index, Cursor.INT, subroutine);
        } else if (op == 169) {
            checkLocal(frame, index, Cursor.RETURN_ADDRESS, subroutine);
        } else {
            throw new RuntimeException("bad wide opcode " + op);
        }
    }

    private void pushConstant(int op, int offset, CodeWriter2 code, OperandStack frame)
    {
        if (op == 0) {
            // nop (0) has no effect.
            return;
        }
        if (op == 1) {
            // ANY is accepted later wherever a reference is expected.
            push(frame, Cursor.ANY);
        } else if (op <= 8 || op == 16 || op == 17) {
            // iconst_m1..iconst_5 (2..8), bipush and sipush all push INT.
            push(frame, Cursor.INT);
        } else if (op <= 10) {
            push(frame, Cursor.LONG);
        } else if (op <= 13) {
            push(frame, Cursor.FLOAT);
        } else if (op <= 15) {
            push(frame, Cursor.DOUBLE);
        } else {
            // ldc has a one-byte index; ldc_w and ldc2_w have two-byte indexes.
            int index = op == 18 ? code.byteAt(offset + 1) : code.u16bitAt(offset + 1);
            // Constant pool tags: 3 int, 4 float, 5 long, 6 double, 7 class, 15 method handle.
            switch (pool.getTag(index))
            {
                case 3: push(frame, Cursor.INT); break;
                case 4: push(frame, Cursor.FLOAT); break;
                case 5: push(frame, Cursor.LONG); break;
                case 6: push(frame, Cursor.DOUBLE); break;
                case 7: push(frame, lookup("java.lang.Class")); break;
                case StringRefEntry.TAG: push(frame, lookup("java.lang.String")); break;
                case 15: push(frame, lookup("java.lang.invoke.MethodHandle")); break;
                case MethodTypeInfo.TAG: push(frame, lookup("java.lang.invoke.MethodType")); break;
                default: throw new RuntimeException("bad ldc constant " + index);
            }
        }
    }

    private void load(int kind, int index, OperandStack frame, IntRegistry subroutine)
    {
        // aload has no fixed type; it pushes whatever reference the local holds, after checking
        // it.
        Cursor expected = kind == 4 ? null : KIND[kind];
        Cursor value = frame.getLocal(index);
        if (expected != null) {
            checkLocal(frame, index, expected, subroutine);
            // checkLocal has already ensured that the stored type is the expected one.
            value = expected;
        } else if (value == null || !(value.isComplex() || value == Cursor.ANY)) {
            // A null local was never set.
            throw new RuntimeException("local " + index + " is not a reference: " + value);
        }
        // Records index, and for two-slot values also index+1, in the subroutine.
        access(subroutine, index, value.getSize());
        push(frame, value);
    }

    private void store(int kind, int index, OperandStack frame, IntRegistry subroutine)
    {
        // astore also accepts a return address, which is how a jsr target saves it.
        Cursor value = kind == 4 ? pop(frame) : pop(frame, KIND[kind]);
        if (kind == 4 && !(value.isComplex() || value == Cursor.ANY || value == Cursor.RETURN_ADDRESS)) {
            throw new RuntimeException("astore of " + value);
        }
        // a store over the second slot of a long/double invalidates it
        if (index > 0 && frame.getLocal(index - 1) != null && frame.getLocal(index - 1).getSize() == 2) {
            // Example: local 3 holds a long (3 LONG, 4 SECOND); storing into 4 marks 3 as SECOND,
            // so the long can no longer be loaded.
            frame.setLocal(index - 1, Cursor.SECOND);
        }
        frame.setLocal(index, value);
        if (value.getSize() == 2) {
            // The slot after a long or double is set to SECOND, replacing whatever it held.
            frame.setLocal(index + 1, Cursor.SECOND);
        }
        access(subroutine, index, value.getSize());
    }

    private static void access(IntRegistry subroutine, int index, int size)
    {
        // Null outside a subroutine, in which case nothing is recorded.
        if (subroutine != null)
        {
            subroutine.addLocal(index);
            if (size == 2) {
                subroutine.addLocal(index + 1);
            }
        }
    }

    private static void checkLocal(OperandStack frame, int index, Cursor expected, IntRegistry subroutine)
    {
        Cursor actual = frame.getLocal(index);
        // Compares by identity, so the local must hold the very same Cursor constant.
        if (actual != expected) {
            throw new RuntimeException("local " + index + ": expected " + expected + ", found " + actual);
        }
        access(subroutine, index, expected.getSize());
    }

    private void stackOp(int op, OperandStack frame)
    {
        Cursor a;
        Cursor b;
        Cursor c;
        Cursor d;
        // Every case moves single slots, so a long or double travels as its value plus SECOND.
        // Example: dup_x1 (90) turns ..., b, a into ..., a, b, a, and swap (95) turns it into ...,
        // a, b.
        switch (op)
        {
            case 87: frame.pop((short) 0, (short) 0, 0); break;
            case 88: frame.pop((short) 0, (short) 0, 0); frame.pop((short) 0, (short) 0, 0); break;
            case 89: a = frame.peek((short) 0, (short) 0, 0); frame.push(a); break;
            case 90: a = popWord(frame); b = popWord(frame); frame.push(a); frame.push(b); frame.push(a); break;
            case 91: a = popWord(frame); b = popWord(frame); c = popWord(frame);
                     frame.push(a); frame.push(c); frame.push(b); frame.push(a); break;
            case 92: a = popWord(frame); b = popWord(frame); frame.push(b); frame.push(a); frame.push(b); frame.push(a);
                     break;
            case 93: a = popWord(frame); b = popWord(frame); c = popWord(frame);
                     frame.push(b); frame.push(a); frame.push(c); frame.push(b); frame.push(a); break;
            case 94: a = popWord(frame); b = popWord(frame); c = popWord(frame); d = popWord(frame);
                     frame.push(b); frame.push(a); frame.push(d); frame.push(c); frame.push(b); frame.push(a); break;
            default: a = popWord(frame); b = popWord(frame); frame.push(a); frame.push(b); break;
        }
    }

    private static Cursor popWord(OperandStack frame)
    {
        return frame.pop((short) 0, (short) 0, 0);
    }

    private void fieldAccess(int op, int index, OperandStack frame)
    {
        // The field type comes from the descriptor; the new int[1] starts parsing at position 0.
        Cursor type = descriptorType(memberDescriptor(index), new int[1]);
        if (op == 178) {
            // getstatic pushes, putstatic pops the value, getfield swaps the reference for the
            // value, and putfield pops the value and then the reference.
            push(frame, type);
        } else if (op == 179) {
            pop(frame, type);
        } else if (op == 180) {
            popReference(frame);
            push(frame, type);
        } else {
            pop(frame, type);
            popReference(frame);
        }
    }

    private void invoke(int op, int index, OperandStack frame)
    {
        String desc = memberDescriptor(index);
        java.util.ArrayList<Cursor> params = new java.util.ArrayList<>();
        // Parsing starts at 1 to skip '('; each descriptorType call moves past one parameter.
        int[] pos = {1};
        while (desc.charAt(pos[0]) != ')') {
            params.add(descriptorType(desc, pos));
        }
        for (int i = params.size() - 1; i >= 0; i--) {
            // Arguments are popped from last to first, because the last one is on top.
            pop(frame, params.get(i));
        }
        // invokestatic and invokedynamic have no receiver.
        Cursor receiver = op != 184 && op != 186 ? popReference(frame) : null;
        // Copies are found by identity of the uninitialized tag that the new instruction created.
        if (op == 183 && receiver.uninitialized != null) {
            // the constructor call initializes every copy of the object
            Cursor constructed = Cursor.of(receiver.resolve());
            for (int i = 0; i < frame.localCount(); i++) {
                if (frame.getLocal(i) != null && frame.getLocal(i).uninitialized == receiver.uninitialized) {
                    frame.setLocal(i, constructed);
                }
            }
            for (int i = 0; i <= frame.topIndex(); i++) {
                if (frame.getStackAt(i).uninitialized == receiver.uninitialized) {
                    frame.setStackAt(i, constructed);
                }
            }
        }
        // Skips ')' so that the return type is parsed next.
        pos[0]++;
        Cursor ret = descriptorType(desc, pos);
        if (ret != Cursor.VOID) {
            push(frame, ret);
        }
    }

    private String memberDescriptor(int index)
    {
        // index is a field or method ref, and its name-and-type entry gives the UTF-8 index of the
        // descriptor.
        return pool.getUtf8(pool.getDescriptorIndex(pool.getNameAndTypeIndex(index)));
    }

    // the type of the descriptor at pos[0]; advances pos[0] past it
    private Cursor descriptorType(String desc, int[] pos)
    {
        int start = pos[0];
        // Example: "[[I" at 0 stops on 'I' at 2 and advances to 3; since it starts with '[', the
        // whole "[[I" goes to classType.
        while (desc.charAt(pos[0]) == '[') {
            pos[0]++;
        }
        char c = desc.charAt(pos[0]);
        if (c == 'L') {
            // pos moves to ';' and then one past it, so "Ljava/lang/String;" is taken whole.
            pos[0] = desc.indexOf(';', pos[0]);
        }
        pos[0]++;
        if (desc.charAt(start) == '[' || c == 'L') {
            return classType(desc.substring(start, pos[0]));
        }
        switch (c)
        {
            case 'J': return Cursor.LONG;
            case 'F': return Cursor.FLOAT;
            case 'D': return Cursor.DOUBLE;
            case 'V': return Cursor.VOID;
            default: return Cursor.INT;
        }
    }

    // a class name, an internal name or a reference descriptor to its type
    private Cursor classType(String name)
    {
        return lookup(javaName(name));
    }

    private static String javaName(String name)
    {
        int dims = 0;
        while (name.charAt(dims) == '[') {
            dims++;
        }
        if (dims == 0) {
            // Both "Ljava/lang/String;" and "java/lang/String" give "java.lang.String".
            return (name.endsWith(";") ? name.substring(1, name.length() - 1) : name).replace('/', '.');
        }
        String element = name.substring(dims);
        // The element of an array descriptor is either a primitive letter or an L...; class form.
        String[][] primitives = {{"Z", "boolean"}, {"B", "byte"}, {"C", "char"}, {"S", "short"}, {"I", "int"},
                            {"J", "long"}, {"F", "float"}, {"D", "double"}};
        String base = null;
        for (String[] pair : primitives) {
            if (pair[0].equals(element)) {
                base = pair[1];
            }
        }
        if (base == null) {
            base = element.substring(1, element.length() - 1).replace('/', '.');
        }
        // Example: "[[I" gives dims 2 and base "int", from which Cursor.arrayName builds the array
        // name.
        return Cursor.arrayName(base, dims);
    }

    private Cursor lookup(String javaName)
    {
        try {
            return Cursor.of(classes.lookup(javaName));
        } catch (LoaderException e) {
            // The LoaderException is wrapped as unchecked so that it can pass through execute.
            throw new RuntimeException(e);
        }
    }

    private static void push(OperandStack frame, Cursor type)
    {
        frame.push(type);
        // A two-slot type is followed by SECOND, which popSecond and popValue expect on top.
        if (type.getSize() == 2) {
            frame.push(Cursor.SECOND);
        }
    }

    private static Cursor pop(OperandStack frame)
    {
        return frame.pop((short) 0, (short) 0, 0);
    }

    private static Cursor popValue(OperandStack frame)
    {
        Cursor top = pop(frame);
        // Returns the value of a two-slot pair without its SECOND marker.
        return top == Cursor.SECOND ? pop(frame) : top;
    }

    private static Cursor pop(OperandStack frame, Cursor expected)
    {
        Cursor actual = expected.getSize() == 2 ? popSecond(frame) : pop(frame);
        // A reference expectation accepts any reference or ANY; a primitive must match by
        // identity.
        if (expected.isComplex() ? !(actual.isComplex() || actual == Cursor.ANY) : actual != expected) {
            throw new RuntimeException("expected " + expected + " on the stack, found " + actual);
        }
        return actual;
    }

    private static Cursor popSecond(OperandStack frame)
    {
        // For a long or double the top slot must be SECOND, with the value beneath it.
        if (pop(frame) != Cursor.SECOND) {
            throw new RuntimeException("expected a long or double on the stack");
        }
        return pop(frame);
    }

    private static Cursor popReference(OperandStack frame)
    {
        Cursor actual = pop(frame);
        if (!(actual.isComplex() || actual == Cursor.ANY)) {
            throw new RuntimeException("expected a reference on the stack, found " + actual);
        }
        return actual;
    }
}
