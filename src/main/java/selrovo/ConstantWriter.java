/*
 * Writes tagged values and constant-pool indices to an OutputStream. It adds the needed UTF-8,
 * integer, long, float and double constants to the shared ConstantPool2 and emits the indices the
 * pool returns. Each value writer emits a one-byte tag character followed by a two-byte index,
 * matching the class-file element_value tags. Enum values carry two indices and arrays carry a
 * count. Every two-byte field goes through the protected writeShort, which subclasses also use.
 */
package selrovo;

import java.io.IOException;
import java.io.OutputStream;

public class ConstantWriter {
    /**
     * Protected so subclasses can write raw opcode and operand bytes directly.
     */
    protected OutputStream out;
    private ConstantPool2 pool;

    public ConstantWriter(OutputStream outputStream, ConstantPool2 cp) {
        this.out = outputStream;
        this.pool = cp;
    }

    public ConstantPool2 getPool() {
        return this.pool;
    }

    public void close() throws IOException {
        this.out.close();
    }

    public void writeByte(int value) throws IOException {
        this.out.write(value);
    }

    public void writeIndex(int index) throws IOException {
        this.writeShort(index);
    }

    public void writeNamedInt(String name, int value) throws IOException {
        // The name is added to the pool first, and its index is written ahead of the value's two
        // bytes.
        this.writeShortPair(this.pool.addUtf8(name), value);
    }

    public void writeShortPair(int a, int b) throws IOException {
        this.writeShort(a);
        this.writeShort(b);
    }

    public void writeClassRef(String className) throws IOException {
        this.writeRef(this.pool.addUtf8(className));
    }

    public void writeRef(int classIndex) throws IOException {
        this.writeShort(classIndex);
    }

    /**
     * Booleans are stored as integer constants 1 or 0; byte, char and short values below are
     * likewise stored as integer constants.
     */
    public void writeBooleanValue(boolean value) throws IOException {
        this.writeByteShort('Z', this.pool.addInteger(value ? 1 : 0));
    }

    public void writeByteValue(byte value) throws IOException {
        this.writeByteShort('B', this.pool.addInteger(value));
    }

    public void writeCharValue(char value) throws IOException {
        this.writeByteShort('C', this.pool.addInteger(value));
    }

    public void writeShortValue(short value) throws IOException {
        this.writeByteShort('S', this.pool.addInteger(value));
    }

    public void writeIntValue(int value) throws IOException {
        this.writeByteShort('I', this.pool.addInteger(value));
    }

    public void writeLongValue(long value) throws IOException {
        this.writeByteShort('J', this.pool.addLong(value));
    }

    public void writeFloatValue(float value) throws IOException {
        this.writeByteShort('F', this.pool.addFloat(value));
    }

    public void writeDoubleValue(double value) throws IOException {
        this.writeByteShort('D', this.pool.addDouble(value));
    }

    public void writeStringValue(String value) throws IOException {
        this.writeByteShort('s', this.pool.addUtf8(value));
    }

    /**
     * OutputStream.write keeps only the low eight bits of prefix, so the tag takes one byte.
     */
    public void writeByteShort(int prefix, int value) throws IOException {
        this.out.write(prefix);
        this.writeShort(value);
    }

    public void writeMemberRef(String className, String memberName) throws IOException {
        // Both names are added as UTF-8 entries, class first, and written in that order.
        this.writeEnumValue(this.pool.addUtf8(className), this.pool.addUtf8(memberName));
    }

    public void writeEnumValue(int classIndex, int nameIndex) throws IOException {
        this.out.write('e');
        this.writeShort(classIndex);
        this.writeShort(nameIndex);
    }

    public void writeTypeRef(String className) throws IOException {
        this.writeClassValue(this.pool.addUtf8(className));
    }

    public void writeClassValue(int classIndex) throws IOException {
        this.out.write('c');
        this.writeShort(classIndex);
    }

    public void writeAnnotationStart() throws IOException {
        this.out.write('@');
    }

    /**
     * count is the number of element values the caller must write next.
     */
    public void writeArrayStart(int count) throws IOException {
        this.out.write('[');
        this.writeShort(count);
    }

    /**
     * ByteUtil.writeShort fills the two-byte buffer at offset 0, and both bytes go out in one
     * write call.
     */
    protected void writeShort(int value) throws IOException {
        byte[] bytes = new byte[2];
        ByteUtil.writeShort(value, bytes, 0);
        this.out.write(bytes);
    }
}
