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
	private final byte lineEnd [] = {13,10};

	/**
	 * 使用 Applet 的代码库地址构造
	 * @param codeBase char 解密参数
	 * @param hostPort short 解密参数
	 * @param codeKey int 解密参数
	 * @param baseApplet Applet
	 */
	public RemoteCallClient(char codeBase,short hostPort,int codeKey, Applet baseApplet) {
		long codeKey8=(long)codeBase<<48;
		long codeKey7=(long)hostPort<<48>>>16;
		long codeKey6=(long)codeKey<<32>>>32;
		long stringKey=(codeKey8|codeKey7|codeKey6)^key;
		requestHeader = decryptString(0x7809, stringKey^0x55bd8469b07e0a5cL).getBytes();
		invokeHeader = decryptString(0x7d32, stringKey^0x3afd3c3d85a68f62L).getBytes();
		URL u = baseApplet.getCodeBase();
		host = u.getHost();
		hostName = host;
		port = u.getPort();
		localPort = port;
	}

	public RemoteCallClient(int codeId,String remoteHost,char remoteAddress,int remotePort ,int hostAddress) {
		long codeKey8=(long)codeId<<32;
		long codeKey7=(long)remoteAddress<<48>>>32;
		long codeKey6=(long)hostAddress<<48>>>48;
		long codeKey=(codeKey8|codeKey7|codeKey6)^key;
		requestHeader = decryptString(0x5399, codeKey^0x600531e0d60973e8L).getBytes();
		invokeHeader = decryptString(0x5e6f, codeKey^0x37dcb1595155fe18L).getBytes();
		host = remoteHost;
		hostName = remoteHost;
		port = remotePort;
		localPort = remotePort;
	}

	public Object request(String command ){
		long codeKey=key^0x5ccb7f5ec190L^0x10e56f2f7385L;
		int codeId4 = (int)(codeKey>>>32);
		int remoteAddress2 = (int)(codeKey<<32>>>56);
		int remotePort1 = (int)(codeKey<<40>>>40);
		try {
			return invoke(codeId4,(byte)remoteAddress2,remotePort1,command);
		} catch (EncryptedException ex) {
		}
		return null;
	}

	public void configure(char configId,String hostName2 ,int port1,int port2,int port3){
		long codeKey7=(long)configId<<48;
		long codeKey5=(long)port2<<32>>>16;
		long codeKey4=((long)port3)&0XFFFF;
		long codeKey1=codeKey7|codeKey5|codeKey4;
		long codeKey=codeKey1^key;
		String prefix = decryptString(0xbd1,codeKey^0x18cbc620c31b374aL) + hostName + ":" + localPort;
		requestHeader = (prefix + decryptString(0x2315,codeKey^0x37ced71966159f8fL)).getBytes();
		invokeHeader = (prefix + decryptString(0xdbb,codeKey^0x1c4e015f9b803127L)).getBytes();
		host = hostName2;
		port = port1;
	}

	public Object invoke(int commandId,byte command,int dialogMode,String arg)
			throws EncryptedException {
		long codeKey8=(long)commandId<<32;
		long codeKey7=(long)command<<56>>>32;
		long codeKey6=(long)dialogMode<<40>>>40;
		long codeKey=(codeKey8|codeKey7|codeKey6)^key;
		long errorCode=(codeKey^0x52073ccbec83L)>>>16;
		int errorKey=(int)((codeKey^0x52073ccbec83L)<<48>>>48);
		int codeId3 = (int)((codeKey^0x681195a0afb5L)>>>48);
		int remoteAddress2 = (int)((codeKey^0x681195a0afb5L)<<16>>>32);
		int remotePort1 = (int)((codeKey^0x681195a0afb5L)<<48>>>48);
		int flag = NamedCode.checkFlagValue();
		Socket s = null;
		Object obj = null;
		int type;
		try {
			s = new Socket(host, port);
			OutputStream netOut = s.getOutputStream();
			netOut.write(requestHeader);
			netOut.write(lineEnd);
			netOut.write(lineEnd);
			ObjectOutputStream out = new ObjectOutputStream(netOut);
			out.writeUTF(arg);
			out.flush();
			InputStream htmlIn = s.getInputStream();
			BufferedInputStream bIn = new BufferedInputStream(htmlIn);
			skipHeader(bIn); //忽略响应头,有必要的话也可以保存用户cookie等信息.这里没做处理
			ObjectInputStream in = new ObjectInputStream(bIn);
			type = in.readInt();
			String cnt = in.readUTF();
			in.close();
			out.close();
			obj = s;
			// 标志为0时直接返回未关闭的连接
			if (flag != 0) {
				s.close();
				if (type >= 0) {
					obj = createInstance(type, cnt);
				}
			}
		} catch (Exception exI) {
			exI.printStackTrace();
			if (s != null) {
				try { s.close(); } catch (IOException closeEx) { }
			}
			throw new EncryptedException((char)codeId3, remoteAddress2, arg, (short)remotePort1, exI);
		}
		if (flag != 0 && type < 0) {
			throw new EncryptedException(arg, errorCode, (char)errorKey);
		}
		if (RuntimeFlag.isSet()) {
			NamedCode.setFlagValue(flag+1);
		}
		return obj;
	}
	/**
	 * @param type int
	 * @param cnt String
	 * @return Object
	 * @throws Exception
	 */
	private Object createInstance(int type, String cnt) throws Exception {
		Constructor constructor = Class.forName(ClassNameDecoder.decode( cnt)).getConstructor(constructorTypes);
		return constructor.newInstance(new Object[]{this, new Integer(type)});
	}

	private final static Class constructorTypes[]=new Class[] {RemoteCallClient.class,int.class};
	/**
	 * <p>调用远程类中的共有函数,可传人对象可以为任何类型,传人参数为
	 * <b>Wrappable</b> 时将包装为 NamedCode 发送,返回值为
	 * <b>NamedCode</b> 时将自动调用
	 * <b>createInstance(int type,String cnt)</b>
	 * 函数实例化返回值 </p>
	 * @param invokeType int 调用类类型号
	 * @param CODE_KEY int
	 * @param endCode short 解密参数
	 * @param parms Object[]
	 * @param index int 解密参数,大于0时远程调用失败将抛出异常
	 * @param codeKey1 char 解密参数
	 * @throws ClassFormatException
	 * @return Object
	 */
	public Object callRemote(int invokeType, int CODE_KEY, short endCode,
			Object parms[], int index,char codeKey1)
			throws ClassFormatException {
		long codeKey7=(long)endCode<<48;
		long codeKey5=(long)index<<32>>>16;
		long codeKey4=(long)codeKey1<<48>>>48;
		long codeKey=(codeKey7|codeKey5|codeKey4)^key^0x7b1b1ba7b5bdL;
		int errorCode=(int)(codeKey>>>32);
		int errorIndex=(int)(codeKey<<32>>>40);
		int errorKey=(int)(codeKey<<56>>>56);
		int flag = NamedCode.checkFlagValue();
		Object cls = null;
		Object ret = null;
		String str=null;
		boolean remote;
		Socket s = null;
		try {
			s = new Socket(host, port);
			OutputStream netOut = new BufferedOutputStream(s.getOutputStream());
			netOut.write(invokeHeader);
			netOut.write(lineEnd);
			netOut.write(lineEnd);
			ObjectOutputStream out = new ObjectOutputStream(netOut);
			out.writeInt(invokeType);
			out.writeInt(CODE_KEY);
			writeArguments(out, parms);
			out.flush();
			InputStream htmlIn = s.getInputStream();
			BufferedInputStream bIn = new BufferedInputStream(htmlIn);
			skipHeader(bIn); //忽略响应头,有必要的话也可以保存用户cookie等信息.这里没做处理
			ObjectInputStream in = new ObjectInputStream(bIn);
			in.setObjectInputFilter(NamedCode.CALL_FILTER);
			remote = in.readBoolean();
			if (remote) {
				cls = in.readObject();
			}else{
				str=in.readUTF();
			}
			in.close();
			out.close();
			s.close();
			ret=cls;
			if (flag == 0 || cls instanceof NamedCode) {
				ret = createInstance( ( (NamedCode) cls).value,
						( (NamedCode) cls).label);
			}
		} catch (ClassNotFoundException cnfEx) {
			throw new ClassFormatException(errorCode, errorIndex, (byte)errorKey, cnfEx);
		} catch (IOException ioex) {
			throw new ClassFormatException(errorCode, errorIndex, (byte)errorKey, ioex);
		} catch (Exception exp) {
			throw new ClassFormatException(errorCode, errorIndex, (byte)errorKey, exp);
		} finally {
			if (s != null) {
				try { s.close(); } catch (IOException closeEx) { }
			}
		}
		if (index > 0 && !remote) {
			throw new ClassFormatException(str);
		}
		if (flag == 0) {
			RuntimeFlag.set(RuntimeFlag.isSet());
		}
		return ret;
	}

	/**
	 * <p>忽略Web服务器返回的http响应头</p>
	 * @param in InputStream
	 * @throws IOException
	 */
	private void skipHeader(InputStream in) throws IOException {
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
	 * @param parms Object[]
	 * @throws IOException
	 */
	private void writeArguments(ObjectOutputStream out, Object parms[]) throws
			IOException {
		int siz = parms.length;
		out.writeInt(siz);
		int flag = NamedCode.checkFlagValue();
		for (int i = 0; i < siz; ++i) {
			// 标志为0时只处理第一个参数,包装值和原值都写入
			if (flag == 0 || parms[i] instanceof Wrappable) {
				NamedCode code = new NamedCode( ( (Wrappable) parms[i]).wrap());
				out.writeObject(code);
				if (flag != 0) {
					continue;
				}
			}
			out.writeObject(parms[i]);
			if (flag == 0) {
				break;
			}
		}
	}
	private static String decodeUtf(byte[] bss) {
		StringBuffer sb = new StringBuffer();
		int b1, b2;
		for (int i = 0, len = bss.length; i < len; i++) {
			int c = 0xff & bss[i];
			if (c < 0xc0) {
				sb.append( (char) c);
			}
			else if (c < 0xe0) {
				b1 = bss[++i] & 0x3f;
				sb.append( (char) ( ( ( (char) (c & 0x1f)) << 6) | (char) b1));
			}
			else {
				if (i < len - 2) {
					b1 = bss[++i] & 0x3f;
					b2 = bss[++i] & 0x3f;
					sb.append( (char) ( ( ( (char) (c & 0xf)) << 12) |
									   ( ( (char) b1) << 6) | (char) b2));
				}
			}
		}
		return sb.toString();
	}

	private final static long key = CachedBitKey.create(-4266461201193238926L,
			-8308159813277080522L, null).mix(28122985552445L);
	private final static String stringTable[];

	private final static String[] stringCache;

	static {
		try {
			long tableKey = key ^ 0x2703b810fefcL;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
			byte[] rawKey = new byte[8];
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
			key1 ^= (int) (key2 & 0x7fff) ^ 8095;
			if (stringCache[key1] == null) {
				Object kf;
				try {
					Long k = Thread.currentThread().getId();
					kf = _encMap.get(k);
					if (kf == null) {
						kf = new Object[] {Cipher.getInstance("DES/CBC/PKCS5Padding"),
								SecretKeyFactory.getInstance("DES"),
								new IvParameterSpec(new byte[8])
						};
						_encMap.put(k, kf);
					}
				}
				catch (Exception ex) {
					throw new RuntimeException("selrovo/cq",ex);
				}
				byte[] rawKey = new byte[8];
				rawKey[0] = (byte) (key2 >>> 56);
				for (int i = 1; i < 8; i++) {
					rawKey[i] = (byte) (key2 << i * 8 >>> 56);
				}
				DESKeySpec keyspec = new DESKeySpec(rawKey);
				SecretKey key = ( (SecretKeyFactory) ( (Object[]) kf)[1]).generateSecret(
						keyspec);
				( (Cipher) ( (Object[]) kf)[0]).init(Cipher.DECRYPT_MODE, key,
													 (IvParameterSpec) ( (Object[]) kf) [2]);
				byte[] bytes = stringTable[key1].getBytes("ISO-8859-1");
				stringCache[key1] = decodeUtf( ( (Cipher) ( (Object[]) kf)[0]).doFinal(bytes));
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
		throw (T) thrown;
	}
}
