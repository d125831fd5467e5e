/*
 * Parses a hand-built constant pool and writes it back expecting identical bytes, then checks the
 * text form of one number entry.
 */
package selrovo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class ConstantPool2Test {

    @Test
    public void nanFloatAndDoubleEntriesWriteBackByteForByte() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A count of 4 covers slot 1 for the float (tag 4) and slots 2 and 3 for the double (tag
        // 6), which takes two slots.
        out.writeShort(4);
        out.writeByte(4);
        out.writeInt(0x7fc00001);
        out.writeByte(6);
        out.writeLong(0x7ff8000000000001L);
        byte[] original = bytes.toByteArray();
        bytes.reset();
        new ConstantPool2(new DataInputStream(new ByteArrayInputStream(original))).writeTo(out);
        assertArrayEquals(original, bytes.toByteArray());
    }

    @Test
    public void anEntryPrintsItselfAsItsString() {
        assertEquals("3 42" + System.lineSeparator(), new ConstantPool2.NumberEntry(3, 42, 1).toString());
    }
}
