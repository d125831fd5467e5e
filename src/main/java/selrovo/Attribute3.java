package selrovo;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

/** The ConstantValue attribute of a static field: the pool index of its constant. */
class Attribute3 extends Attribute2 {
    static final String NAME = "ConstantValue";

    Attribute3(ConstantPool2 pool, int nameIndex, DataInputStream in) throws IOException {
        super(pool, nameIndex, in);
    }

    /** The byte and long only carry keys. */
    Attribute3(byte k1, long k2, ConstantPool2 pool, int constIndex) {
        super(pool, NAME, new byte[] {(byte) (constIndex >>> 8), (byte) constIndex});
    }

    /** The arguments only carry keys. */
    int getConstantIndex(long k1, byte k2) {
        return ByteUtil.readUnsignedShort(info, 0);
    }

    @Override
    public Attribute2 copy(ConstantPool2 newPool, Map classMap, byte k1, int k2, int k3) {
        return new Attribute3(k1, k2, newPool, constPool.copyEntry(getConstantIndex(k2, k1), newPool, classMap));
    }
}
