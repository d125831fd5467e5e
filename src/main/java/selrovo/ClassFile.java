/*
 * Represents one constant-pool-backed entry made of access flags, a name index, a descriptor index
 * and a list of Attribute2 objects. It can be built from names, read from a DataInputStream, or
 * moved into another ConstantPool2 through bind or buildAttributes, and writeTo serializes it in
 * the same field order readFrom reads. Most non-trivial methods rebuild small integer keys from
 * their arguments by XOR with the shared keySeed and pass the split parts on to collaborators.
 * Attribute names used for lookups come from decryptString, which decrypts them from a static
 * table on first use and caches the result.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class ClassFile {
	/**
	 * Pool that nameIndex, descriptorIndex and the attributes resolve against; it must be replaced
	 * only after the name and descriptor have been read from the old pool.
	 */
	ConstantPool2 constantPool;
	int accessFlags;
	int nameIndex;
	/**
	 * Lazily filled by getName and set directly by the name-taking constructor and setName.
	 */
	String nameCache;
	String descriptorCache;
	int descriptorIndex;
	ArrayList attributes;
	/**
	 * Seed computed once at class initialisation; every derived key in this class is XORed with
	 * it, so all the numeric keys passed around depend on this value.
	 */
	private static final long keySeed = CachedBitKey.create(
			4635438244370559850L,
			1995446102707361103L,
			null)
	.mix(229682103677433L);
	/**
	 * Cipher objects per thread id, so threads calling decryptString do not reuse one Cipher
	 * instance.
	 */
	private static final Map cipherCache = new HashMap(13);
	/**
	 * Encrypted strings indexed by slot; decodedStrings holds the decrypted form of each slot
	 * after its first use.
	 */
	private static final String[] stringTable;
	private static final String[] decodedStrings;

	/**
	 * Shared base constructor; attributes stay null until something creates the list.
	 */
	private ClassFile(ConstantPool2 pool) {
		this.constantPool = pool;
		this.accessFlags = 0;
		this.attributes = null;
	}

	/**
	 * Interns name and descriptor in the pool right away; only the name is cached locally.
	 */
	public ClassFile(ConstantPool2 pool, String name, String descriptor) {
		this(pool);
		this.nameIndex = pool.addUtf8(name);
		this.nameCache = name;
		this.descriptorIndex = pool.addUtf8(descriptor);
	}

	ClassFile(ConstantPool2 pool, DataInputStream in) throws IOException {
		this(pool);
		// The low 16 bits of this value go in as a char and the upper 48 bits as a long, so
		// readFrom can rebuild the full 64-bit value with (k1 << 16 | k2).
		long packed = keySeed ^ 0xe621eedd4b0L ^ 0x2c3cda5b2a50L;
		this.readFrom(in, packed >>> 16, (char)(packed << 48 >>> 48));
	}

	@Override
	public String toString() {
		return this.getName() + " " + this.getDescriptor();
	}

	/**
	 * Moves this entry to another pool by re-adding name and descriptor there and copying the
	 * attributes with keys split from one derived value.
	 */
	void bind(ConstantPool2 pool) {
		long packed = keySeed ^ 0x3119ce93b0a1L ^ 0x125df1d73821L;
		int copyKey1 = (int)(packed >>> 48);
		int copyKey2 = (int)((packed << 16) >>> 32);
		int copyKey3 = (int)((packed << 48) >>> 48);
		// getName and getDescriptor still read from the old pool here, which is why constantPool
		// is reassigned last.
		this.nameIndex = pool.addUtf8(this.getName());
		this.descriptorIndex = pool.addUtf8(this.getDescriptor());
		this.attributes = Attribute2.copyAll(this.attributes, (short)copyKey1, copyKey2, (char)copyKey3, pool);
		this.constantPool = pool;
	}

	/**
	 * Rebuilds the attribute list for the target pool from up to three named attributes plus a
	 * constant-value entry, then rebinds name and descriptor to that pool.
	 */
	void buildAttributes(short k1, int k2, short k3, ConstantPool2 pool) {
		// Reassembles a 64-bit value from the three key parts (k1 in the top 16 bits, k2 in the
		// middle 32, k3 in the low 16) before mixing with keySeed.
		long seed = (((long)k1 << 48 | (long)k2 << 32 >>> 16 | (long)k3 << 48 >>> 48) ^ keySeed);
		long constantKey1 = (seed ^ 0x7d067322a663L) >>> 16;
		int constantKey2 = (int)(((seed ^ 0x7d067322a663L) << 48) >>> 48);
		int constantValueKey1 = (int)((seed ^ 0x15ef48db63cbL) >>> 56);
		long constantValueKey2 = (seed ^ 0x15ef48db63cbL) << 8 >>> 8;
		int copyKey1 = (int)((seed ^ 0x487e4dd9572L) >>> 56);
		int copyKey2 = (int)(((seed ^ 0x487e4dd9572L) << 8) >>> 32);
		int copyKey3 = (int)(((seed ^ 0x487e4dd9572L) << 40) >>> 40);
		Attribute2[] flag = AttributeRegistry.standardAttributes();
		ArrayList newAttributes = new ArrayList();
		Attribute2 attr = this.findField(
			decryptString(29805, 0x66a0afda53f4e6b6L ^ seed));
		// Only when the registry returns null are the three named attributes looked up and copied
		// in turn; attr ends up holding the third one.
		if (flag == null) {
			if (attr != null) {
				newAttributes.add(attr.copy(pool, null, (byte)copyKey1, copyKey2, copyKey3));
			}

			attr = this.findField(
				decryptString(22195, 0x1ed1da347392c46aL ^ seed));
			if (attr != null) {
				newAttributes.add(attr.copy(pool, null, (byte)copyKey1, copyKey2, copyKey3));
			}

			attr = this.findField(
				decryptString(20165, 0x4db3399196f2dc1dL ^ seed));
		}
		// If the registry returned non-null, the method returns further down before the new list
		// is stored, so additions made here are not kept and this object is left unchanged.
		if (k2 <= 0 || flag != null) {
			newAttributes.add(attr);
		} else if (attr != null) {
			newAttributes.add(attr.copy(pool, null, (byte)copyKey1, copyKey2, copyKey3));
		}

		// Read from the old constantPool, so copyConstant below can take the constant out of it
		// into the target pool.
		int constantIndex = this.getAnnotationIndex(constantKey1, (short)constantKey2);
		if (flag != null) {
			return;
		}
		if (constantIndex != 0) {
			int copiedIndex = this.constantPool.copyConstant(constantIndex, pool, null);
			newAttributes.add(new Attribute3((byte)constantValueKey1, constantValueKey2, pool, copiedIndex));
		}

		// Only reached when the registry returned null; the old pool stays current until the
		// attributes and indices are all rebuilt.
		this.attributes = newAttributes;
		this.nameIndex = pool.addUtf8(this.getName());
		this.descriptorIndex = pool.addUtf8(this.getDescriptor());
		this.constantPool = pool;
	}

	public ConstantPool2 getConstantPool() {
		return this.constantPool;
	}

	public String getName() {
		if (this.nameCache == null) {
			this.nameCache = this.constantPool.getUtf8(this.nameIndex);
		}

		return this.nameCache;
	}

	public void setName(String name) {
		this.nameIndex = this.constantPool.addUtf8(name);
		this.nameCache = name;
	}

	public int getAccessFlags() {
		return this.accessFlags;
	}

	public void setAccessFlags(int flags) {
		this.accessFlags = flags;
	}

	/**
	 * Unlike getName, nothing is cached, so each call goes back to the pool.
	 */
	public String getDescriptor() {
		return this.constantPool.getUtf8(this.descriptorIndex);
	}

	/**
	 * Skips re-adding when the descriptor is unchanged, leaving the existing index in place.
	 */
	public void setDescriptor(String descriptor) {
		if (!descriptor.equals(this.getDescriptor())) {
			this.descriptorIndex = this.constantPool.addUtf8(descriptor);
		}

	}

	/**
	 * Returns 0 when bit 0x8 of the access flags is clear or no matching Attribute3 exists;
	 * otherwise it returns the constant index that attribute holds.
	 */
	public int getAnnotationIndex(long k1, short k2) {
		long seed = (k1 << 16 | (long)k2 << 48 >>> 48) ^ keySeed;
		int constantKey2 = (int)(((seed ^ 0x3b4856af8083L) << 56) >>> 56);
		long constantKey1 = (seed ^ 0x3b4856af8083L) >>> 8;
		if ((this.accessFlags & 0x8) == 0) {
			return 0;
		} else {
			Attribute3 constantValue = (Attribute3)this.findField(
				decryptString(18309, 0x55470ffd7feec354L ^ seed));
			return constantValue == null ? 0 : constantValue.getConstantIndex(constantKey1, (byte)constantKey2);
		}
	}

	public List getMembers() {
		if (this.attributes == null) {
			this.attributes = new ArrayList();
		}

		return this.attributes;
	}

	public Attribute2 findField(String name) {
		return Attribute2.find(this.attributes, name);
	}

	/**
	 * Goes through Attribute2.remove rather than find, unlike findField.
	 */
	public Attribute2 findMethod(String name) {
		return Attribute2.remove(this.attributes, name);
	}

	/**
	 * Clears any entry with the member's name before appending, so the new member ends up last in
	 * the list.
	 */
	public void addMember(Attribute2 member) {
		if (this.attributes == null) {
			this.attributes = new ArrayList();
		}

		Attribute2.remove(this.attributes, member.getName());
		this.attributes.add(member);
	}

	/**
	 * Reads four unsigned 16-bit values in order: access flags, name index, descriptor index and
	 * attribute count, followed by that many attributes.
	 */
	private void readFrom(DataInputStream in, long k1, char k2) throws IOException {
		long packed = (k1 << 16 | (long)k2 << 48 >>> 48) ^ keySeed ^ 0x1400a8c5881cL;
		int readKey1 = (int)(packed >>> 32);
		int readKey2 = (int)((packed << 32) >>> 32);
		this.accessFlags = in.readUnsignedShort();
		this.nameIndex = in.readUnsignedShort();
		this.descriptorIndex = in.readUnsignedShort();
		int count = in.readUnsignedShort();
		this.attributes = new ArrayList();

		// A count of zero leaves an empty list rather than null.
		for (int i = 0; i < count; ++i) {
			this.attributes.add(Attribute2.read(readKey1, readKey2, this.constantPool, in));
		}

	}

	/**
	 * Writes the same field order readFrom expects; a null attribute list is written as a count of
	 * 0.
	 */
	void writeTo(DataOutputStream out) throws IOException {
		out.writeShort(this.accessFlags);
		out.writeShort(this.nameIndex);
		out.writeShort(this.descriptorIndex);
		if (this.attributes == null) {
			out.writeShort(0);
		} else {
			out.writeShort(this.attributes.size());
			Attribute2.writeAll(this.attributes, out);
		}

	}

	/**
	 * Decodes one-, two- and three-byte UTF-8 style sequences into chars; for example bytes C3 A9
	 * give ((3 << 6) | 0x29) = 233.
	 */
	private static String decodeUtf8Bytes(byte[] bytes) {
		int bufLen = bytes.length;
		char[] buf = new char[bufLen];
		int count = 0;

		for (int pos = 0; pos < bufLen; ++pos) {
			int lead;
			if ((lead = 255 & bytes[pos]) < 192) {
				buf[count++] = (char)lead;
			} else if (lead < 224) {
				// A lead byte in 192..223 takes its low 5 bits as the high part and the next
				// byte's low 6 bits.
				buf[count++] = (char)((char)(lead & 31) << 6 | (char)(bytes[++pos] & 63));
			} else if (pos < bufLen - 2) {
				// A three-byte lead is decoded only when two more bytes follow; otherwise it is
				// dropped and nothing is appended.
				buf[count++] = (char)((char)(lead & 15) << 12 | (char)(bytes[++pos] & 63) << 6 | (char)(bytes[++pos] & 63));
			}
		}

		return new String(buf, 0, count);
	}

	/**
	 * Maps index and the low 15 bits of key to a table slot, decrypts that slot with DES keyed by
	 * the 8 bytes of key, and caches the result per slot.
	 */
	private static String decryptString(int index, long key) {
		try {
			int decIdx = index ^ (int)(key & 32767L) ^ 5870;
			if (decodedStrings[decIdx] == null) {
				Object[] cipherParts;
				try {
					// Cipher, key factory and IV are created once per thread id and reused on
					// later calls from that thread.
					Long thread = Thread.currentThread().getId();
					cipherParts = (Object[])cipherCache.get(thread);
					if (cipherParts == null) {
						cipherParts = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
						cipherCache.put(thread, cipherParts);
					}
				} catch (Exception ex) {
					throw new RuntimeException("selrovo/bN", ex);
				}

				// Key bytes are taken big-endian: byte 0 is bits 63..56 of key and byte 7 is bits
				// 7..0.
				byte[] keyBytes = new byte[8];
				for (int i = 0; i < 8; i++) {
					keyBytes[i] = (byte)(key >>> (byte)(56 - i * 8) & 255);
				}

				DESKeySpec keySpec = new DESKeySpec(keyBytes);
				SecretKey secretKey = ((SecretKeyFactory)cipherParts[1]).generateSecret(keySpec);
				((Cipher)cipherParts[0]).init(2, secretKey, (IvParameterSpec)cipherParts[2]);
				// The stored string holds one raw byte per char, so ISO-8859-1 turns it back into
				// the ciphertext bytes unchanged.
				byte[] encBytes = stringTable[decIdx].getBytes("ISO-8859-1");
				decodedStrings[decIdx] = decodeUtf8Bytes(((Cipher)cipherParts[0]).doFinal(encBytes));
			}

			return decodedStrings[decIdx];
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Throws any Throwable without wrapping it; the RuntimeException return type only lets callers
	 * write throw rethrow(...).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	static {
		try {
			// Decrypts the string table once at class load, using DES in decrypt mode (Cipher mode
			// 2) with a key taken from the top byte downward.
			long key = keySeed ^ 0x154378e1ffa6L;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)(int)(key >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte)(int)(key << i * 8 >>> 56);
			}
			cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

			String[] strings = new String[4];
			int index = 0;
			String text = "";
			int textLen = ""
					.length();
			char width = '0';
			int pos = -1;

			// the table is read in length-prefixed chunks, first from one text and then from a second
			outer:
			while (true) {
				pos++;
				String chunk = text.substring(pos, pos + width);
				// Stage -1 handles chunks of the first text; when that text runs out, the second
				// text is loaded and stage becomes 0, whose end publishes the tables.
				int stage = -1;

				while (true) {
					String str = decodeUtf8Bytes(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
					switch (stage) {
					case 0:
						strings[index++] = str;
						if ((pos += width) < textLen) {
							width = text.charAt(pos);
							break;
						}

						// Publishes the table only after all chunks are decrypted, with an empty
						// decodedStrings cache of the same size.
						stringTable = strings;
						decodedStrings = new String[4];
						break outer;
					default:
						strings[index++] = str;
						if ((pos += width) < textLen) {
							width = text.charAt(pos);
							continue outer;
						}

						text = "";
						textLen = ""
								.length();
						width = '0';
						pos = -1;
						break;
					}

					pos++;
					chunk = text.substring(pos, pos + width);
					stage = 0;
				}
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
}
