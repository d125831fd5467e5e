/*
 * Sets this test's public field through ReflectionHelper and reads the new value back directly.
 */
package selrovo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReflectionHelperTest {

    public String name = "old";

    @Test
    public void setsAFieldValue() throws Exception {
        ReflectionHelper.setFieldValue(getClass().getField("name"), this, "new");
        assertEquals("new", name);
    }
}
