package selrovo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

// Small HTTP-style server base: listens on the given port, reads each request's
// first line and header lines, and hands the body stream to handleService with the
// service name taken from the request path. Set up with a class context and a translator
// (class-load rule handler) that is attached to that context; serves that context's class files.
public class Server {

	private final ServerSocket socket;
	private long serviceKey;
	private ClassHolder context;

	public Server(int port) throws IOException {
		socket = new ServerSocket(port);
	}

	// Attaches the translator to the class context and starts accepting requests
	public void initialize(short keyHigh, ClassHolder context, int keyMid, RuleHandler translator, int keyLow)
			throws LoaderException {
		final long key = (long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48;
		this.context = context;
		if (translator != null)
			translator.initialize((int) (key >>> 32), (int) (key << 32 >>> 48), context, (char) key);
		new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}).start();
	}

	// Sets the key handed on to handleService
	public void configure(long key) {
		serviceKey = key;
	}

	private void acceptLoop() {
		while (!socket.isClosed()) {
			final Socket client;
			try {
				client = socket.accept();
			} catch (IOException e) {
				if (!socket.isClosed())
					log(e.toString(), 0L, (byte) 0);
				continue;
			}
			new Thread(new Runnable() {
				public void run() {
					serve(client);
				}
			}).start();
		}
	}

	private void serve(Socket client) {
		try {
			final InputStream in = new BufferedInputStream(client.getInputStream());
			final OutputStream out = new BufferedOutputStream(client.getOutputStream());
			final String requestLine = readLine(in);
			if (requestLine == null)
				return;
			String line;
			while ((line = readLine(in)) != null && line.length() > 0)
				; // header lines are not used
			final long key = serviceKey;
			try {
				handleService((int) (key >>> 32), in, (byte) (key << 32 >>> 56), (int) (key << 40 >>> 40), out,
						serviceName(requestLine));
			} catch (ServiceException e) {
				log(e.toString(), key, (byte) 0);
				out.write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes("ISO-8859-1"));
			}
			out.flush();
		} catch (IOException e) {
			log(e.toString(), 0L, (byte) 0);
		} finally {
			try {
				client.close();
			} catch (IOException e) {
			}
		}
	}

	// "METHOD uri VERSION": the uri path without scheme, host and leading '/'
	private static String serviceName(String requestLine) {
		final String[] parts = requestLine.trim().split(" +");
		String uri = parts.length > 1 ? parts[1] : parts[0];
		final int scheme = uri.indexOf("://");
		if (scheme >= 0) {
			final int slash = uri.indexOf('/', scheme + 3);
			uri = slash < 0 ? "" : uri.substring(slash);
		}
		while (uri.startsWith("/"))
			uri = uri.substring(1);
		return uri;
	}

	private static String readLine(InputStream in) throws IOException {
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			if (c != '\r')
				buf.write(c);
		if (c < 0 && buf.size() == 0)
			return null;
		return buf.toString("ISO-8859-1");
	}

	// Fallback for services a subclass does not handle: "a/b/C.class" answers the class file of a.b.C
	// from the context (the pool's own, possibly generated, form if it holds one)
	public void handleService(int keyInt, InputStream in, byte keyByte, int keyLow, OutputStream out,
			String serviceName) throws IOException, ServiceException {
		byte[] bytes = null;
		if (context != null && serviceName.endsWith(".class")) {
			final String name = serviceName.substring(0, serviceName.length() - 6).replace('/', '.');
			try {
				final TypeInfo type = context.findHolder(name);
				if (type != null)
					bytes = type.toBytes(keyInt, keyLow, keyByte);
				else try (InputStream file = context.openClassfile(name)) {
					bytes = file == null ? null : file.readAllBytes();
				}
			} catch (LoaderException | ProcessingException e) {
				throw new ServiceException(e.toString());
			}
		}
		if (bytes == null)
			throw new ServiceException("unknown service: " + serviceName);
		out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + bytes.length + "\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(bytes);
	}

	public void log(String msg, long key, byte check) {
		System.err.println(msg);
	}
}
