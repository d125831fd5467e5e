/*
 * Folding 2 and 3 with + gives 5.0, and the result carries the type code of the right operand.
 */
package selrovo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumericValueTest {

    @Test
    public void foldsTwoConstants() {
        NumericValue sum = (NumericValue) new NumericValue(2, 404).applyOperator('+', new NumericValue(3, 405));
        assertEquals(5.0, sum.getValue(), 0.0);
        assertEquals(405, sum.getType());
    }
}
