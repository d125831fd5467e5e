package selrovo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Builds a method's stack-map attribute from its analysed frames (FlowAnalyzer): a StackMapTable of full
 * frames, or the older StackMap, with one entry at each branch target and handler start, its types those
 * of the stack-map inference (Successor, Literal, SentinelNode, Attribute4, MarkerAttribute).
 */
final class Registry {

    private Registry() {
    }

    /** The StackMapTable of the method; the char, int and short arguments only carry keys. */
    static ClassSource codeVisitor(char k1, int k2, ClassHolder pool, MemberInfo method, short k3) throws AttributeRegistry {
        return new ClassSource(k2, k3, method.getPool(), frames(pool, method, true, k1, k2, k3), (byte) k1);
    }

    /** The StackMap of the method; the char and int arguments only carry keys. */
    static CodeAttribute referenceVisitor(char k1, int k2, ClassHolder pool, char k3, MemberInfo method) throws AttributeRegistry {
        return new CodeAttribute(method.getPool(), k2, frames(pool, method, false, k1, k2, (short) k3), (byte) k1);
    }

    private static byte[] frames(ClassHolder pool, MemberInfo method, boolean table, char k1, int k2, short k3)
            throws AttributeRegistry {
        ConstantPool2 cp = method.getPool();
        CodeAttribute2 code = (CodeAttribute2) Attribute2.find(method.getAttributes(), CodeAttribute2.ATTRIBUTE_NAME);
        OperandStack[] frames;
        try {
            frames = new FlowAnalyzer().computeFrames(new MethodWriter(method, pool.get(cp.getClassName())));
        } catch (LoaderException e) {
            throw new AttributeRegistry(e.getMessage(), e);
        }
        TreeSet targets = new TreeSet();
        byte[] bytecode = code.getCode();
        for (int pos = 0; pos < bytecode.length; pos = CodeWriter2.instructionEnd(k1, k2, bytecode, pos, k3)) {
            int[] jumps = SlotFactoryBase.jumps(bytecode, pos);
            for (int i = 0; jumps != null && i < jumps.length; i++) {
                targets.add(jumps[i]);
            }
        }
        ExceptionTable handlers = code.getExceptionTable();
        for (int i = 0; i < handlers.size(); i++) {
            targets.add(handlers.handlerPc(i));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            int count = 0;
            for (Object target : targets) {
                count += frames[(Integer) target] == null ? 0 : 1;
            }
            out.writeShort(count);
            int last = -1;
            for (Object target : targets) {
                int pos = (Integer) target;
                OperandStack frame = frames[pos];
                if (frame == null) {
                    continue;
                }
                if (table) {
                    out.writeByte(255);
                    out.writeShort(pos - last - 1);
                } else {
                    out.writeShort(pos);
                }
                last = pos;
                int locals = frame.localCount();
                while (locals > 0 && type(frame, locals - 1, true) == Successor.TOP) {
                    locals--;
                }
                writeTypes(out, cp, frame, locals, true);
                writeTypes(out, cp, frame, frame.topIndex() + 1, false);
            }
        } catch (IOException e) {
            throw new AttributeRegistry(e.getMessage(), e);
        }
        return bytes.toByteArray();
    }

    // the verification types of the first n locals or stack slots; a long or double covers two slots
    private static void writeTypes(DataOutputStream out, ConstantPool2 cp, OperandStack frame, int n, boolean locals)
            throws IOException {
        ArrayList types = new ArrayList();
        for (int i = 0; i < n; i++) {
            Expr type = type(frame, i, locals);
            types.add(type);
            if (type.arity() == 3 || type.arity() == 4) {
                i++;
            }
        }
        out.writeShort(types.size());
        for (Object type : types) {
            int tag = ((Expr) type).arity();
            out.writeByte(tag);
            if (tag >= 7) {
                out.writeShort(((Expr) type).transform((short) 0, cp, 0, (short) 0));
            }
        }
    }

    // the verification type of a local or stack slot: top for a local unset on some path, the class or
    // uninitialized type of a reference, null for the null reference
    private static Expr type(OperandStack frame, int i, boolean local) {
        Cursor type = local ? frame.getLocal(i) : frame.getStackAt(i);
        if (local && frame.isUnset(i) || type == Cursor.NO || type == Cursor.SECOND || type == Cursor.RETURN_ADDRESS) {
            return Successor.TOP;
        } else if (type.uninitialized != null) {
            return type.uninitialized;
        } else if (type == Cursor.ANY) {
            return new SentinelNode((byte) 0, 0, 0);
        } else if (type == Cursor.FLOAT) {
            return Successor.FLOAT;
        } else if (type == Cursor.DOUBLE) {
            return Successor.DOUBLE;
        } else if (type == Cursor.LONG) {
            return Successor.LONG;
        } else if (!type.isComplex()) {
            return Successor.INTEGER;
        }
        TypeInfo resolved = type.resolve();
        return new Literal(resolved == null ? "java.lang.Object"
                : resolved.isArray() ? TypeUtil.descriptorOf(resolved) : resolved.getName2());
    }
}
