/*
 * Defines an exception that carries a name and an owning AbstractNode. Its message is a prefix
 * followed by the name. The prefix is decrypted once in the static initializer with a DES key
 * derived from seedKey.
 */
package selrovo;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RemoteCallException extends VisitException {

	/** 返回相关的节点 */
	public AbstractNode getOwner() {
		return owner;
	}
	/** 返回名称 */
	public String getName() {
		return name;
	}
	public RemoteCallException(long k1, String name, AbstractNode owner,byte k2) {
		// super must run first, so the message is built only from the static prefix and name.
		super(messagePrefix + name);
		// k1 is shifted left 8 bits and the unsigned low byte of k2 fills bits 0–7; for example
		// k1=1, k2=2 gives 0x102.
		long codeKey5=(k1<<8);
		long codeKey4=(((long)k2<<56)&0XFF00000000000000L)>>>56;
		long codeKey2=(long)codeKey5|(long)codeKey4;
		long codeKey=codeKey2^seedKey;
		this.name = name;
		this.owner = owner;
	}

	private AbstractNode owner;
	private String name;

	private final static long seedKey = CachedBitKey.create(3347501892429724033L
			, -8825522622339257373L, null).mix(111437229828509L);
	/**
	 * Uses the same byte-to-char rules as RemoteCallClient.decodeUtf.
	 */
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
	private static final String messagePrefix;

	static {
		try {
			long prefixKey = seedKey ^ 0x34f2d89e4097L;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
			byte[] rawKey = new byte[8];
			// prefixKey's 8 bytes, most significant first, form the DES key.
			rawKey[0] = (byte) (prefixKey >>> 56);
			for (int i = 1; i < 8; i++) {
				rawKey[i] = (byte) (prefixKey << i * 8 >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(rawKey)),
					new IvParameterSpec(new byte[8]));
			messagePrefix = decodeUtf(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
		} catch (Exception ex) {
			throw sneakyThrow(ex);
		}
	}

	// 不包装地重新抛出受检异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The erased cast rethrows a checked exception unwrapped, so the static block can end with
		// "throw".
		throw (T) thrown;
	}

}
