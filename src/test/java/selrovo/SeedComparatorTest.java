/*
 * Sorts fields with SeedComparator and checks that they come out in ascending name order.
 */
package selrovo;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class SeedComparatorTest {

    private static FieldInfo field(final String name) {
        // An anonymous FieldInfo that overrides getName to return the given name, which is enough
        // for the comparator to order it.
        return new FieldInfo(null, null) {
            public String getName(int k1, byte k2, int k3) {
                return name;
            }
        };
    }

    @Test
    public void theDigestTakesFieldsInNameOrder() {
        FieldInfo[] fields = {field("size"), field("count"), field("name")};
        Arrays.sort(fields, new SeedComparator());
        assertEquals("count name size", fields[0].getName(0, (byte) 0, 0) + " " + fields[1].getName(0, (byte) 0, 0) + " " + fields[2].getName(0, (byte) 0, 0));
    }
}
