/*
 * Checks that descriptor renaming matches whole class names between L and ; and returns the very
 * same string when nothing is renamed.
 */
package selrovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TypeUtilTest {

    @Test
    public void renamingReplacesWholeClassNamesOnlyAndKeepsAnUnchangedDescriptor() {
        Map names = new HashMap();
        names.put("a/B", "c/D");
        // La/BC; stays as it is because a/BC is not a key, even though it starts with a/B.
        assertEquals("(Lc/D;[Lc/D;La/BC;)Lc/D;", TypeUtil.remapDescriptor("(La/B;[La/B;La/BC;)La/B;", names));
        String unchanged = "(ILx/Y;)V";
        assertSame(unchanged, TypeUtil.remapDescriptor(unchanged, names));
        assertEquals("([Lc/D;Lx/HTMLMap;)V", TypeUtil.replaceInDescriptor("([LMap;Lx/HTMLMap;)V", "Map", "c/D"));
        assertSame(unchanged, TypeUtil.replaceInDescriptor(unchanged, "a/B", "c/D"));
    }
}
