/*
 * Wraps the raw bytes of a method's Exceptions attribute: a u2 count followed by that many u2
 * class indices into the constant pool. getNames resolves these indices to class names, and copy
 * rewrites each one for a new pool.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

/** The Exceptions attribute of a method: the classes it declares thrown. */
class Expression extends Attribute2 {
    static final String NAME = "Exceptions";

    Expression(ConstantPool2 pool, int nameIndex, DataInputStream in) throws IOException {
        super(pool, nameIndex, in);
    }

    private Expression(ConstantPool2 pool, byte[] info) {
        super(pool, NAME, info);
    }

    /** The declared exception classes, with dots. */
    String[] getNames() {
        // The first u2 is the count, and entry i sits at byte offset 2 + 2i.
        String[] names = new String[ByteUtil.readUnsignedShort(info, 0)];
        for (int i = 0; i < names.length; i++) {
            names[i] = constPool.getClassName(ByteUtil.readUnsignedShort(info, 2 + i * 2));
        }
        return names;
    }

    @Override
    public Attribute2 copy(ConstantPool2 newPool, Map classMap, byte k1, int k2, int k3) {
        byte[] copied = info.clone();
        // Starts at 2 to skip the count, which the clone keeps unchanged.
        for (int i = 2; i < copied.length; i += 2) {
            ByteUtil.writeShort(constPool.copyEntry(ByteUtil.readUnsignedShort(info, i), newPool, classMap), copied, i);
        }
        return new Expression(newPool, copied);
    }
}
