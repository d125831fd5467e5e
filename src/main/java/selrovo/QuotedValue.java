/*
 * An exception whose message is a prefix, the source's value and a closing double quote, with the
 * SourceValue passed on to VisitException. The prefix is decrypted once at class initialization
 * with DES in CBC mode, a key made of the eight bytes of a mixed long and a zero IV, then decoded
 * from modified UTF-8 and interned.
 */
package selrovo;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class QuotedValue extends VisitException {

	private static final long key = CachedBitKey
			.createMutable(5575108642679552451L, -8540372225364841457L, null)
			.mix(4023271263992L);

	private static final String prefix;

	static {
		try {

			Cipher cipher =
				Cipher.getInstance("DES/CBC/PKCS5Padding");

			SecretKeyFactory keyFactory =
				SecretKeyFactory.getInstance("DES");

			byte[] encodedKey = new byte[8];
			long lk = key ^ 0x00000bd79b9a9601L;

			encodedKey[0] = (byte)(lk >>> 56);

			for(int i = 1; i < 8; i++) {
				encodedKey[i] = (byte)((lk << (i * 8)) >>> 56);
			}

			Key sk = keyFactory.generateSecret(
					new DESKeySpec(encodedKey));

			byte[] iv = new byte[8];

			cipher.init(Cipher.DECRYPT_MODE,
					sk, new IvParameterSpec(iv));

			byte[] ba = cipher.doFinal("".getBytes("ISO-8859-1"));

			prefix = decodeModifiedUtf8(ba).intern();
		}
		catch(Throwable t) {
			// Any failure propagates unchanged from the initializer, so the class cannot be
			// initialized and no instance can be built.
			throw sneakyThrow(t);
		}
	}

	public QuotedValue
		(int k1, SourceValue source, int k2) {

		// Only source goes into the message; k1 and k2 play no part in it.
		super(prefix + source.getValue() + '\"', source);
	}

	private static String decodeModifiedUtf8(byte[] b) {

		char[] cb = new char[b.length];

		int idx = 0;

		// Bytes below 0xC0 map to one char each; two- and three-byte groups are joined from their
		// low bits, and a three-byte lead without two following bytes is dropped.
		for(int i = 0, l = b.length; i < l; i++) {

			int value = (b[i] & 0xFF);

			if(value < 0xc0) {
				cb[idx++] = (char)value;
			}
			else if(value < 0xe0) {
				cb[idx++] = (char)
					(((char)(value & 0x1F) << 6) |
					(char)(b[++i] & 0x3F));
			}
			else if(i < (l - 2)) {
				cb[idx++] = (char)
					(((char)(value & 0xF) << 12) |
					((char)(b[++i] & 0x3F) << 6) |
					(char)(b[++i] & 0x3F));
			}
		}

		return new String(cb, 0, idx);
	}

	// rethrows any throwable unchanged, checked or not
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
