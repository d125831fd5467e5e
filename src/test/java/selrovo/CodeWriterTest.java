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
}
