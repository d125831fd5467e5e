/*
 * Sets access flags on a named class node and mirrors them into an attribute's inner-class
 * entries. setAccessFlags drops the static bit and hands the rest to SecureNamedNode. It then
 * calls markRecursive, which rewrites the entry for this class and, at most once, the same entry
 * in the outer class that entry names. Every key crosses calls split into short, int and short
 * pieces and is rebuilt from them. Attribute names and messages come from the table the static
 * block decrypts.
 */
package selrovo;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class ObfuscatedStringCipher extends SecureNamedNode
{
	private static final long cipherKey = CachedBitKey.create(6296904377307203162L, -7381274966685176507L, null).mix(224891347051903L);
	private static final String[] encodedStrings;
	private static final String[] decodedStrings;
	private static final Map threadCipherCache2 = new HashMap(13);

	static {
		try {
			final long key = cipherKey ^ 0x140f1424f495L;
			final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			final byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)(key >>> 56);
			for (int i = 1; i < 8; ++i) {
				keyBytes[i] = (byte)(key << i * 8 >>> 56);
			}
			cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			final String[] strings = new String[2];
			int count = 0;
			final String packed = "";
			final int length = "".length();
			// The first chunk's length is the char value of a space, 32; each later length is the
			// char just before its chunk.
			char chunkLength = ' ';
			int position = -1;
			// The blob holds length-prefixed encrypted chunks.
			while (true) {
				++position;
				strings[count++] = decodeModifiedUtf85(cipher.doFinal(packed.substring(position, position + chunkLength).getBytes("ISO-8859-1"))).intern();
				if ((position += chunkLength) >= length) {
					break;
				}
				chunkLength = packed.charAt(position);
			}
			encodedStrings = strings;
			decodedStrings = new String[2];
		}
		catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	ObfuscatedStringCipher(final String name, final ClassHolder pool, final boolean isInterface, final TypeInfo owner) {
		// Hands the superclass one derived long in three slices: the top 16 bits as a short, bits
		// 16 to 47 as an int, and the low 16 bits as a short.
		super(name, (short)((cipherKey ^ 0x249f326bbb63L ^ 0x720fdce48b73L) >>> 48), pool, isInterface, (int)((cipherKey ^ 0x249f326bbb63L ^ 0x720fdce48b73L) << 16 >>> 32), (short)((cipherKey ^ 0x249f326bbb63L ^ 0x720fdce48b73L) << 48 >>> 48), owner);
	}

	@Override
	public void setAccessFlags(final int flags, final short keyHigh, final int keyMid, final int keyLow) {
		// keyHigh fills bits 48 to 63, keyMid's 32 bits land in bits 16 to 47, and keyLow supplies
		// the low 16 bits.
		final long key = (long)keyHigh << 48 | (long)keyMid << 32 >>> 16 | (long)keyLow << 48 >>> 48;
		final long superKey = key ^ 0L;
		final long markKey = key ^ 0xd58e87550ceL;
		// The static bit is dropped here; inner class entries keep their own.
		final int cleared = flags & ~8;
		// For example, flags 0x19 (public, static, final) become 0x11 before the node or any entry
		// is updated.
		super.setAccessFlags(cleared, (short)(int)(superKey >>> 48), (int)(superKey << 16 >>> 32), (int)(superKey << 48 >>> 48));
		markRecursive((short)(int)(markKey >>> 48), cleared, getClassName(), (short)(int)(markKey << 16 >>> 48), this, (int)(markKey << 32 >>> 32), true);
	}

	private static void markRecursive(final short keyHigh, final int flags, final String className, final short keyMid, final TypeInfo owner, final int keyLow, final boolean recurse) {
		try {
			// keyHigh fills bits 48 to 63, keyMid bits 32 to 47 and keyLow the low 32 bits, all
			// XORed with cipherKey.
			final long key = ((long)keyHigh << 48 | (long)keyMid << 48 >>> 16 | (long)keyLow << 32 >>> 32) ^ cipherKey;
			final long lookupKey = key ^ 0x631a414ec99eL;
			final long countKey = key ^ 0x6bd404321510L;
			final long readKey = key ^ 0x3e9fb296765dL;
			final long writeKey = key ^ 0x1af38c124df2L;
			final long recurseKey = key ^ 0x75d373d8472fL;
			final String[] strings = BaseType.getStrings();
			// Looks up the owner's type with lookupKey and takes the attribute whose name comes
			// from the decrypted table.
			final StringPoolEntry entries = (StringPoolEntry)owner.lookup((short)(int)(lookupKey >>> 48), (int)(lookupKey << 16 >>> 32), (short)(int)(lookupKey << 48 >>> 48)).getAttribute(decryptString4(13820, 0x60b922ce6a16d89bL ^ key));
			if (strings == null && entries == null) {
				return;
			}
			final int count = entries.getEntryCount((int)(countKey >>> 32), (int)(countKey << 32 >>> 48), (int)(countKey << 48 >>> 48));
			int index = 0;
			// With zero entries the loop starts finished, and a non-negative keyHigh then returns
			// at once.
			boolean finished = index >= count;
			// Only the first entry naming this class is updated.
			while (true) {
				if (finished) {
					if (keyHigh >= 0) {
						return;
					}
					finished = false;
				}
				int keptFlags = className.equals(entries.getInnerClassName(index)) ? 1 : 0;
				// keptFlags is first 1 or 0 for a name match. When BaseType.getStrings() is null,
				// unmatched entries are skipped and a match keeps only its old static bit, so new
				// flags 0x11 over old 0x19 store 0x19.
				if (strings == null) {
					if (keptFlags == 0) {
						++index;
						finished = index >= count;
						continue;
					}
					keptFlags = entries.getAccessFlags(index, readKey >>> 16, (short)(int)(readKey << 48 >>> 48)) & 8;
				}
				entries.setAccessFlags(index, (char)(int)(writeKey >>> 48), flags | keptFlags, (int)(writeKey << 16 >>> 32), (short)(int)(writeKey << 48 >>> 48));
				final String outerName = entries.getOuterClassName(index);
				// The nested call passes recurse false, so at most one outer class is updated. A
				// LoaderException while resolving that class becomes a RuntimeException whose
				// message ends with the outer name.
				if (outerName != null && recurse) {
					try {
						markRecursive((short)(int)(recurseKey >>> 48), flags, className, (short)(int)(recurseKey << 16 >>> 48), owner.getContext().get(outerName), (int)(recurseKey << 32 >>> 32), false);
					}
					catch (LoaderException ex) {
						throw new RuntimeException(decryptString4(10397, 0x2d702429e8b345fbL ^ key) + outerName);
					}
				}
				finished = true;
			}
		}
		catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Bytes below 0xC0 become one char, leads below 0xE0 take one more byte, and higher leads take
	 * two more; a three-byte lead with fewer than two bytes left is dropped.
	 */
	private static String decodeModifiedUtf85(final byte[] bytes) {
		final char[] chars = new char[bytes.length];
		int pos = 0;
		int count = 0;
		while (pos < chars.length) {
			final int lead = 0xFF & bytes[pos];
			if (lead < 192) {
				chars[count++] = (char)lead;
			}
			else if (lead < 224) {
				chars[count++] = (char)((char)((lead & 0x1F) << 6) | (char)(bytes[++pos] & 0x3F));
			}
			else if (pos < chars.length - 2) {
				chars[count++] = (char)((char)((lead & 0xF) << 12) | (char)((bytes[++pos] & 0x3F) << 6) | (char)(bytes[++pos] & 0x3F));
			}
			++pos;
		}
		return new String(chars, 0, count);
	}

	private static String decryptString4(int index, final long key) {
		try {
			// XORs the caller's number with key bits to pick a slot, decrypts that slot once on
			// first use, and serves later calls from decodedStrings.
			index ^= ((int)(key & 0x7FFFL) ^ 0x702D);
			if (ObfuscatedStringCipher.decodedStrings[index] == null) {
				Object[] cipherParts;
				try {
					// Each thread id gets its own Cipher, key factory and IV, created once and
					// then reused.
					final Long threadId = Thread.currentThread().getId();
					cipherParts = (Object[])ObfuscatedStringCipher.threadCipherCache2.get(threadId);
					if (cipherParts == null) {
						cipherParts = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) };
						ObfuscatedStringCipher.threadCipherCache2.put(threadId, cipherParts);
					}
				}
				catch (Exception ex) {
					throw new RuntimeException("selrovo/dW", ex);
				}
				final byte[] keyBytes = new byte[8];
				keyBytes[0] = (byte)(key >>> 56);
				for (int i = 1; i < 8; ++i) {
					keyBytes[i] = (byte)(key << i * 8 >>> 56);
				}
				final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
				((Cipher)cipherParts[0]).init(2, ((SecretKeyFactory)cipherParts[1]).generateSecret(desKeySpec), (IvParameterSpec)cipherParts[2]);
				ObfuscatedStringCipher.decodedStrings[index] = decodeModifiedUtf85(((Cipher)cipherParts[0]).doFinal(ObfuscatedStringCipher.encodedStrings[index].getBytes("ISO-8859-1")));
			}
			return ObfuscatedStringCipher.decodedStrings[index];
		}
		catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * The unchecked cast lets any Throwable leave undeclared and unwrapped; the return type lets
	 * callers write throw rethrow(...).
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T)thrown;
	}
}
