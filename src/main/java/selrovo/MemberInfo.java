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

public class MemberInfo {
	ConstantPool2 pool;
	int accessFlags;
	int nameIndex;
	String name;
	int descriptorIndex;
	ArrayList attributes;
	public static boolean debugMode;
	public static final String FIELD_LABEL;
	public static final String TYPE_PREFIX;
	private static final long KEY_SEED = CachedBitKey.create(-4488436580700218792L, 122375980846073085L, null).derive(36894877559535L);
	private static final String[] encryptedStrings;
	private static final String[] decryptedStrings;
	private static final Map threadCiphers = new HashMap<>(13);

	static {
		try {
			long key56 = KEY_SEED ^ 0x38db5aa8867fL;
			Cipher enc = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (key56 >>> 56);
			for (int j = 1; j < 8; j++) {
				keyBytes[j] = (byte) (key56 << j * 8 >>> 56);
			}
			enc.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			String[] rawStrings = new String[17];
			int index = 0;
			String encrypted = "";
			int nextOffset = encrypted.length();
			int chunkLen = 32;
			int offset = -1;
			boolean lastBlock = false;
			// Two packed blocks of ciphertext chunks, each chunk prefixed by its length
			while (true) {
				String plain = encrypted.substring(++offset, offset + chunkLen);
				rawStrings[index++] = MemberInfo.decodeModifiedUtf8(enc.doFinal(plain.getBytes("ISO-8859-1"))).intern();
				if ((offset += chunkLen) < nextOffset) {
					chunkLen = encrypted.charAt(offset);
					continue;
				}
				if (lastBlock) {
					break;
				}
				encrypted = "";
				nextOffset = encrypted.length();
				chunkLen = 16;
				offset = -1;
				lastBlock = true;
			}
			encryptedStrings = rawStrings;
			decryptedStrings = new String[17];
			TYPE_PREFIX = MemberInfo.decryptString(71, 0x249f548efb432cddL ^ key56);
			FIELD_LABEL = MemberInfo.decryptString(26709, 0x24be65b7855f44d9L ^ key56);
			debugMode = false;
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	private MemberInfo(ConstantPool2 cp) {
		this.pool = cp;
		this.attributes = null;
	}

	public MemberInfo(ConstantPool2 cp, String name, String type) {
		this(cp);
		this.accessFlags = 0;
		this.nameIndex = cp.addUtf8(name);
		this.name = name;
		this.descriptorIndex = cp.addUtf8(type);
	}

	MemberInfo(ConstantPool2 cp, DataInputStream s) throws IOException {
		this(cp);
		long key48 = KEY_SEED ^ 0x17b4aa2021deL ^ 0x76deb11b3ccaL;
		short chunkRef = (short) (key48 >>> 48);
		long lowValue = key48 << 16 >>> 16;
		this.readMember(s, chunkRef, lowValue);
	}

	public MemberInfo(ConstantPool2 cp, String type, MemberInfo src, Map map) throws AttributeRegistry {
		this(cp);
		long key48 = KEY_SEED ^ 0x6d26ebe59L ^ 0xe8528df38a2L;
		char chunkType = (char) (key48 >>> 48);
		int chunkRef = (int) (key48 << 16 >>> 32);
		short lowValue = (short) (key48 << 48 >>> 48);
		this.copyFrom(chunkType, src, chunkRef, type, lowValue, map);
	}

	@Override
	public String toString() {
		return String.valueOf(this.getName()) + " " + this.getDescriptor();
	}

	void attachToPool(ConstantPool2 cp) {
		long key48 = KEY_SEED ^ 0x4da642df7452L ^ 0x9faeb3bac56L;
		short chunkRef = (short) (key48 >>> 48);
		int lowValue = (int) (key48 << 16 >>> 32);
		char chunkType = (char) (key48 << 48 >>> 48);
		this.nameIndex = cp.addUtf8(this.getName());
		this.descriptorIndex = cp.addUtf8(this.getDescriptor());
		this.attributes = Attribute2.rebindAll(this.attributes, chunkRef, lowValue, chunkType, cp);
		this.pool = cp;
	}

	void buildAttributes(short r, ConstantPool2 cp, short cb, int o) {
		try {
			long key48 = KEY_SEED ^ ((long) r << 48 | (long) cb << 48 >>> 16 | (long) o << 32 >>> 32);
			long key56 = key48 ^ 0x7eeec543dbbfL;
			int copyHigh = (int) (key56 >>> 56);
			int copyMid = (int) (key56 << 8 >>> 32);
			int copyLow = (int) (key56 << 40 >>> 40);
			long key48Value = key48 ^ 0x2193fd71edefL;
			int chunkType = (int) (key48Value >>> 32);
			int chunkRef = (int) (key48Value << 32 >>> 48);
			int lowValue = (int) (key48Value << 48 >>> 48);
			Attribute2[] attrinfos = AttributeRegistry.current();
			ArrayList arrayList = new ArrayList();
			Attribute2 attr = this.findAttribute(MemberInfo.decryptString(17692, 0x7a26d8471e0645e3L ^ key48));
			if (attrinfos == null) {
				if (attr != null) {
					arrayList.add(attr.copy(cp, null, (byte) copyHigh, copyMid, copyLow));
				}
				attr = this.findAttribute(MemberInfo.decryptString(8308, 0x59c7091170e22086L ^ key48));
				if (attr != null) {
					arrayList.add(attr.copy(cp, null, (byte) copyHigh, copyMid, copyLow));
				}
				attr = this.findAttribute(MemberInfo.decryptString(31875, 0x57eebf3bcbe47c77L ^ key48));
				if (attr != null) {
					arrayList.add(attr.copy(cp, null, (byte) copyHigh, copyMid, copyLow));
				}
				attr = this.findAttribute(MemberInfo.decryptString(22693, 0x4935a670128bd859L ^ key48));
				if (attr != null) {
					arrayList.add(attr.copy(cp, null, (byte) copyHigh, copyMid, copyLow));
				}
				attr = this.findAttribute(MemberInfo.decryptString(26577, 0x4ac2e9fdba21672aL ^ key48));
			}
			Attribute2 annotationsAttr = attr;
			try {
				if (cb > 0 && annotationsAttr != null) {
					arrayList.add(annotationsAttr);
				}
			} catch (DecodeException x) {
				throw passThrough(x);
			}
			Attribute2 codeAttr = this.getCodeAttribute(chunkType, (short) chunkRef, lowValue);
			if (attrinfos == null) {
				if (codeAttr != null) {
					arrayList.add(codeAttr);
				}
				codeAttr = this.findAttribute(MemberInfo.decryptString(24, 0xeed14a68bf000efL ^ key48));
			}
			if (r >= 0 && attrinfos == null) {
				if (codeAttr != null) {
					arrayList.add(codeAttr.copy(cp, null, (byte) copyHigh, copyMid, copyLow));
				}
				this.attributes = arrayList;
				this.nameIndex = cp.addUtf8(this.getName());
				this.descriptorIndex = cp.addUtf8(this.getDescriptor());
				this.pool = cp;
			}
			if (attrinfos == null) {
				return;
			}
			Attribute2.setEnabled(Attribute2.isEnabled());
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public String getName() {
		try {
			try {
				if (this.name == null) {
					this.name = this.pool.getUtf8(this.nameIndex);
				}
			} catch (DecodeException x) {
				throw passThrough(x);
			}
			return this.name;
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public void setName(String newName) {
		this.nameIndex = this.pool.addUtf8(newName);
		this.name = newName;
	}

	public boolean isOrdinaryName(int r, char c, short o) {
		try {
			long key48 = KEY_SEED ^ ((long) r << 32 | (long) c << 48 >>> 32 | (long) o << 48 >>> 48);
			String currentName = this.getName();
			try {
				try {
					try {
						if (currentName.equals(MemberInfo.decryptString(28366, 0x287a6840b083ddcL ^ key48))) return false;
					} catch (DecodeException x) {
						throw passThrough(x);
					}
					if (!currentName.equals(MemberInfo.decryptString(18581, 0x78b1d4d6fc8b1b84L ^ key48))) return true;
					return false;
				} catch (DecodeException x) {
					throw passThrough(x);
				}
			} catch (DecodeException x) {
				throw passThrough(x);
			}
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public ConstantPool2 getPool() {
		return this.pool;
	}

	public boolean hasName(short r, short m, int o) {
		long key48 = KEY_SEED ^ ((long) r << 48 | (long) m << 48 >>> 16 | (long) o << 32 >>> 32);
		return this.getName().equals(MemberInfo.decryptString(18882, 0x351ab6e7cc752267L ^ key48));
	}

	public boolean isNamed(char r, int m, int o) {
		long key48 = KEY_SEED ^ ((long) r << 48 | (long) m << 32 >>> 16 | (long) o << 48 >>> 48);
		return this.getName().equals(MemberInfo.decryptString(27576, 0x1cff58a74317e64dL ^ key48));
	}

	public int getAccessFlags() {
		return this.accessFlags;
	}

	public void setAccessFlags(int flags) {
		this.accessFlags = flags;
	}

	public String getDescriptor() {
		return this.pool.getUtf8(this.descriptorIndex);
	}

	public void setDescriptor(String desc) {
		try {
			try {
				if (!desc.equals(this.getDescriptor())) {
					this.descriptorIndex = this.pool.addUtf8(desc);
				}
			} catch (DecodeException x) {
				throw passThrough(x);
			}
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public List getAttributes() {
		try {
			try {
				if (this.attributes == null) {
					this.attributes = new ArrayList();
				}
			} catch (DecodeException x) {
				throw passThrough(x);
			}
			return this.attributes;
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public Attribute2 findAttribute(String name) {
		return Attribute2.find(this.attributes, name);
	}

	public Attribute2 getAttribute(String name) {
		return Attribute2.remove(this.attributes, name);
	}

	public void addAttribute(Attribute2 attr) {
		try {
			try {
				if (this.attributes == null) {
					this.attributes = new ArrayList();
				}
			} catch (DecodeException x) {
				throw passThrough(x);
			}
			Attribute2.remove(this.attributes, attr.getName());
			this.attributes.add(attr);
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public Expression getCodeAttribute(int r, short m, int o) {
		long key48 = KEY_SEED ^ ((long) r << 32 | (long) m << 48 >>> 32 | (long) o << 48 >>> 48);
		return (Expression) Attribute2.find(this.attributes, MemberInfo.decryptString(24878, 0x5a31593e48516cdeL ^ key48));
	}

	public CodeAttribute2 getCodeAttributeAt(int r, byte m, int o) {
		long key48 = KEY_SEED ^ ((long) r << 32 | (long) m << 56 >>> 32 | (long) o << 40 >>> 40);
		return (CodeAttribute2) Attribute2.find(this.attributes, MemberInfo.decryptString(9920, 0x75368abe55faf328L ^ key48));
	}

	public void removeAttribute(int r, char c, char m) {
		long key48 = KEY_SEED ^ ((long) r << 32 | (long) c << 48 >>> 32 | (long) m << 48 >>> 48);
		Attribute2.remove(this.attributes, MemberInfo.decryptString(4402, 0x217ca8dda22c5e40L ^ key48));
	}

	public void insertAttribute(long r, Expression expression, short o) {
		try {
			long key48 = KEY_SEED ^ (r << 16 | (long) o << 48 >>> 48) ^ 0x4a57d446175dL;
			int chunkRef = (int) (key48 >>> 32);
			int chunkType = (int) (key48 << 32 >>> 48);
			int lowValue = (int) (key48 << 48 >>> 48);
			try {
				this.removeAttribute(chunkRef, (char) chunkType, (char) lowValue);
				if (this.attributes == null) {
					this.attributes = new ArrayList();
				}
			} catch (DecodeException x) {
				throw passThrough(x);
			}
			this.attributes.add(expression);
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public void removeAttributeAt(long r, short o) {
		long key48 = KEY_SEED ^ (r << 16 | (long) o << 48 >>> 48);
		Attribute2.remove(this.attributes, MemberInfo.decryptString(29420, 0x8aad8840fa28991L ^ key48));
	}

	public void insertCodeAttribute(int r, char c, CodeAttribute2 m, char o) {
		try {
			long key48 = KEY_SEED ^ ((long) r << 32 | (long) c << 48 >>> 32 | (long) o << 48 >>> 48) ^ 0x1b8bd7a5c4b5L;
			long lowValue = key48 >>> 16;
			int chunkRef = (int) (key48 << 48 >>> 48);
			try {
				this.removeAttributeAt(lowValue, (short) chunkRef);
				if (this.attributes == null) {
					this.attributes = new ArrayList();
				}
			} catch (DecodeException x) {
				throw passThrough(x);
			}
			this.attributes.add(m);
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public void applyChecks(ClassHolder clazz, ClassFile2 file) throws AttributeRegistry {
		try {
			long key48 = KEY_SEED ^ 0x67e4a89d7592L;
			long key56 = key48 ^ 0x661b3fb4fad3L;
			int chunkType = (int) (key56 >>> 32);
			long lowValue = key56 << 32 >>> 32;
			key56 = key48 ^ 0xd9f0a2c6edaL;
			int chunkRef = (int) (key56 >>> 32);
			int id = (int) (key56 << 32 >>> 48);
			int tail = (int) (key56 << 48 >>> 48);
			try {
				if (file.getMajorVersion() >= 50) {
					this.visitCode(chunkType, clazz, lowValue);
				}
			} catch (AttributeRegistry x) {
				throw passThrough(x);
			}
			try {
				if (MemberInfo.debugMode) {
					this.visitMethodRefs(clazz, chunkRef, (char) id, (short) tail);
				}
			} catch (AttributeRegistry x) {
				throw passThrough(x);
			}
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public void visitCode(int r, ClassHolder cl, long m) throws AttributeRegistry {
		long key48 = KEY_SEED ^ ((long) r << 32 | m << 32 >>> 32);
		long key56 = key48 ^ 0x3b70cc607040L;
		int r2 = (int) (key56 >>> 32);
		int m2 = (int) (key56 << 32 >>> 56);
		int o2 = (int) (key56 << 40 >>> 40);
		key56 = key48 ^ 0x6460fa2cdc60L;
		int r3 = (int) (key56 >>> 32);
		int m3 = (int) (key56 << 32 >>> 48);
		int o3 = (int) (key56 << 48 >>> 48);
		key56 = key48 ^ 0x4dc587f57bbL;
		int c = (int) (key56 >>> 48);
		int i = (int) (key56 << 16 >>> 32);
		int ad = (int) (key56 << 48 >>> 48);
		CodeAttribute2 code = this.getCodeAttributeAt(r2, (byte) m2, o2);
		if (code != null) {
			code.setAttribute(r3, (char) m3, (char) o3, Registry.codeVisitor((char) c, i, cl, this, (short) ad));
		}
	}

	public void visitMethodRefs(ClassHolder cl, int r, char c, short s) throws AttributeRegistry {
		long key48 = KEY_SEED ^ ((long) r << 32 | (long) c << 48 >>> 32 | (long) s << 48 >>> 48);
		long key56 = key48 ^ 0x4d53ba049743L;
		int r2 = (int) (key56 >>> 32);
		long c2 = key56 << 32 >>> 32;
		key56 = key48 ^ 0x50f4f9f8e449L;
		int m = (int) (key56 >>> 32);
		int b = (int) (key56 << 32 >>> 56);
		int o = (int) (key56 << 40 >>> 40);
		key56 = key48 ^ 0x3db2280503feL;
		int ad = (int) (key56 >>> 48);
		int i = (int) (key56 << 16 >>> 32);
		int ag = (int) (key56 << 48 >>> 48);
		CodeAttribute2 code = this.getCodeAttributeAt(m, (byte) b, o);
		if (code != null) {
			code.setAttribute(r2, c2, Registry.referenceVisitor((char) ad, i, cl, (char) ag, this));
		}
	}

	public int findLineIndex(int line, char c, short s, int i) {
		try {
			long key48 = KEY_SEED ^ ((long) c << 48 | (long) s << 48 >>> 16 | (long) i << 32 >>> 32);
			long key56 = key48 ^ 0x1c729d5c860cL;
			CodeAttribute2 code = this.getCodeAttributeAt((int) (key56 >>> 32), (byte) (key56 << 32 >>> 56), (int) (key56 << 40 >>> 40));
			try {
				if (code == null) return -1;
			} catch (DecodeException x) {
				throw passThrough(x);
			}
			ObfuscatedLookupTable lns = (ObfuscatedLookupTable) code.getAttribute(MemberInfo.decryptString(6550, 0x3cfd3d934043aa9aL ^ key48));
			try {
				if (lns == null) return -1;
			} catch (DecodeException x) {
				throw passThrough(x);
			}
			return lns.getStartPcForLine(line);
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public void renameReference(char r, String itemName, char r2, int o) throws AttributeRegistry {
		try {
			long key48 = KEY_SEED ^ ((long) r << 48 | (long) r2 << 48 >>> 16 | (long) o << 32 >>> 32);
			long key56 = key48 ^ 0x3982938a3a71L;
			int codeRef = (int) (key56 >>> 32);
			int codeMid = (int) (key56 << 32 >>> 56);
			int codeLow = (int) (key56 << 40 >>> 40);
			key56 = key48 ^ 0x31932723a1aaL;
			int block = (int) (key56 >>> 32);
			int chunkRef = (int) (key56 << 32 >>> 48);
			int id = (int) (key56 << 48 >>> 48);
			key56 = key48 ^ 0x4c05aba0439L;
			int aw = (int) (key56 >>> 48);
			int chunkType = (int) (key56 << 16 >>> 48);
			int lowValue = (int) (key56 << 32 >>> 32);
			try {
				if (false) {
					throw (AttributeRegistry) null;
				}
				if (!this.hasName((short) aw, (short) chunkType, lowValue)) {
					return;
				}
			} catch (AttributeRegistry x) {
				throw passThrough(x);
			}
			CodeAttribute2 code = this.getCodeAttributeAt(codeRef, (byte) codeMid, codeLow);
			byte[] code2 = code.getCode();
			int i = code.codeEditor().find(block, (char) chunkRef, (short) id);
			if (i >= 0) {
				ConstantPool2 fr = this.pool;
				int j = fr.getNameAndType(ByteUtil.readUnsignedShort(code2, i + 1));
				ByteUtil.writeShort(fr.addMethodRef(fr.addClass(itemName), j), code2, i + 1);
			}
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	private void copyFrom(char c, MemberInfo src, int r, String type, short o, Map map) throws AttributeRegistry {
		try {
			long key48 = KEY_SEED ^ ((long) c << 48 | (long) r << 32 >>> 16 | (long) o << 48 >>> 48);
			long key56 = key48 ^ 0x340ca1f879faL;
			int r1 = (int) (key56 >>> 32);
			int r26 = (int) (key56 << 32 >>> 56);
			int r2 = (int) (key56 << 40 >>> 40);
			key56 = key48 ^ 0x2dba3f0917bcL;
			int r3 = (int) (key56 >>> 56);
			int r4 = (int) (key56 << 8 >>> 32);
			int r5 = (int) (key56 << 40 >>> 40);
			key56 = key48 ^ 0x2dba3f0917bcL;
			int r6 = (int) (key56 >>> 56);
			int r7 = (int) (key56 << 8 >>> 32);
			int r8 = (int) (key56 << 40 >>> 40);
			key56 = key48 ^ 0x72c7073b21ecL;
			int r9 = (int) (key56 >>> 32);
			int offset = (int) (key56 << 32 >>> 48);
			int arrIndex = (int) (key56 << 48 >>> 48);
			ConstantPool2 cp = this.pool;
			this.accessFlags = src.accessFlags;
			this.nameIndex = cp.addUtf8(type);
			this.name = type;
			this.descriptorIndex = cp.addUtf8(TypeUtil.remapDescriptor(src.pool.getUtf8(src.descriptorIndex), map));
			this.attributes = new ArrayList();
			Expression codeAtr = src.getCodeAttribute(r9, (short) offset, arrIndex);
			try {
				if (false) {
					throw (AttributeRegistry) null;
				}
				if (codeAtr != null) {
					this.attributes.add(codeAtr.copy(cp, map, (byte) r6, r7, r8));
				}
			} catch (AttributeRegistry x) {
				throw passThrough(x);
			}
			CodeAttribute2 code = src.getCodeAttributeAt(r1, (byte) r26, r2);
			try {
				if (false) {
					throw (AttributeRegistry) null;
				}
				if (code != null) {
					this.attributes.add(code.copy(cp, map, (byte) r3, r4, r5));
				}
			} catch (AttributeRegistry x) {
				throw passThrough(x);
			}
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	private void readMember(DataInputStream s, short r, long o) throws IOException {
		try {
			long key48 = KEY_SEED ^ ((long) r << 48 | o << 16 >>> 16) ^ 0x573477486be8L;
			int readHigh = (int) (key48 >>> 32);
			int readLow = (int) (key48 << 32 >>> 32);
			this.accessFlags = s.readUnsignedShort();
			this.nameIndex = s.readUnsignedShort();
			this.descriptorIndex = s.readUnsignedShort();
			int n = s.readUnsignedShort();
			this.attributes = new ArrayList();
			try {
				int i = 0;
				while (i < n) {
					this.attributes.add(Attribute2.read(readHigh, readLow, this.pool, s));
					++i;
				}
			} catch (IOException x) {
				throw passThrough(x);
			}
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	void write(DataOutputStream s) throws IOException {
		try {
			try {
				s.writeShort(this.accessFlags);
				s.writeShort(this.nameIndex);
				s.writeShort(this.descriptorIndex);
				if (this.attributes == null) {
					s.writeShort(0);
					return;
				}
			} catch (IOException x) {
				throw passThrough(x);
			}
			s.writeShort(this.attributes.size());
			Attribute2.writeAll(this.attributes, s);
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	private static Exception passThrough(Exception x) {
		return x;
	}

	private static String decodeModifiedUtf8(byte[] bytes) {
		int count = 0;
		int length = bytes.length;
		char[] chars = new char[length];
		for (int pos = 0; pos < length; pos++) {
			int lead = 0xff & bytes[pos];
			if (lead < 192) {
				chars[count++] = (char) lead;
			} else if (lead < 224) {
				char high = (char) ((char) (lead & 0x1f) << 6);
				pos++;
				chars[count++] = (char) (high | (char) (bytes[pos] & 0x3f));
			} else if (pos < length - 2) {
				char high = (char) ((char) (lead & 0xf) << 12);
				pos++;
				char mid = (char) (high | (char) (bytes[pos] & 0x3f) << 6);
				pos++;
				chars[count++] = (char) (mid | (char) (bytes[pos] & 0x3f));
			}
		}
		return new String(chars, 0, count);
	}

	private static String decryptString(int index, long key) {
		try {
			int slot = index ^ (int) (key & 32767) ^ 18959;
			if (decryptedStrings[slot] == null) {
				Object[] cipherEntry;
				try {
					Long threadId = Thread.currentThread().getId();
					cipherEntry = (Object[]) threadCiphers.get(threadId);
					if (cipherEntry == null) {
						cipherEntry = new Object[3];
						cipherEntry[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
						cipherEntry[1] = SecretKeyFactory.getInstance("DES");
						cipherEntry[2] = new IvParameterSpec(new byte[8]);
						threadCiphers.put(threadId, cipherEntry);
					}
				} catch (Exception e) {
					throw new RuntimeException("selrovo/em", e);
				}
				byte[] keyBytes = new byte[8];
				keyBytes[0] = (byte) (key >>> 56);
				for (int i = 1; i < 8; i++) {
					keyBytes[i] = (byte) (key << i * 8 >>> 56);
				}
				DESKeySpec keySpec = new DESKeySpec(keyBytes);
				SecretKey secretKey = ((SecretKeyFactory) cipherEntry[1]).generateSecret(keySpec);
				((Cipher) cipherEntry[0]).init(2, secretKey, (IvParameterSpec) cipherEntry[2]);
				byte[] encryptedBytes = encryptedStrings[slot].getBytes("ISO-8859-1");
				decryptedStrings[slot] = MemberInfo.decodeModifiedUtf8(((Cipher) cipherEntry[0]).doFinal(encryptedBytes));
			}
			return decryptedStrings[slot];
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	// Throws any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
