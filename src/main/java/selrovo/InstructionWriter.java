/*
 * Extends ConstantWriter with helpers that write an opcode byte followed by one-byte operands,
 * two-byte values via the inherited writeShort, or both, to the same stream.
 */
package selrovo;

import java.io.IOException;
import java.io.OutputStream;

public class InstructionWriter
extends ConstantWriter {
    public InstructionWriter(OutputStream outputStream, ConstantPool2 cp) {
        super(outputStream, cp);
    }

    /**
     * Delegates unchanged, so an index is still written as two bytes.
     */
    @Override
    public void writeIndex(int index) throws IOException {
        super.writeIndex(index);
    }

    public void writeBytePair(int a, int b) throws IOException {
        this.out.write(a);
        this.out.write(b);
    }

    public void writeBipush(int value) throws IOException {
        this.out.write(16);
        this.writeShort(value);
    }

    /**
     * Writes three single bytes; when FlowGuard is not active, it also passes BaseValue a new
     * two-element zero array as its flags.
     */
    public void writeIinc(int index, int a, int b) throws IOException {
        this.out.write(index);
        this.out.write(a);
        this.out.write(b);
        if (!FlowGuard.isActive()) {
            BaseValue.setFlags(new int[2]);
        }
    }

    public void writeByteOnly(int value) throws IOException {
        this.out.write(value);
    }

    /**
     * Opcode 22 is followed by a one-byte index, whereas writeFload follows opcode 23 with two
     * bytes.
     */
    public void writeLload(int index) throws IOException {
        this.out.write(22);
        this.out.write(index);
    }

    public void writeFload(int index) throws IOException {
        this.out.write(23);
        this.writeShort(index);
    }

    public void writeOpShort(int op, int value) throws IOException {
        this.out.write(op);
        this.writeShort(value);
    }

    public void writeShorts(int value1, int value2, int value3) throws IOException {
        this.writeShort(value1);
        this.writeShort(value2);
        this.writeShort(value3);
    }

    public void writeOp66(int value) throws IOException {
        this.out.write(66);
        this.writeShort(value);
    }

    public void writeByteShortOp(int op, int index) throws IOException {
        this.out.write(op);
        this.writeShort(index);
    }

    /**
     * Writes four bytes in all: the opcode, a two-byte index and one trailing byte.
     */
    public void writeByteShortByte(int op, int index, int suffix) throws IOException {
        this.out.write(op);
        this.writeShort(index);
        this.out.write(suffix);
    }

    public void writeByteOp(int op) throws IOException {
        this.out.write(op);
    }

    public void writeBytePairOp(int op, int suffix) throws IOException {
        this.out.write(op);
        this.out.write(suffix);
    }
}
