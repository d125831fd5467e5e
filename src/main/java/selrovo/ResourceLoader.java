/*
 * Finds named resources as a URL or opens them as an InputStream, each call taking split key
 * arguments; also has close.
 */
package selrovo;

import java.io.InputStream;
import java.net.URL;

public interface ResourceLoader
{
    URL findResource(final char keyHigh, final int keyMid, final short keyLow, final String name);
    
    InputStream openStream(final String name, final long keyHigh, final int keyLow) throws LoaderException;
    
    void close();
}
