/*
 * Sends remote requests by opening a new socket for each call. Each call writes a text header
 * ended by two CRLF pairs, then Java-serialized data, and reads the reply after skipping its
 * header lines. invoke sends a command string and gets back an object id and class name, which
 * createInstance turns into a local object built from this client and the id. callRemote sends an
 * object id, a method index and arguments, then reads a success flag followed by a value or a
 * message. Both headers come from decryptString, which decrypts entries of a static table and
 * caches them, and configure rewrites both headers so calls go through a proxy.
 */
package selrovo;

import java.applet.Applet;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * <p>Description:  客户端使用的远程访问的代理处理类</p>
 */
public class RemoteCallClient implements Serializable {

	private String host;//服务器地址或者名称
	private String hostName;//主机名称
	private int port;//服务器端口
	private int localPort;//请求头中使用的端口
	/**
	 * <p>普通请求的请求头</p>
	 */
	protected byte requestHeader[];
	/**
	 * <p>远程调用请求的请求头,
	 * 该请求的格式为:1)请求头,2)调用类类型号,3)第二个整数,
	 * 4)调用参数个数,5)调用参数对象序列</p>
	 */
	protected byte invokeHeader[];
	/**
	 * Writing this twice after a header ends the header line and adds an empty line, so the
	 * serialized stream starts right after.
	 */
	private final byte lineEnd [] = {13,10};

	/**
	 * 使用 Applet 的代码库地址构造
	 * @param k1 char 解密参数
	 * @param k2 short 解密参数
	 * @param k3 int 解密参数
	 * @param baseApplet Applet
	 */
	public RemoteCallClient(char k1,short k2,int k3, Applet baseApplet) {
		// Packs k1 into bits 48–63, the low 16 bits of k2 into bits 32–47 and k3 into bits 0–31,
		// so OR joins them without overlap; for example k1=1, k2=2, k3=3 gives 0x0001000200000003.
		long highBits=(long)k1<<48;
		long midBits=(long)k2<<48>>>16;
		long lowBits=(long)k3<<32>>>32;
		long stringKey=(highBits|midBits|lowBits)^key;
		// decryptString also uses the low 15 bits of its second argument to pick the table index,
		// so both arguments must come from the same stringKey.
		requestHeader = decryptString(0x7809, stringKey^0x55bd8469b07e0a5cL).getBytes();
		invokeHeader = decryptString(0x7d32, stringKey^0x3afd3c3d85a68f62L).getBytes();
		URL codeBase = baseApplet.getCodeBase();
		host = codeBase.getHost();
		hostName = host;
		port = codeBase.getPort();
		// localPort keeps the server port used in header text even after configure switches port
		// to a proxy.
		localPort = port;
	}

	public RemoteCallClient(int k1,String remoteHost,char k2,int remotePort ,int k3) {
		// Here k1 fills bits 32–63, k2 bits 16–31 and the low 16 bits of k3 bits 0–15.
		long highBits=(long)k1<<32;
		long midBits=(long)k2<<48>>>32;
		long lowBits=(long)k3<<48>>>48;
		long codeKey=(highBits|midBits|lowBits)^key;
		requestHeader = decryptString(0x5399, codeKey^0x600531e0d60973e8L).getBytes();
		invokeHeader = decryptString(0x5e6f, codeKey^0x37dcb1595155fe18L).getBytes();
		host = remoteHost;
		hostName = remoteHost;
		port = remotePort;
		localPort = remotePort;
	}

	public Object request(String command ){
		// The three parts below split codeKey into 32, 8 and 24 bits, which invoke reassembles
		// exactly, so invoke's XOR with key cancels and leaves only the two constants XORed.
		long codeKey=key^0x5ccb7f5ec190L^0x10e56f2f7385L;
		int invokeHigh = (int)(codeKey>>>32);
		int invokeMid = (int)(codeKey<<32>>>56);
		int invokeLow = (int)(codeKey<<40>>>40);
		try {
			// An EncryptedException from invoke is dropped and null is returned instead.
			return invoke(invokeHigh,(byte)invokeMid,invokeLow,command);
		} catch (EncryptedException ex) {
		}
		return null;
	}

	public void configure(char k1,String proxyHost ,int proxyPort,int k2,int k3){
		long highBits=(long)k1<<48;
		long midBits=(long)k2<<32>>>16;
		long lowBits=((long)k3)&0XFFFF;
		// k1 fills bits 48–63, the low 32 bits of k2 fill bits 16–47 and the low 16 bits of k3
		// fill bits 0–15.
		long packed=highBits|midBits|lowBits;
		long codeKey=packed^key;
		// The shared prefix names the original hostName and localPort, while host and port switch
		// to the proxy; the two headers differ only in the decrypted suffix.
		String prefix = decryptString(0xbd1,codeKey^0x18cbc620c31b374aL) + hostName + ":" + localPort;
		requestHeader = (prefix + decryptString(0x2315,codeKey^0x37ced71966159f8fL)).getBytes();
		invokeHeader = (prefix + decryptString(0xdbb,codeKey^0x1c4e015f9b803127L)).getBytes();
		host = proxyHost;
		port = proxyPort;
	}

	public Object invoke(int k1,byte k2,int k3,String command)
			throws EncryptedException {
		long highBits=(long)k1<<32;
		long midBits=(long)k2<<56>>>32;
		long lowBits=(long)k3<<40>>>40;
		long codeKey=(highBits|midBits|lowBits)^key;
		// errorCode takes the upper 48 bits and errorKey the low 16 bits of one XOR; the fail
		// parts split another XOR into 16, 32 and 16 bits.
		long errorCode=(codeKey^0x52073ccbec83L)>>>16;
		int errorKey=(int)((codeKey^0x52073ccbec83L)<<48>>>48);
		int failHigh = (int)((codeKey^0x681195a0afb5L)>>>48);
		int failMid = (int)((codeKey^0x681195a0afb5L)<<16>>>32);
		int failLow = (int)((codeKey^0x681195a0afb5L)<<48>>>48);
		// The flag is read once, and every branch below uses this same value.
		int flag = NamedCode.checkFlagValue();
		Socket socket = null;
		Object result = null;
		int objectId;
		try {
			socket = new Socket(host, port);
			OutputStream netOut = socket.getOutputStream();
			netOut.write(requestHeader);
			netOut.write(lineEnd);
			netOut.write(lineEnd);
			// Creating the ObjectOutputStream writes its stream header right after the text
			// header.
			ObjectOutputStream out = new ObjectOutputStream(netOut);
			out.writeUTF(command);
			out.flush();
			InputStream htmlIn = socket.getInputStream();
			BufferedInputStream bIn = new BufferedInputStream(htmlIn);
			skipHeader(bIn); //忽略响应头,有必要的话也可以保存用户cookie等信息.这里没做处理
			ObjectInputStream in = new ObjectInputStream(bIn);
			// The reply holds an int object id followed by a UTF class name.
			objectId = in.readInt();
			String className = in.readUTF();
			in.close();
			out.close();
			result = socket;
			// 标志为0时直接返回未关闭的连接
			if (flag != 0) {
				socket.close();
				// A negative id builds no object and, with a nonzero flag, leads to the
				// EncryptedException thrown after the try block.
				if (objectId >= 0) {
					result = createInstance(objectId, className);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure closes the socket and is rethrown wrapped, with the original exception
			// as the cause.
			if (socket != null) {
				try { socket.close(); } catch (IOException closeEx) { }
			}
			throw new EncryptedException((char)failHigh, failMid, command, (short)failLow, e);
		}
		if (flag != 0 && objectId < 0) {
			throw new EncryptedException(command, errorCode, (char)errorKey);
		}
		// The flag is advanced only while RuntimeFlag is set.
		if (RuntimeFlag.isSet()) {
			NamedCode.setFlagValue(flag+1);
		}
		return result;
	}
	/**
	 * @param objectId int
	 * @param className String
	 * @return Object
	 * @throws Exception
	 */
	private Object createInstance(int objectId, String className) throws Exception {
		// The server's class name goes through ClassNameDecoder first, and that class needs a
		// public constructor taking (RemoteCallClient, int); the id is boxed because reflection
		// passes objects.
		Constructor constructor = Class.forName(ClassNameDecoder.decode( className)).getConstructor(constructorTypes);
		return constructor.newInstance(new Object[]{this, new Integer(objectId)});
	}

	/**
	 * Parameter types that must match the arguments createInstance passes.
	 */
	private final static Class constructorTypes[]=new Class[] {RemoteCallClient.class,int.class};
	/**
	 * <p>调用远程类中的共有函数,可传人对象可以为任何类型,传人参数为
	 * <b>Wrappable</b> 时将包装为 NamedCode 发送,返回值为
	 * <b>NamedCode</b> 时将自动调用
	 * <b>createInstance(int objectId,String className)</b>
	 * 函数实例化返回值 </p>
	 * @param objectId int 调用类类型号
	 * @param methodIndex int
	 * @param k1 short 解密参数
	 * @param args Object[]
	 * @param k2 int 解密参数,大于0时远程调用失败将抛出异常
	 * @param k3 char 解密参数
	 * @throws ClassFormatException
	 * @return Object
	 */
	public Object callRemote(int objectId, int methodIndex, short k1,
			Object args[], int k2,char k3)
			throws ClassFormatException {
		// k1 fills bits 48–63, the low 32 bits of k2 fill bits 16–47 and k3 fills bits 0–15;
		// errorCode then takes bits 32–63, errorIndex bits 8–31 and errorKey bits 0–7.
		long highBits=(long)k1<<48;
		long midBits=(long)k2<<32>>>16;
		long lowBits=(long)k3<<48>>>48;
		long codeKey=(highBits|midBits|lowBits)^key^0x7b1b1ba7b5bdL;
		int errorCode=(int)(codeKey>>>32);
		int errorIndex=(int)(codeKey<<32>>>40);
		int errorKey=(int)(codeKey<<56>>>56);
		int flag = NamedCode.checkFlagValue();
		Object value = null;
		Object result = null;
		String message=null;
		boolean succeeded;
		Socket socket = null;
		try {
			socket = new Socket(host, port);
			// Buffering holds the header and arguments until the flush, so they go out together.
			OutputStream netOut = new BufferedOutputStream(socket.getOutputStream());
			netOut.write(invokeHeader);
			netOut.write(lineEnd);
			netOut.write(lineEnd);
			ObjectOutputStream out = new ObjectOutputStream(netOut);
			// The request order is object id, method index, argument count, then the arguments;
			// the server reads them in this order.
			out.writeInt(objectId);
			out.writeInt(methodIndex);
			writeArguments(out, args);
			out.flush();
			InputStream htmlIn = socket.getInputStream();
			BufferedInputStream bIn = new BufferedInputStream(htmlIn);
			skipHeader(bIn); //忽略响应头,有必要的话也可以保存用户cookie等信息.这里没做处理
			ObjectInputStream in = new ObjectInputStream(bIn);
			// NamedCode's filter limits which classes readObject may build from the reply.
			in.setObjectInputFilter(NamedCode.CALL_FILTER);
			// A true flag is followed by the return value, a false one by a UTF error message.
			succeeded = in.readBoolean();
			if (succeeded) {
				value = in.readObject();
			}else{
				message=in.readUTF();
			}
			in.close();
			out.close();
			socket.close();
			result=value;
			// A NamedCode reply becomes a local object, using its value as the id and its label as
			// the class name.
			if (flag == 0 || value instanceof NamedCode) {
				result = createInstance( ( (NamedCode) value).value,
						( (NamedCode) value).label);
			}
		} catch (ClassNotFoundException cnfEx) {
			throw new ClassFormatException(errorCode, errorIndex, (byte)errorKey, cnfEx);
		} catch (IOException ioex) {
			throw new ClassFormatException(errorCode, errorIndex, (byte)errorKey, ioex);
		} catch (Exception exp) {
			throw new ClassFormatException(errorCode, errorIndex, (byte)errorKey, exp);
		} finally {
			// On success the socket was already closed above, and closing it again has no effect.
			if (socket != null) {
				try { socket.close(); } catch (IOException closeEx) { }
			}
		}
		// A failed remote call throws only when k2 is positive; otherwise result stays null and is
		// returned.
		if (k2 > 0 && !succeeded) {
			throw new ClassFormatException(message);
		}
		if (flag == 0) {
			RuntimeFlag.set(RuntimeFlag.isSet());
		}
		return result;
	}

	/**
	 * <p>忽略Web服务器返回的http响应头</p>
	 * @param in InputStream
	 * @throws IOException
	 */
	private void skipHeader(InputStream in) throws IOException {
		// Reads one line up to CR or end of stream, counting the bytes before the CR, then drops
		// the next byte, which is expected to be LF. A non-empty line recurses, and an empty one
		// stops with the stream at the body. For example, "HTTP/1.0 200 OK\r\n\r\n" counts 15 on
		// the first pass and 0 on the second.
		int b = 0;
		int count = 0;
		do {
			b = in.read();
			if (b<0)break;
			if (b == 13)break;
			count++;
		}while(true);
		in.read(); //忽略回车后的一个字节
		if (count > 0) {
			skipHeader(in);
			return;
		}
	}

	/**
	 * <p>向网络输出流中写入调用参数(不包括函数索引),格式为:参数个数 á 参数值序列</p>
	 * @param out ObjectOutputStream
	 * @param args Object[]
	 * @throws IOException
	 */
	private void writeArguments(ObjectOutputStream out, Object args[]) throws
			IOException {
		// The count goes first, so an empty array writes only 0.
		int count = args.length;
		out.writeInt(count);
		int flag = NamedCode.checkFlagValue();
		for (int i = 0; i < count; ++i) {
			// 标志为0时只处理第一个参数,包装值和原值都写入
			if (flag == 0 || args[i] instanceof Wrappable) {
				NamedCode code = new NamedCode( ( (Wrappable) args[i]).wrap());
				out.writeObject(code);
				if (flag != 0) {
					continue;
				}
			}
			out.writeObject(args[i]);
			if (flag == 0) {
				break;
			}
		}
	}
	/**
	 * Rebuilds chars from bytes: a byte below 0xC0 is copied as is, 0xC0–0xDF joins 5 bits with 6
	 * bits from the next byte, and 0xE0 or above joins 4+6+6 bits from three bytes. A three-byte
	 * lead is skipped when fewer than two bytes follow it. For example, 0xC3 0xA9 gives
	 * (0x03<<6)|0x29 = 0xE9.
	 */
	private static String decodeUtf(byte[] bytes) {
		StringBuffer out = new StringBuffer();
		int b1, b2;
		for (int i = 0, len = bytes.length; i < len; i++) {
			int c = 0xff & bytes[i];
			if (c < 0xc0) {
				out.append( (char) c);
			}
			else if (c < 0xe0) {
				b1 = bytes[++i] & 0x3f;
				out.append( (char) ( ( ( (char) (c & 0x1f)) << 6) | (char) b1));
			}
			else {
				if (i < len - 2) {
					b1 = bytes[++i] & 0x3f;
					b2 = bytes[++i] & 0x3f;
					out.append( (char) ( ( ( (char) (c & 0xf)) << 12) |
									   ( ( (char) b1) << 6) | (char) b2));
				}
			}
		}
		return out.toString();
	}

	/**
	 * Computed once; every key derivation in the class XORs its packed arguments with this value.
	 */
	private final static long key = CachedBitKey.create(-4266461201193238926L,
			-8308159813277080522L, null).mix(28122985552445L);
	/**
	 * Holds ciphertext strings, indexed by the slot decryptString computes.
	 */
	private final static String stringTable[];

	/**
	 * Decrypted strings, filled lazily by decryptString for each index.
	 */
	private final static String[] stringCache;

	static {
		try {
			long tableKey = key ^ 0x2703b810fefcL;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
			byte[] rawKey = new byte[8];
			// The DES key is tableKey's 8 bytes, most significant first.
			rawKey[0] = (byte) (tableKey >>> 56);
			for (int i = 1; i < 8; i++) {
				rawKey[i] = (byte) (tableKey << i * 8 >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(rawKey)),
					new IvParameterSpec(new byte[8]));
			// 每段密文前有一个表示长度的字符,每部分第一段的长度是固定的
			String[] table = new String[7];
			int count = 0;
			String packed = "";
			int chunkLength = 40;
			int pos = 0;
			boolean lastPart = false;
			// Each chunk is decrypted into one table entry. After the first chunk, whose length is
			// fixed, each following chunk's length is the single char just before it. When the
			// current part is used up, the loop moves once to a second part whose first chunk has
			// length 32, then stops.
			while (true) {
				String chunk = packed.substring(pos, pos + chunkLength);
				table[count++] = decodeUtf(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
				pos += chunkLength;
				if (pos < packed.length()) {
					chunkLength = packed.charAt(pos++);
					continue;
				}
				if (lastPart) {
					break;
				}
				lastPart = true;
				packed = "";
				chunkLength = 32;
				pos = 0;
			}
			stringTable = table;
			stringCache = new String[7];
		} catch (Exception ex) {
			throw sneakyThrow(ex);
		}
	}

	private static String decryptString(int key1, long key2) {
		try {
			// The table index is key1 ^ (key2 & 0x7fff) ^ 8095; for example key1=8095 with those
			// key2 bits zero gives index 0.
			key1 ^= (int) (key2 & 0x7fff) ^ 8095;
			if (stringCache[key1] == null) {
				Object cipherState;
				try {
					// Cipher, key factory and IV are kept per thread id in _encMap and reused on
					// later calls from the same thread.
					Long threadId = Thread.currentThread().getId();
					cipherState = _encMap.get(threadId);
					if (cipherState == null) {
						cipherState = new Object[] {Cipher.getInstance("DES/CBC/PKCS5Padding"),
								SecretKeyFactory.getInstance("DES"),
								new IvParameterSpec(new byte[8])
						};
						_encMap.put(threadId, cipherState);
					}
				}
				catch (Exception ex) {
					throw new RuntimeException("selrovo/cq",ex);
				}
				byte[] rawKey = new byte[8];
				// key2's 8 bytes, most significant first, form the DES key for this entry.
				rawKey[0] = (byte) (key2 >>> 56);
				for (int i = 1; i < 8; i++) {
					rawKey[i] = (byte) (key2 << i * 8 >>> 56);
				}
				DESKeySpec keyspec = new DESKeySpec(rawKey);
				SecretKey key = ( (SecretKeyFactory) ( (Object[]) cipherState)[1]).generateSecret(
						keyspec);
				( (Cipher) ( (Object[]) cipherState)[0]).init(Cipher.DECRYPT_MODE, key,
													 (IvParameterSpec) ( (Object[]) cipherState) [2]);
				byte[] bytes = stringTable[key1].getBytes("ISO-8859-1");
				// Caching means later calls with the same index return the stored string without
				// decrypting again.
				stringCache[key1] = decodeUtf( ( (Cipher) ( (Object[]) cipherState)[0]).doFinal(bytes));
			}
			return stringCache[key1];
		} catch (Exception ex) {
			throw sneakyThrow(ex);
		}
	}

	private static final Map _encMap = new HashMap(13);

	// 不包装地重新抛出受检异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so a checked exception leaves without wrapping; the
		// RuntimeException return type lets callers write "throw sneakyThrow(ex)", which ends the
		// static block's path so the final fields count as assigned.
		throw (T) thrown;
	}
}
