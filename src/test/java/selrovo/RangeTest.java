package selrovo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RangeTest {

    /** The expression editor keeps the largest locals and stack that its edits need (CodeBuilderKeys non-null). */
    @Test
    public void keepsTheLargestLocalsAndStackOfTheEdits() {
        Range range = new Range(4);
        range.update(6, 3);
        range.update(5, 2);
        assertEquals(6, range.low);
        assertEquals(3, range.high);
    }
}
