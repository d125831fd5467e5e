/*
 * Serves resources from a directory by wrapping each file accepted by an ExtensionFilter in a
 * JarResourceLoader and querying those loaders in order. The constructor fills roots. openStream
 * and findResource walk roots from index 0 and return the first non-null result, or null when
 * roots is null or every loader has been tried. close closes each loader in turn. Both lookups
 * split their numeric arguments back into the parts each loader's own method takes.
 */
package selrovo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * Resource loader for the files of a directory.
 */

final class DirectoryResourceSet implements ResourceLoader {

    /**
     * Holds one loader per accepted file, in listFiles order; null when nothing was built, which
     * all three methods check first.
     */
    JarResourceLoader[] roots;

    /**
     * Constructor.
     * 
     * @param pathName directory path.
     * @throws LoaderException if a file cannot be loaded.
     */
    DirectoryResourceSet(String pathName) throws LoaderException {
        String[] strings = BaseType.getStrings();
        File dir = new File(pathName);
        // listFiles returns null when pathName is not a readable directory; the filter receives
        // this instance.
        File[] files = dir.listFiles(new ExtensionFilter(this));
        if (strings == null) {
            if (files == null)
                return;
            roots = new JarResourceLoader[files.length];
        }
        for (int i = 0; i < files.length; i++) {
            roots[i] = new JarResourceLoader(files[i].getPath());
            if(strings != null)
                break;
        }
    }

    /**
     * Opens a resource file, if it exists.
     * 
     * @return an input stream for the resource, if it exists.
     */
    @Override
    public InputStream openStream(String name, long k1, int k2) throws LoaderException {
        // k1 fills the high 32 bits and k2, masked to its unsigned word, the low 32, so high and
        // low give back k1's low word and k2; for example k1 = 1, k2 = -1 pack to 0x1FFFFFFFF,
        // giving high 1 and low -1.
        long key = (((long)k1 << 32) |
                ((long)k2 << 32 >>> 32))^ 0L;
        long high = key >>> 32;
        int low = (int)(key << 32 >>> 32);
        
        String[] flags = BaseType.getStrings();
        if (roots == null)
            return null;
        int index = 0;
        do {
            if (index >= roots.length)
                return null;
            InputStream resource = roots[index].openStream(name, high, low);
            if (k1 < 0L)
                continue;
            if (flags != null)
                break;
            // Earlier roots take precedence, since the first non-null stream ends the search.
            if (resource != null)
                return resource;
            index++;
        } while (flags == null);
        
        return null;
    }

    /**
     * Obtains a resource if it exists.
     * 
     * @return URL for the resource, if it exists.
     */
    @Override
    public URL findResource(char k1, int k2, short k3, String name) {
        // k1 fills the top 16 bits, k2 the middle 32 and k3 the low 16, so high, mid and low
        // recover each part before being cast back to its own type.
        long key = (((long)k1 << 48) |
                ((long)k2 << 32 >>> 16) |
                ((long)k3 << 48 >>> 48))^ 0L;
        int high = (int)(key >>> 48);
        int mid = (int)(key << 16 >>> 32);
        int low = (int)(key << 48 >>> 48);
        if (roots == null)
            return null;
        int index = 0;
        do {
            if (index >= roots.length)
                return null;
            URL url = roots[index].findResource((char)high, mid, (short)low, name);
            try {
                if(k2 < 0)
                    continue;
                else if(url != null) {
                    return url;
                }
            } catch (DecodeException e) {
                // The checked DecodeException is rethrown unchanged, without wrapping, through
                // sneakyThrow.
                throw sneakyThrow(passThrough(e));
            }
            index++;
        } while (index < roots.length);

        return null;
    }

    /**
     * Frees resources associated with this entity.
     */
    @Override
    public void close() {
        if (roots == null)
            return;
        try {
            // A DecodeException from one loader propagates at once, so loaders after it in the
            // array are not reached.
            for (int i = 0; i < roots.length; i++)
                roots[i].close();
        } catch (DecodeException e) {
            throw sneakyThrow(passThrough(e));
        }
    }

    private static Exception passThrough(Exception e) {
        return e;
    }

    /**
     * The cast targets the inferred type parameter, which erases to Throwable, so any checked
     * exception passes without a throws clause; the return type lets callers write throw
     * sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
