/*
 * Checks that a loader added with appendClassPath is consulted by find, which returns that
 * loader's URL for a name it knows and null otherwise.
 */
package selrovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URL;

import org.junit.Test;

public class ClassHolderTest {

    @Test
    public void anAppendedClassPathElementIsSearched() throws Exception {
        final URL url = new URL("file:/a/B.class");
        ClassHolder pool = new ClassHolder();
        pool.appendClassPath(new ResourceLoader() {
            public URL findResource(char k1, int k2, short k3, String name) {
                // Only a.B resolves, so find on a.C must come back null.
                return name.equals("a.B") ? url : null;
            }

            public java.io.InputStream openStream(String name, long k1, int k2) {
                return null;
            }

            public void close() {
            }
        });
        assertEquals(url, pool.find("a.B"));
        assertNull(pool.find("a.C"));
    }
}
