/*
 * Holds only the file name until the first write or close opens a FileOutputStream, which creates
 * or truncates the file then.
 */
package selrovo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** A file output stream that creates its file only on the first write (or flush/close of written data). */
public class LazyFileOutputStream extends OutputStream {

    private final String filename;
    private FileOutputStream out;

    public LazyFileOutputStream(String filename) {
        this.filename = filename;
    }

    private OutputStream open() throws IOException {
        if (out == null) {
            // An unopenable file raises FileNotFoundException from the first write or close, not
            // from the constructor.
            out = new FileOutputStream(filename);
        }
        return out;
    }

    @Override
    public void write(int b) throws IOException {
        open().write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        open().write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        if (out != null) {
            out.flush();
        }
    }

    @Override
    public void close() throws IOException {
        // Opening before closing means closing a never-written stream still creates an empty file.
        open().close();
    }
}
