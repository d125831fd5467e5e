/*
 * Asks one generator twice for a name built from run and expects the two results to differ, with
 * the first keeping run as its prefix.
 */
package selrovo;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UniqueNameGeneratorTest {

    @Test
    public void eachNameFromOneGeneratorIsNew() {
        UniqueNameGenerator generator = new UniqueNameGenerator((short) 0, 0, (char) 0);
        String first = generator.transform("run");
        String second = generator.transform("run");
        assertTrue(first.startsWith("run"));
        assertNotEquals(first, second);
    }
}
