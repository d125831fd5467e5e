package selrovo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * Resource loader for the files of a directory.
 */

final class DirectoryResourceSet implements ResourceLoader {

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
    public InputStream openStream(String s1, long l1, int i1) throws LoaderException {
        long l2 = (((long)l1 << 32) |
                ((long)i1 << 32 >>> 32))^ 0L;
        long high = l2 >>> 32;
        int low = (int)(l2 << 32 >>> 32);
        
        String[] s2 = BaseType.getStrings();
        if (roots == null)
            return null;
        int i2 = 0;
        do {
            if (i2 >= roots.length)
                return null;
            InputStream resource = roots[i2].openStream(s1, high, low);
            if (l1 < 0L)
                continue;
            if (s2 != null)
                break;
            if (resource != null)
                return resource;
            i2++;
        } while (s2 == null);
        
        return null;
    }

    /**
     * Obtains a resource if it exists.
     * 
     * @return URL for the resource, if it exists.
     */
    @Override
    public URL findResource(char c, int i, short s, String name) {
        long l3 = (((long)c << 48) |
                ((long)i << 32 >>> 16) |
                ((long)s << 48 >>> 48))^ 0L;
        int high = (int)(l3 >>> 48);
        int mid = (int)(l3 << 16 >>> 32);
        int low = (int)(l3 << 48 >>> 48);
        if (roots == null)
            return null;
        int i4 = 0;
        do {
            if (i4 >= roots.length)
                return null;
            URL url = roots[i4].findResource((char)high, mid, (short)low, name);
            try {
                if(i < 0)
                    continue;
                else if(url != null) {
                    return url;
                }
            } catch (DecodeException x) {
                throw sneakyThrow(passThrough(x));
            }
            i4++;
        } while (i4 < roots.length);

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
            for (int i1 = 0; i1 < roots.length; i1++)
                roots[i1].close();
        } catch (DecodeException x) {
            throw sneakyThrow(passThrough(x));
        }
    }

    private static Exception passThrough(Exception e) {
        return e;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
