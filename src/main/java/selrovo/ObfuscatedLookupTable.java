/*
 * Reads and edits a class-file attribute whose info bytes hold an unsigned 16-bit entry count
 * followed by 4-byte entries of start pc and line number, the JVM LineNumberTable layout. Lookups
 * map a pc to its line, a line to its start pc, and a line to the nearest listed line;
 * shiftStartPcs edits start pcs in place. The static block must finish building the string table
 * before decryptString can produce the attribute name.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ObfuscatedLookupTable extends Attribute2
{
	public static final String ATTRIBUTE_NAME;
	private static final long seed = CachedBitKey.create(6116713742398918736L, -8236085371418145379L, null).mix(196023132678905L);
	private static final String[] encodedStrings;
	private static final String[] decodedStrings;
	private static final Map threadCipherCache = new HashMap(13);

	static {
		try {
			final long key = seed ^ 0x1b476584742fL;
			final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			final byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)(key >>> 56);
			for (int i = 1; i < 8; ++i) {
				// Splits the long into eight big-endian key bytes, so 0x0102030405060708 gives 01,
				// 02 and so on up to 08.
				keyBytes[i] = (byte)(key << i * 8 >>> 56);
			}
			cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			final String[] strings = new String[2];
			int count = 0;
			final String packed = "";
			final int length = "".length();
			char chunkLength = '\u0018';
			// Starts at -1 because each pass first steps over one char. The first chunk's length,
			// 24, is set above; every later chunk is preceded by a char holding its length.
			int position = -1;
			// The blob holds length-prefixed encrypted chunks.
			while (true) {
				++position;
				strings[count++] = decodeModifiedUtf8(cipher.doFinal(packed.substring(position, position + chunkLength).getBytes("ISO-8859-1"))).intern();
				if ((position += chunkLength) >= length) {
					break;
				}
				chunkLength = packed.charAt(position);
			}
			encodedStrings = strings;
			decodedStrings = new String[2];
			ATTRIBUTE_NAME = decryptString(19425, 0x1b1e6d90456965ceL ^ key);
		}
		catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	ObfuscatedLookupTable(final ConstantPool2 pool, final int nameIndex, final DataInputStream in) throws IOException {
		super(pool, nameIndex, in);
	}

	private ObfuscatedLookupTable(final long k1, final ConstantPool2 pool, final byte[] info) {
		super(pool, decryptString(26027, 0x712abd84f22aad33L ^ (seed ^ k1)), info);
	}

	public int getEntryCount() {
		return ByteUtil.readUnsignedShort(this.info, 0);
	}

	/**
	 * Entry i fills bytes 2+4i to 5+4i, start pc first and then line number, each read as unsigned
	 * 16-bit.
	 */
	public int getStartPc(final int index) {
		return ByteUtil.readUnsignedShort(this.info, index * 4 + 2);
	}

	public int getLineNumber(final int index) {
		return ByteUtil.readUnsignedShort(this.info, index * 4 + 4);
	}

	public int getLineNumberAt(final int pc) {
		final int count = this.getEntryCount();
		int index = 0;
		while (index < count) {
			if (pc < this.getStartPc(index)) {
				if (index == 0) {
					return this.getLineNumber(0);
				}
				break;
			}
			++index;
		}
		return this.getLineNumber(index - 1);
	}

	/**
	 * The first match in table order wins; -1 means no entry has that line.
	 */
	public int getStartPcForLine(final int line) {
		final int count = this.getEntryCount();
		for (int index = 0; index < count; ++index) {
			if (line == this.getLineNumber(index)) {
				return this.getStartPc(index);
			}
		}
		return -1;
	}

	public IndexRange findNearestLine(final int line) {
		final Attribute2[] flag = AttributeRegistry.getAttributes();
		final int count = this.getEntryCount();
		int startPc = 0;
		int bestDistance = 0;
		int index;
		// A non-null result from AttributeRegistry.getAttributes() skips the scan, giving start pc
		// 0 and a rangeEnd equal to line.
		if (flag != null) {
			index = count;
		}
		else {
			// Entry 0 seeds the best candidate; with no entries the result is start pc 0 and a
			// rangeEnd equal to line.
			if (count > 0) {
				bestDistance = this.getLineNumber(0) - line;
				startPc = this.getStartPc(0);
			}
			index = 1;
		}
		// Prefers the closest line at or after the target, else the closest one before it.
		for (; index < count; ++index) {
			final int distance = this.getLineNumber(index) - line;
			final boolean closer;
			if (distance < 0) {
				closer = distance > bestDistance;
			}
			else {
				closer = distance < bestDistance || bestDistance < 0;
			}
			if (closer) {
				bestDistance = distance;
				startPc = this.getStartPc(index);
			}
		}
		final IndexRange range = new IndexRange();
		range.rangeStart = startPc;
		range.rangeEnd = line + bestDistance;
		return range;
	}

	@Override
	public Attribute2 copy(final ConstantPool2 newPool, final Map classMap, final byte keyHigh, final int keyMid, final int keyLow) {
		// keyHigh fills the top byte, keyMid's 32 bits land in bits 24 to 55, and keyLow supplies
		// the low 24 bits.
		final long key = ((long)keyHigh << 56 | (long)keyMid << 32 >>> 8 | (long)keyLow << 40 >>> 40) ^ 0x35cbdd5e03deL;
		final byte[] source = this.info;
		final int length = source.length;
		final byte[] dest = new byte[length];
		for (int i = 0; i < length; ++i) {
			dest[i] = source[i];
		}
		return new ObfuscatedLookupTable(key, newPool, dest);
	}

	/**
	 * Adds delta to each start pc above pc, and to one equal to pc only when inclusive. With pc 10
	 * and delta 3, 12 becomes 15, while 10 becomes 13 only if inclusive.
	 */
	void shiftStartPcs(final int pc, final int delta, final boolean inclusive) {
		final int count = this.getEntryCount();
		for (int index = 0; index < count; ++index) {
			final int offset = index * 4 + 2;
			final int startPc = ByteUtil.readUnsignedShort(this.info, offset);
			if (startPc <= pc && (!inclusive || startPc != pc)) {
				continue;
			}
			ByteUtil.writeShort(startPc + delta, this.info, offset);
		}
	}

	/**
	 * Bytes below 0xC0 become one char, leads below 0xE0 take one more byte, and higher leads take
	 * two more; for example, C3 A9 gives 0xE9.
	 */
	private static String decodeModifiedUtf8(final byte[] bytes) {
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

	private static String decryptString(int index, final long key) {
		try {
			// The slot is decrypted on first use and then served from decodedStrings; cipher
			// objects are cached per thread id.
			index ^= ((int)(key & 0x7FFFL) ^ 0x69B);
			if (ObfuscatedLookupTable.decodedStrings[index] == null) {
				Object[] cipherParts;
				try {
					final Long threadId = Thread.currentThread().getId();
					cipherParts = (Object[])ObfuscatedLookupTable.threadCipherCache.get(threadId);
					if (cipherParts == null) {
						cipherParts = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) };
						ObfuscatedLookupTable.threadCipherCache.put(threadId, cipherParts);
					}
				}
				catch (Exception ex) {
					throw new RuntimeException("selrovo/dX", ex);
				}
				final byte[] keyBytes = new byte[8];
				keyBytes[0] = (byte)(key >>> 56);
				for (int i = 1; i < 8; ++i) {
					keyBytes[i] = (byte)(key << i * 8 >>> 56);
				}
				final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
				((Cipher)cipherParts[0]).init(2, ((SecretKeyFactory)cipherParts[1]).generateSecret(desKeySpec), (IvParameterSpec)cipherParts[2]);
				ObfuscatedLookupTable.decodedStrings[index] = decodeModifiedUtf8(((Cipher)cipherParts[0]).doFinal(ObfuscatedLookupTable.encodedStrings[index].getBytes("ISO-8859-1")));
			}
			return ObfuscatedLookupTable.decodedStrings[index];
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
