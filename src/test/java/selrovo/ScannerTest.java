/*
 * Steps a Scanner through a method descriptor with one readToken call per parameter and one for
 * the return type; isInGroup is true inside the parentheses and false after them.
 */
package selrovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScannerTest {

    @Test
    public void readsEachParameterAndTheReturnTypeOfAMethodDescriptor() {
        Scanner scanner = new Scanner("(I[Ljava/lang/String;J)V");
        assertEquals(1, scanner.readToken((short) 0, 1, 1));
        assertTrue(scanner.isInGroup());
        assertEquals(2, scanner.readToken((short) 0, 1, 1));
        assertEquals(21, scanner.readToken((short) 0, 1, 1));
        assertTrue(scanner.isDateCode());
        assertEquals(23, scanner.readToken((short) 0, 1, 1));
        assertFalse(scanner.isInGroup());
        // Once the return type is read, nothing is left.
        assertFalse(scanner.hasMore());
    }
}
