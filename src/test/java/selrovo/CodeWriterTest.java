package selrovo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CodeWriterTest {

    @Test
    public void intConstantsTakeTheShortestInstruction() throws Exception {
        CodeWriter writer = new CodeWriter(null, 0, 0);
        writer.pushInt(-1);
        writer.pushInt(100);
        writer.pushInt(-300);
        assertArrayEquals(new byte[] {2, 16, 100, 17, (byte) 0xfe, (byte) 0xd4}, writer.getCode());
    }

    @Test
    public void maxStackIsTheDeepestPointAndWideSizesCount() {
        CodeWriter writer = new CodeWriter(null, 0, 0);
        writer.pushLong(1);
        writer.pushLong(0);
        writer.insn(97); // ladd
        writer.insn(136); // l2i
        writer.storeInt(300);
        assertEquals(4, writer.getMaxStack());
        assertArrayEquals(new byte[] {10, 9, 97, (byte) 136, (byte) 196, 54, 1, 44}, writer.getCode());
    }

    @Test
    public void receiverAndResultVariablesAreStoredThenLoaded() {
        CodeWriter writer = new CodeWriter(null, 0, 0);
        writer.reserveLocals(1); // no receiver on the stack: null in its place (AbstractMethodWriter.emitParams)
        writer.storeLocal(4);
        writer.setLocalBase(4); // the receiver loaded back (MethodFrameWriter, MethodEncoder)
        writer.writeRef('\0', 0, null, '\0'); // the result variable starts as null (MethodRef2)
        writer.pop(5); // and is loaded after the statement
        writer.pushArguments(false, null, 2); // max locals: this + 2 (MethodEncoder)
        assertArrayEquals(new byte[] {1, 58, 4, 25, 4, 1, 25, 5}, writer.getCode());
        assertEquals(3, writer.getMaxLocals());
    }
}
