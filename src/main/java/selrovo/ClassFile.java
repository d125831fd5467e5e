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
	ConstantPool2 constantPool;
	int accessFlags;
	int nameIndex;
	String nameCache;
	String descriptorCache;
	int descriptorIndex;
	ArrayList members;
	private static final long keySeed = CachedBitKey.create(
			4635438244370559850L,
			1995446102707361103L,
			null)
	.mix(229682103677433L);
	private static final Map cipherCache = new HashMap(13);
	private static final String[] stringTable;
	private static final String[] decodedStrings;

	private ClassFile(ConstantPool2 pool) {
		this.constantPool = pool;
		this.accessFlags = 0;
		this.members = null;
	}

	public ClassFile(ConstantPool2 pool, String name, String descriptor) {
		this(pool);
		this.nameIndex = pool.addUtf8(name);
		this.nameCache = name;
		this.descriptorIndex = pool.addUtf8(descriptor);
	}

	ClassFile(ConstantPool2 pool, DataInputStream stream) throws IOException {
		this(pool);
		long key = keySeed ^ 0xe621eedd4b0L ^ 0x2c3cda5b2a50L;
		this.readFrom(stream, key >>> 16, (char)(key << 48 >>> 48));
	}

	@Override
	public String toString() {
		return this.getName() + " " + this.getDescriptor();
	}

	void bind(ConstantPool2 pool) {
		long key = keySeed ^ 0x3119ce93b0a1L ^ 0x125df1d73821L;
		int kind = (int)(key >>> 48);
		int slotA = (int)((key << 16) >>> 32);
		int slotB = (int)((key << 48) >>> 48);
		this.nameIndex = pool.addUtf8(this.getName());
		this.descriptorIndex = pool.addUtf8(this.getDescriptor());
		this.members = Attribute2.copyAll(this.members, (short)kind, slotA, (char)slotB, pool);
		this.constantPool = pool;
	}

	void parseAttributes(short s, int i, short s1, ConstantPool2 pool) {
		long key = (((long)s << 48 | (long)i << 32 >>> 16 | (long)s1 << 48 >>> 48) ^ keySeed);
		long attributeBits = (key ^ 0x7d067322a663L) >>> 16;
		int attributeCount = (int)(((key ^ 0x7d067322a663L) << 48) >>> 48);
		int annotationIndex = (int)((key ^ 0x15ef48db63cbL) >>> 56);
		long annotationTag = (key ^ 0x15ef48db63cbL) << 8 >>> 8;
		int tag = (int)((key ^ 0x487e4dd9572L) >>> 56);
		int slotA = (int)(((key ^ 0x487e4dd9572L) << 8) >>> 32);
		int slotB = (int)(((key ^ 0x487e4dd9572L) << 40) >>> 40);
		Attribute2[] attributes = AttributeRegistry.standardAttributes();
		ArrayList parsed = new ArrayList();
		Attribute2 attr = this.findField(
			decryptString(29805, 0x66a0afda53f4e6b6L ^ key));
		if (attributes == null) {
			if (attr != null) {
				parsed.add(attr.copy(pool, null, (byte)tag, slotA, slotB));
			}

			attr = this.findField(
				decryptString(22195, 0x1ed1da347392c46aL ^ key));
			if (attr != null) {
				parsed.add(attr.copy(pool, null, (byte)tag, slotA, slotB));
			}

			attr = this.findField(
				decryptString(20165, 0x4db3399196f2dc1dL ^ key));
		}
		if (i <= 0 || attributes != null) {
			parsed.add(attr);
		} else if (attr != null) {
			parsed.add(attr.copy(pool, null, (byte)tag, slotA, slotB));
		}

		int constantIndex = this.getAnnotationIndex(attributeBits, (short)attributeCount);
		if (attributes != null) {
			return;
		}
		if (constantIndex != 0) {
			int copiedIndex = this.constantPool.copyConstant(constantIndex, pool, null);
			parsed.add(new Attribute3((byte)annotationIndex, annotationTag, pool, copiedIndex));
		}

		this.members = parsed;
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

	public void setAccessFlags(int e) {
		this.accessFlags = e;
	}

	public String getDescriptor() {
		return this.constantPool.getUtf8(this.descriptorIndex);
	}

	public void setDescriptor(String s) {
		if (!s.equals(this.getDescriptor())) {
			this.descriptorIndex = this.constantPool.addUtf8(s);
		}

	}

	public int getAnnotationIndex(long keyBits, short s) {
		long key = (keyBits << 16 | (long)s << 48 >>> 48) ^ keySeed;
		int index = (int)(((key ^ 0x3b4856af8083L) << 56) >>> 56);
		long innerKey = (key ^ 0x3b4856af8083L) >>> 8;
		if ((this.accessFlags & 0x8) == 0) {
			return 0;
		} else {
			Attribute3 attr = (Attribute3)this.findField(
				decryptString(18309, 0x55470ffd7feec354L ^ key));
			return attr == null ? 0 : attr.getConstantIndex(innerKey, (byte)index);
		}
	}

	public List getMembers() {
		if (this.members == null) {
			this.members = new ArrayList();
		}

		return this.members;
	}

	public Attribute2 findField(String s) {
		return Attribute2.find(this.members, s);
	}

	public Attribute2 findMethod(String s) {
		return Attribute2.remove(this.members, s);
	}

	public void addMember(Attribute2 member) {
		if (this.members == null) {
			this.members = new ArrayList();
		}

		Attribute2.remove(this.members, member.getName());
		this.members.add(member);
	}

	private void readFrom(DataInputStream stream, long keyBits, char flag) throws IOException {
		long key = (keyBits << 16 | (long)flag << 48 >>> 48) ^ keySeed ^ 0x1400a8c5881cL;
		int i1 = (int)(key >>> 32);
		int i2 = (int)((key << 32) >>> 32);
		this.accessFlags = stream.readUnsignedShort();
		this.nameIndex = stream.readUnsignedShort();
		this.descriptorIndex = stream.readUnsignedShort();
		int size = stream.readUnsignedShort();
		this.members = new ArrayList();

		for (int i = 0; i < size; ++i) {
			this.members.add(Attribute2.read(i1, i2, this.constantPool, stream));
		}

	}

	void writeTo(DataOutputStream stream) throws IOException {
		stream.writeShort(this.accessFlags);
		stream.writeShort(this.nameIndex);
		stream.writeShort(this.descriptorIndex);
		if (this.members == null) {
			stream.writeShort(0);
		} else {
			stream.writeShort(this.members.size());
			Attribute2.writeAll(this.members, stream);
		}

	}

	private static String decodeUtf8Bytes(byte[] bytes) {
		int bufLen = bytes.length;
		char[] buf = new char[bufLen];
		int s = 0;

		for (int p = 0; p < bufLen; ++p) {
			int b;
			if ((b = 255 & bytes[p]) < 192) {
				buf[s++] = (char)b;
			} else if (b < 224) {
				buf[s++] = (char)((char)(b & 31) << 6 | (char)(bytes[++p] & 63));
			} else if (p < bufLen - 2) {
				buf[s++] = (char)((char)(b & 15) << 12 | (char)(bytes[++p] & 63) << 6 | (char)(bytes[++p] & 63));
			}
		}

		return new String(buf, 0, s);
	}

	private static String decryptString(int index, long key) {
		try {
			int decIdx = index ^ (int)(key & 32767L) ^ 5870;
			if (decodedStrings[decIdx] == null) {
				Object[] obj;
				try {
					Long thread = Thread.currentThread().getId();
					obj = (Object[])cipherCache.get(thread);
					if (obj == null) {
						obj = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
						cipherCache.put(thread, obj);
					}
				} catch (Exception ex) {
					throw new RuntimeException("selrovo/bN", ex);
				}

				byte[] keyBytes = new byte[8];
				for (int i = 0; i < 8; i++) {
					keyBytes[i] = (byte)(key >>> (byte)(56 - i * 8) & 255);
				}

				DESKeySpec keySpec = new DESKeySpec(keyBytes);
				SecretKey secretKey = ((SecretKeyFactory)obj[1]).generateSecret(keySpec);
				((Cipher)obj[0]).init(2, secretKey, (IvParameterSpec)obj[2]);
				byte[] encBytes = stringTable[decIdx].getBytes("ISO-8859-1");
				decodedStrings[decIdx] = decodeUtf8Bytes(((Cipher)obj[0]).doFinal(encBytes));
			}

			return decodedStrings[decIdx];
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	static {
		try {
			long key = keySeed ^ 0x154378e1ffa6L;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)(int)(key >>> 56);
			for (int c = 1; c < 8; c++) {
				keyBytes[c] = (byte)(int)(key << c * 8 >>> 56);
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
