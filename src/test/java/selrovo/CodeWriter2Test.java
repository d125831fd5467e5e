package selrovo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CodeWriter2Test {

    @Test
    public void aBranchThatAGapPushesOutOfRangeTakesItsWideForm() {
        byte[] code = new byte[8];
        CodeWriter2.Jump test = new CodeWriter2.Jump(0, 32000, 153); // ifeq +32000
        test.advance(10, 1000, false);
        assertTrue(test.isFinished());
        test.transform(0, null, 0, code); // ifne +8; goto_w +32997
        assertArrayEquals(new byte[] {(byte) 154, 0, 8, (byte) 200, 0, 0, (byte) 0x80, (byte) 0xe5}, code);
        CodeWriter2.Jump jump = new CodeWriter2.Jump(40000, -32000, 167); // goto back over the gap
        jump.advance(20000, 1000, false);
        assertTrue(jump.isFinished());
        jump.transform(0, null, 0, code); // goto_w -33000
        assertArrayEquals(new byte[] {(byte) 200, (byte) 0xff, (byte) 0xff, 0x7f, 0x18}, java.util.Arrays.copyOf(code, 5));
    }
}
