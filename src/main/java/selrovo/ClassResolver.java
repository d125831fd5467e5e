package selrovo;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ClassResolver {
	
	/**
	 * When set, classes are loaded through the current thread's context class loader.
	 */
	public static boolean useContextLoader;

	private static final long key = CachedBitKey.create(5878415940476372196L, -4439048633712470318L, null).extract(62837459972108L);
		
	private static final String[] encryptedStrings;
	private static final String[] decodedStrings;

	private static final int KEY_INDEX = 0x7a7f;
	private static final int SEED_MASK = 32767;

	private static final Map cipherCache = new HashMap(13);
	
	static {
		try {
			long tableKey = key ^ 0x2ebae3f9767bL;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (tableKey >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (tableKey << 8 * i >>> 56);
			}
			DESKeySpec spec = new DESKeySpec(keyBytes);

			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(spec), new IvParameterSpec(new byte[8]));

			// The packed data holds encrypted chunks, each preceded by its length.
			String[] strings = new String[5];
			int count = 0;
			String data = "";
			int end = "".length();
			char chunkLength = 'P';
			int index = -1;
			outer:
			while (true) {
				index++;
				String chunk = data.substring(index, index + chunkLength);
				int stage = -1;
				while (true) {
					String decoded = decodeModifiedUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
					switch (stage) {
						case 0:
							strings[count++] = decoded;
							if ((index += chunkLength) < end) {
								chunkLength = data.charAt(index);
								break;
							}
							break outer;
						default:
							strings[count++] = decoded;
							if ((index += chunkLength) < end) {
								chunkLength = data.charAt(index);
								continue outer;
							}
							// continue with the second block of packed data
							data = "";
							end = "".length();
							chunkLength = '8';
							index = -1;
							break;
					}
					index++;
					chunk = data.substring(index, index + chunkLength);
					stage = 0;
				}
			}
			encryptedStrings = strings;
			decodedStrings = new String[5];
			useContextLoader = false;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Loads a class by its encoded name, through the context class loader
	 * when {@link #useContextLoader} is set.
	 *
	 * @throws ClassNotFoundException
	 */
	private static Class forName(String className) throws java.lang.ClassNotFoundException {
		if(useContextLoader)
	    {
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
	    	return Class.forName(ClassNameDecoder.decode(className), true, classLoader);
	    }
	    else
	    {
	    	return Class.forName(ClassNameDecoder.decode(className));
	    }
	}
	
 
	public static Class loadClass(String className, byte keyHigh, long keyLow) {

		long k = ((long) (keyHigh) << 56 | keyLow<<8>>>8) ^ key;

		Class loaded = null;
		try {
			loaded = forName(className);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(decryptString(17917, 0x55839bd9afb23a96L ^ k) + className + decryptString(1850, 0x7c5fc4d1b784f852L ^ k) + (Boolean.toString(useContextLoader)) + ")", e);
		}
		return loaded;
	}

	/**
	 * Extract parameter types from method signature.
	 *
	 * @param descriptor the method descriptor.
	 * @return an array containing the classes that describe
	 * the types of parameters accepted by the method.
	 */
	public static Class[] parseParameterTypes(short k1, long k2, String descriptor) {
		long k = ((long) (k1) << 48 | k2<<16>>>16) ^ key;

		long derived = k ^ 0x17652af1089bL;

		int nextKeyHigh = (int) (derived >>> 56);

		long nextKeyLow = derived << 8 >>> 8;

		if (descriptor.charAt(0) != '(') {
			throw new RuntimeException(decryptString(16416, 0x1b2178ceb0d9e6deL ^ k));
		}
		return parseTypeList(descriptor, (byte)(nextKeyHigh), descriptor.length(), 1, 0, nextKeyLow);
	}

	/**
	 * Extracts a single type from a descriptor.
	 *
	 * @param descriptor the type descriptor.
	 * @return the class that describes the type.
	 */
	public static Class parseType(String descriptor, short k1, char k2, int k3) {
		long k = ((long) (k1) << 48 | (long)k2<<48>>>16 | (long)k3<<32>>>32) ^ key;

		long derived = k ^ 0x403fa2c8ef4cL;

		int nextKeyHigh = (int) (derived >>> 56);

		Class[] types = parseTypeList(descriptor, (byte)(nextKeyHigh), descriptor.length(), 0, 0, derived << 8 >>> 8);
		if (types == null || types.length != 1) {
			throw new RuntimeException(decryptString(30918, 0x32b014f2b98cb9eaL ^ k));
		}
		return types[0];
	}

	/**
	 * Extracts types from a type list (corresponding to the body
	 * of a method descriptor) starting at a specified position in a string.
	 *
	 * @param descriptor the string from which the types must be extracted.
	 * @param position the index of the first character to be read.
	 * @param count the number of types already read.
	 * @return an array containing count empty slots followed by the
	 * classes that describe the types in the string.
	 * Stops at the first non-type character encountered in the string (typically ')').
	 */
	private static Class[] parseTypeList(String descriptor, byte keyHigh, int length, int position, int count, long keyLow) {
		long k = ((long) (keyHigh) << 56 | keyLow<<8>>>8) ^ key;

		long classKey = k ^ 0x4a2c74f8135aL;

		int classKeyHigh = (int) (classKey >>> 32);

		int classKeyMid = (int) (classKey << 32 >>> 56);

		int classKeyLow = (int) (classKey << 40 >>> 40);

		long nextKey = k ^ 0x14f08e3cd2bdL;

		int nextKeyHigh = (int) (nextKey >>> 56);

		long nextKeyLow = nextKey << 8 >>> 8;

		String label = NestingCounter.getLabel();
		if (label != null) {
			if (position >= length) {
				return new Class[count];
			} else {
				int typeChar = descriptor.charAt(position);
				Class type;
				// key-derived checks choose the string the remaining types are read from
				boolean useLabel;
				switch (typeChar) {
				case 'B':
					type = byte.class;
					useLabel = keyLow <= 0L;
					break;
				case 'C':
					type = char.class;
					useLabel = keyLow < 0L;
					break;
				case 'D':
					type = double.class;
					useLabel = keyHigh < 0;
					break;
				case 'L':
				case '[':
					return parseClassType(classKeyHigh, descriptor, (byte)(classKeyMid), length, position, count, classKeyLow);
				case 'I':
					type = int.class;
					useLabel = keyHigh < 0;
					break;
				case 'F':
					type = float.class;
					useLabel = keyLow < 0L;
					break;
				case 'S':
					type = short.class;
					useLabel = keyLow <= 0L;
					break;
				case 'Z':
					type = boolean.class;
					useLabel = keyHigh < 0;
					break;
				case 'J':
					type = long.class;
					useLabel = keyHigh < 0;
					break;
				case 'V':
					type = void.class;
					useLabel = keyLow < 0L;
					break;
				default:
					return new Class[count];
				}
				Class[] types = parseTypeList(useLabel ? label : descriptor, (byte)(nextKeyHigh), length, position + 1, count + 1, nextKeyLow);
				types[count] = type;
				return types;
			}
		} else {
			return new Class[position];
		}
	}

	/**
	 * Extracts a single class type from a type signature, starting with an
	 * 'L' or '[' at a specified position and ending with ';'.
	 *
	 * @return the classes that describe the types in the string.
	 */
	private static Class[] parseClassType(int k1, String descriptor, byte k2, int length, int position, int count, int k3) {

		long k = ((long) (k1) << 32 | (long) k2<<56>>>32 | (long)k3<<40>>>40) ^ key;

		long derived = k ^ 0x4a2c74f8135aL;

		int nextKeyHigh = (int) (derived >>> 56);

		long nextKeyLow = derived << 8 >>> 8;

		int end;
		for (end = position; descriptor.charAt(end) == '['; end += 1) {
		}
		if (descriptor.charAt(end) == 'L') {
			end = descriptor.indexOf(';', end);
			if (end < 0) {
				throw new IndexOutOfBoundsException(decryptString(13722, 0x3ae78287028788a6L ^ k));
			}
		}

		String className = null;
		if (descriptor.charAt(position) == 'L') {
			className = descriptor.substring(position + 1, end);
		} else {
			className = descriptor.substring(position, end + 1);
		}

		Class[] types = null;
		types = parseTypeList(descriptor, (byte)(nextKeyHigh), length, end + 1, count + 1, nextKeyLow);
		try {
			types[count] = forName(className.replace('/', '.'));
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e.getMessage());
		}
		return types;
	}

	private static String decodeModifiedUtf8(byte[] data) {
		int count = 0;
		int length = data.length;
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			int value = 0xff & data[i];
			if (value < 192) {
				chars[count++] = (char) value;
			} else if (value < 224) {
				char high = (char) ((char) (value & 0x1f) << 6);
				i++;
				chars[count++] = (char) (high | (char) (data[i] & 0x3f));
			} else if (i < length - 2) {
				char high = (char) ((char) (value & 0xf) << 12);
				i++;
				char middle = (char) (high | ((char) (data[i] & 0x3f) << 6));
				i++;
				chars[count++] = (char) (middle | (char) (data[i] & 0x3f));
			}
		}
		return new String(chars, 0, count);
	}

	/**
	 * Decrypt a string using DES encryption and string pool / string table.
	 */
	private static String decryptString(int index, long key) {
		try {
			index ^= (int) (key & SEED_MASK) ^ KEY_INDEX;
			if (decodedStrings[index] == null) {
				Object[] cached = null;
				try {
					Long threadKey = Thread.currentThread().getId();
					cached = (Object[]) cipherCache.get(threadKey);
					if (cached == null) {
						cached = new Object[3];
						cached[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
						cached[1] = SecretKeyFactory.getInstance("DES");
						cached[2] = new IvParameterSpec(new byte[8]);
						cipherCache.put(threadKey, cached);
					}
				} catch (Exception e) {
					throw new RuntimeException("selrovo/eF", e);
				}

				byte[] keyBytes = new byte[8];
				keyBytes[0] = (byte) (key >>> 56);

				for (int i = 1; i < 8; i++) {
					keyBytes[i] = (byte) (key << 8 * i >>> 56);
				}
				DESKeySpec spec = new DESKeySpec(keyBytes);
				SecretKey secretKey = ((SecretKeyFactory) cached[1]).generateSecret(spec);
				((Cipher) cached[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cached[2]);
				byte[] bytes = encryptedStrings[index].getBytes("ISO-8859-1");
				decodedStrings[index] = decodeModifiedUtf8(((Cipher) cached[0]).doFinal(bytes));
			}

			return decodedStrings[index];
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Rethrows any throwable unchanged without declaring it.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
