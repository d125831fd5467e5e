/*
 * Wraps the cause of a failed reflective call (invocation target, illegal access, class not found)
 * in an unchecked exception whose message is a DES-decrypted prefix followed by the cause's text.
 * Each reflective constructor packs its three numeric arguments into a 64-bit seed and XORs it
 * with constants and the static key; decryptString turns that seed into a table slot and a DES
 * key. The static initializer fills encryptedStrings; decryptString decrypts one entry on first
 * use and caches it in decryptedStrings. Declaring key before the static block guarantees it is
 * set when that block runs.
 */
package selrovo;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DecryptFailureException extends RuntimeException {

	private Throwable cause = null;

	/**
	 * Stays null when the message-only constructor was used.
	 */
	public Throwable getWrappedCause() {
		return cause;
	}

	public DecryptFailureException(String message) {
		super(message);
	}

	public DecryptFailureException(int k1,int k2,short k3,InvocationTargetException cause){
		// The seed puts k1 in bits 32-63, the low 16 bits of k2 in bits 16-31 and the low 16 bits
		// of k3 in bits 0-15; for example k2 = 0x12345 contributes 0x23450000.
		super(decryptString(8966,0x372a6858f9b364c7L^(((long)k1<<32|(long)k2<<48>>>32|(long)k3<<48>>>48)^key))+
				cause.getTargetException().toString());
		boolean flag = FlowFlag.get();
		try{
			this.cause = cause.getTargetException();
			// When active, the constructor returns before FlowFlag is set to the negation of the
			// value read on entry.
			if(FlowState.isActive()){
				return;
			}
		}catch (DecryptFailureException e){
			try{
				throw passThrough(e);
			}catch (DecryptFailureException e2){
				throw passThrough(e2);
			}
		}
		FlowFlag.set(!flag);
	}

	public DecryptFailureException(IllegalAccessException cause,char k1,int k2,short k3){
		// Here k1 fills bits 48-63, all 32 bits of k2 land in bits 16-47 and the low 16 bits of k3
		// in bits 0-15.
		super(decryptString(25368,0x671b98e7032c975aL^(((long)k1<<48|(long)k2<<32>>>16|(long)k3<<48>>>48)^key))+
				cause.toString());
		this.cause = cause;
	}

	public DecryptFailureException(short k1,int k2,ClassNotFoundException cause,char k3){
		super(decryptString(25368,0x671bff7d16212284L^(((long)k1<<48|(long)k2<<32>>>16|(long)k3<<48>>>48)^key))+
				cause.toString());
		this.cause = cause;
	}

	private static final long key  = CachedBitKey.create(-2564872360493397901L,1555348751844947219L,null).mix(56091829488689L);

	private static final String[] encryptedStrings;

	private static final String[] decryptedStrings;

	/**
	 * Maps a thread id to that thread's cipher, key factory and zero IV, so one thread never
	 * reinitializes a Cipher another is using.
	 */
	private static final Map threadCiphers = new HashMap(53>>2);
	static {
		try{
			long k = key^0x747d790e76b0L;

			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (k >>> 56);
			for (int i = 1; i < 8; i++) {
				// Copies k big-endian: k = 0x0102030405060708 yields key bytes 01 through 08.
				keyBytes[i] = (byte) ((k << 8 * i) >>> 56);
			}
			DESKeySpec dKey = new DESKeySpec(keyBytes);
			SecretKey secretKey = skf.generateSecret(dKey);
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
			String packed = "";
			String[] table = new String[2];
			int count = 0;
			int length = packed.length();
			// the first chunk is 16 chars long, every later chunk is preceded by its length
			char chunkLength = '\u0010';
			int pos = -1;
			while(true){
				pos++;
				table[count++] = decodeUtf8(cipher.doFinal(packed.substring(pos,pos+chunkLength).getBytes("ISO-8859-1"))).intern();
				if((pos += chunkLength)>=length) break;
				chunkLength = packed.charAt(pos);
			}
			encryptedStrings = table;
		}catch (Throwable thrown){throw rethrow(thrown);
		}
	}
	static{decryptedStrings = new String[2];}

	private static DecryptFailureException passThrough(DecryptFailureException e){return e;}

	/**
	 * Decodes one-, two- and three-byte UTF-8 sequences; a three-byte lead within the last two
	 * bytes is dropped. Example: C3 A9 gives (3<<6)|0x29 = 0xE9.
	 */
	private static String decodeUtf8(byte[] bytes){int count = 0;
		int length = bytes.length;
		char[] chars = new char[length];
		for(int pos = 0;pos<length;pos++){
			int lead;
			if((lead = 255&bytes[pos])<0xc0) chars[count++] = (char)lead;
			else if(lead<224) chars[count++] = (char)((char)((char)(lead&31)<<6)|(char)(bytes[(pos++)+1]&63));
			else if(pos<length-2) chars[count++] = (char)
					((char)((char)((char)(lead&15)<<12)|(char)(bytes[(pos++)+1]&63)<<6)|(char)(bytes[(pos++)+1]&63));
		}
		return new String(chars,0x0,count);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static String decryptString(int id, long seed){
		try{
			// The seed's low 15 bits, XORed with id and 0x270, select the table index; a null
			// entry means not yet decrypted.
			final int slot = (int)(seed&0x7fff);
			if(decryptedStrings[id^slot^0x270]==null)
			{
				Object[] cipherState;
				{
					try{
						{
							final Long threadId = Thread.currentThread().getId();
							if((cipherState = (Object[]) threadCiphers.get(threadId))==null){
								cipherState = new Object[3];
								cipherState[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
								cipherState[1] = SecretKeyFactory.getInstance("DES");
								cipherState[2] = new IvParameterSpec(new byte[8]);
								threadCiphers.put(threadId,cipherState);}
						}
					}catch (Exception e){ throw new RuntimeException("selrovo/fw",e);}

				}
				byte[] keyBytes = new byte[8];
				keyBytes[0] = (byte) (seed >>> 56);
				for (int i = 1; i < 8; i++) {
					keyBytes[i] = (byte) ((seed << 8 * i) >>> 56);
				}
				DESKeySpec dKey = new DESKeySpec(keyBytes);
				SecretKey secretKey = ((SecretKeyFactory)cipherState[1]).generateSecret(dKey);
				((Cipher)cipherState[0]).init(Cipher.DECRYPT_MODE,secretKey,(IvParameterSpec)cipherState[2]);
				decryptedStrings[id^slot^0x270] = decodeUtf8(((Cipher)cipherState[0]).doFinal(encryptedStrings[id^slot^0x270].
										getBytes("ISO-8859-1")));
				}
			return decryptedStrings[id^slot^0x270];
		}catch (Throwable thrown){throw rethrow(thrown);
	}
	}

}
