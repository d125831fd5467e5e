/*
 * Starts a Server on a free port over a ClassHolder whose loader can open one class. It then
 * fetches class files by URL path with raw HTTP/1.0 requests over loopback and compares each full
 * response.
 */
package selrovo;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ServerTest {

    private static String fetch(int port, String path) throws Exception {
        // readAllBytes returns only at end of stream, so this relies on the server closing the
        // connection after each response.
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            OutputStream out = s.getOutputStream();
            out.write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes("ISO-8859-1"));
            out.flush();
            return new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
        }
    }

    @Test
    public void servesTheClassFilesOfItsContext() throws Exception {
        ClassHolder context = new ClassHolder();
        context.classPath.add(new ResourceLoader() {
            public URL findResource(char k1, int k2, short k3, String name) {
                return null;
            }

            public InputStream openStream(String name, long k1, int k2) {
                // Four characters encoded as ISO-8859-1 give four bytes, matching Content-Length:
                // 4; the path /a/b/C.class reaches the loader as a.b.C.
                return name.equals("a.b.C") ? new ByteArrayInputStream("\u00ca\u00fe\u00ba\u00be".getBytes(StandardCharsets.ISO_8859_1)) : null;
            }

            public void close() {
            }
        });
        int port;
        // Binding port 0 lets the system pick a free port, and closing the socket releases it for
        // the Server.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        new Server(port).initialize((short) 0, context, 0, null, 0);
        assertEquals("HTTP/1.0 200 OK\r\nContent-Length: 4\r\n\r\n\u00ca\u00fe\u00ba\u00be", fetch(port, "/a/b/C.class"));
        // A class that no loader can open gets 400 Bad Request with an empty body.
        assertEquals("HTTP/1.0 400 Bad Request\r\n\r\n", fetch(port, "/a/b/D.class"));
    }
}
