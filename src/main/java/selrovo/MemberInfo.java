/*
 * Models one field or method entry of a class file: access flags, name and descriptor indexes into
 * a ConstantPool2, and a list of attributes. Entries are built from a name and descriptor, read in
 * member_info order from a DataInputStream, or copied from another entry with its descriptor
 * remapped through a map, and write emits the same layout back. The indexes are only meaningful
 * against the pool held in `pool`, so attachToPool and buildAttributes re-add the name and
 * descriptor strings to the target pool before switching to it. Attribute names used in lookups
 * are stored as DES ciphertext and decrypted on demand by decryptString, whose keys come from
 * KEY_SEED XORed with constants and with the extra numeric arguments many methods receive.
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

public class MemberInfo {
	/**
	 * Pool that nameIndex, descriptorIndex and the attributes resolve against; replaced only by
	 * attachToPool and buildAttributes.
	 */
	ConstantPool2 pool;
	int accessFlags;
	int nameIndex;
	/**
	 * Cached name string; when null, getName resolves it from the pool through nameIndex, so
	 * readMember leaves it unset.
	 */
	String name;
	int descriptorIndex;
	/**
	 * Null until read, copied or first added to; getAttributes, addAttribute and the insert
	 * methods create it lazily, and write emits a zero count while it is null.
	 */
	ArrayList attributes;
	/**
	 * When true, applyChecks also installs the reference visitor; the static initializer sets it
	 * to false.
	 */
	public static boolean debugMode;
	public static final String FIELD_LABEL;
	public static final String TYPE_PREFIX;
	/**
	 * Base value that every decryption key in this class is derived from by XOR.
	 */
	private static final long KEY_SEED = CachedBitKey.create(-4488436580700218792L, 122375980846073085L, null).derive(36894877559535L);
	/**
	 * Ciphertext for each of the 17 slots, held as ISO-8859-1 strings so each char maps to one
	 * byte.
	 */
	private static final String[] encryptedStrings;
	/**
	 * Lazily filled plaintext cache, indexed by the same slot numbers as encryptedStrings.
	 */
	private static final String[] decryptedStrings;
	/**
	 * Per-thread triple of Cipher, SecretKeyFactory and zero IV, keyed by thread id, so a Cipher
	 * instance is reused within one thread.
	 */
	private static final Map threadCiphers = new HashMap<>(13);

	static {
		try {
			long key56 = KEY_SEED ^ 0x38db5aa8867fL;
			Cipher enc = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			// The long is split big-endian into the 8 DES key bytes: byte 0 is the top 8 bits, and
			// byte j shifts left by 8*j then takes the top 8 bits, so j = 1 yields the
			// second-highest byte.
			keyBytes[0] = (byte) (key56 >>> 56);
			for (int j = 1; j < 8; j++) {
				keyBytes[j] = (byte) (key56 << j * 8 >>> 56);
			}
			// Mode 2 is Cipher.DECRYPT_MODE; CBC uses an all-zero 8-byte IV.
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
				// The first chunk of each block has a fixed length (32 for the first, 16 for the
				// second); after a chunk ends, the char at that offset gives the next chunk's
				// length, and ++offset skips that length char, so a chunk ending at 32 is followed
				// by a length char at 32 and data from 33.
				String plain = encrypted.substring(++offset, offset + chunkLen);
				rawStrings[index++] = MemberInfo.decodeModifiedUtf8(enc.doFinal(plain.getBytes("ISO-8859-1"))).intern();
				if ((offset += chunkLen) < nextOffset) {
					chunkLen = encrypted.charAt(offset);
					continue;
				}
				// The second pass ends the loop; the first pass resets the cursor and switches to
				// the second block.
				if (lastBlock) {
					break;
				}
				encrypted = "";
				nextOffset = encrypted.length();
				chunkLen = 16;
				offset = -1;
				lastBlock = true;
			}
			// Both arrays must be assigned before decryptString runs below, because it reads them.
			encryptedStrings = rawStrings;
			decryptedStrings = new String[17];
			TYPE_PREFIX = MemberInfo.decryptString(71, 0x249f548efb432cddL ^ key56);
			FIELD_LABEL = MemberInfo.decryptString(26709, 0x24be65b7855f44d9L ^ key56);
			debugMode = false;
		} catch (Throwable throwable) {
			// Any failure during setup propagates unchanged through rethrow and makes class
			// initialization fail.
			throw rethrow(throwable);
		}
	}

	private MemberInfo(ConstantPool2 cp) {
		this.pool = cp;
		this.attributes = null;
	}

	/**
	 * Creates a member with zero access flags and records the indexes that the pool's addUtf8
	 * returns for the name and descriptor.
	 */
	public MemberInfo(ConstantPool2 cp, String name, String descriptor) {
		this(cp);
		this.accessFlags = 0;
		this.nameIndex = cp.addUtf8(name);
		this.name = name;
		this.descriptorIndex = cp.addUtf8(descriptor);
	}

	/**
	 * Splits the derived seed into its top 16 bits and low 48 bits; readMember packs them back
	 * into the same long before deriving its own key.
	 */
	MemberInfo(ConstantPool2 cp, DataInputStream in) throws IOException {
		this(cp);
		long seed = KEY_SEED ^ 0x17b4aa2021deL ^ 0x76deb11b3ccaL;
		short readKey1 = (short) (seed >>> 48);
		long readKey2 = seed << 16 >>> 16;
		this.readMember(in, readKey1, readKey2);
	}

	/**
	 * Builds this member as a copy of src under newName; the seed is split into 16, 32 and 16-bit
	 * parts that copyFrom reassembles.
	 */
	public MemberInfo(ConstantPool2 cp, String newName, MemberInfo src, Map map) throws AttributeRegistry {
		this(cp);
		long seed = KEY_SEED ^ 0x6d26ebe59L ^ 0xe8528df38a2L;
		char copyKey1 = (char) (seed >>> 48);
		int copyKey2 = (int) (seed << 16 >>> 32);
		short copyKey3 = (short) (seed << 48 >>> 48);
		this.copyFrom(copyKey1, src, copyKey2, newName, copyKey3, map);
	}

	@Override
	public String toString() {
		return String.valueOf(this.getName()) + " " + this.getDescriptor();
	}

	/**
	 * Moves this member to another pool. The name and descriptor are read through the old pool
	 * first, because getDescriptor uses this.pool; only then are the indexes and attributes
	 * rebound to cp and the pool field replaced.
	 */
	void attachToPool(ConstantPool2 cp) {
		long seed = KEY_SEED ^ 0x4da642df7452L ^ 0x9faeb3bac56L;
		short rebindKey1 = (short) (seed >>> 48);
		int rebindKey2 = (int) (seed << 16 >>> 32);
		char rebindKey3 = (char) (seed << 48 >>> 48);
		this.nameIndex = cp.addUtf8(this.getName());
		this.descriptorIndex = cp.addUtf8(this.getDescriptor());
		this.attributes = Attribute2.rebindAll(this.attributes, rebindKey1, rebindKey2, rebindKey3, cp);
		this.pool = cp;
	}

	/**
	 * Rebuilds the attribute list for pool cp when AttributeRegistry.current() returns null. Four
	 * looked-up attributes are copied into cp, a fifth is added as the same instance when k2 is
	 * positive, the attribute returned by getCodeAttribute is added as is, and one more is copied.
	 * Only when k1 is non-negative and the registry returned null does the member switch to the
	 * new list, re-add its name and descriptor to cp and adopt cp; otherwise attributes, indexes
	 * and pool stay unchanged.
	 */
	void buildAttributes(short k1, ConstantPool2 cp, short k2, int k3) {
		try {
			long seed = KEY_SEED ^ ((long) k1 << 48 | (long) k2 << 48 >>> 16 | (long) k3 << 32 >>> 32);
			long copyPacked = seed ^ 0x7eeec543dbbfL;
			// Splits the packed copy key into 8, 32 and 24-bit parts for Attribute2.copy.
			int copyHigh = (int) (copyPacked >>> 56);
			int copyMid = (int) (copyPacked << 8 >>> 32);
			int copyLow = (int) (copyPacked << 40 >>> 40);
			long exceptionsPacked = seed ^ 0x2193fd71edefL;
			// Splits the packed key into 32, 16 and 16-bit parts for getCodeAttribute.
			int exceptionsKey1 = (int) (exceptionsPacked >>> 32);
			int exceptionsKey2 = (int) (exceptionsPacked << 32 >>> 48);
			int exceptionsKey3 = (int) (exceptionsPacked << 48 >>> 48);
			Attribute2[] flag = AttributeRegistry.current();
			ArrayList newAttributes = new ArrayList();
			Attribute2 attr = this.findAttribute(MemberInfo.decryptString(17692, 0x7a26d8471e0645e3L ^ seed));
			if (flag == null) {
				if (attr != null) {
					newAttributes.add(attr.copy(cp, null, (byte) copyHigh, copyMid, copyLow));
				}
				attr = this.findAttribute(MemberInfo.decryptString(8308, 0x59c7091170e22086L ^ seed));
				if (attr != null) {
					newAttributes.add(attr.copy(cp, null, (byte) copyHigh, copyMid, copyLow));
				}
				attr = this.findAttribute(MemberInfo.decryptString(31875, 0x57eebf3bcbe47c77L ^ seed));
				if (attr != null) {
					newAttributes.add(attr.copy(cp, null, (byte) copyHigh, copyMid, copyLow));
				}
				attr = this.findAttribute(MemberInfo.decryptString(22693, 0x4935a670128bd859L ^ seed));
				if (attr != null) {
					newAttributes.add(attr.copy(cp, null, (byte) copyHigh, copyMid, copyLow));
				}
				attr = this.findAttribute(MemberInfo.decryptString(26577, 0x4ac2e9fdba21672aL ^ seed));
			}
			Attribute2 annotationsAttr = attr;
			try {
				// The fifth attribute is added only when k2 is positive, whichever way the
				// registry check went.
				if (k2 > 0 && annotationsAttr != null) {
					newAttributes.add(annotationsAttr);
				}
			} catch (DecodeException x) {
				throw passThrough(x);
			}
			Attribute2 codeAttr = this.getCodeAttribute(exceptionsKey1, (short) exceptionsKey2, exceptionsKey3);
			if (flag == null) {
				if (codeAttr != null) {
					newAttributes.add(codeAttr);
				}
				codeAttr = this.findAttribute(MemberInfo.decryptString(24, 0xeed14a68bf000efL ^ seed));
			}
			if (k1 >= 0 && flag == null) {
				if (codeAttr != null) {
					newAttributes.add(codeAttr.copy(cp, null, (byte) copyHigh, copyMid, copyLow));
				}
				// Name and descriptor are read before this.pool is replaced, so they resolve
				// against the old pool and are re-added to cp.
				this.attributes = newAttributes;
				this.nameIndex = cp.addUtf8(this.getName());
				this.descriptorIndex = cp.addUtf8(this.getDescriptor());
				this.pool = cp;
			}
			if (flag == null) {
				return;
			}
			Attribute2.setEnabled(Attribute2.isEnabled());
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * Resolves the name from the pool on first use and caches it; later calls return the cached
	 * string even if nameIndex changes by other means.
	 */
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

	/**
	 * Adds the new name to the pool and updates index and cache together so getName stays
	 * consistent.
	 */
	public void setName(String newName) {
		this.nameIndex = this.pool.addUtf8(newName);
		this.name = newName;
	}

	/**
	 * Returns false when the name equals either of two decrypted names, and true otherwise.
	 */
	public boolean isOrdinaryName(int k1, char k2, short k3) {
		try {
			long seed = KEY_SEED ^ ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48);
			String currentName = this.getName();
			try {
				try {
					try {
						if (currentName.equals(MemberInfo.decryptString(28366, 0x287a6840b083ddcL ^ seed))) return false;
					} catch (DecodeException x) {
						throw passThrough(x);
					}
					if (!currentName.equals(MemberInfo.decryptString(18581, 0x78b1d4d6fc8b1b84L ^ seed))) return true;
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

	/**
	 * True only when the name equals one decrypted name; the arguments only feed the key.
	 */
	public boolean hasName(short k1, short k2, int k3) {
		long seed = KEY_SEED ^ ((long) k1 << 48 | (long) k2 << 48 >>> 16 | (long) k3 << 32 >>> 32);
		return this.getName().equals(MemberInfo.decryptString(18882, 0x351ab6e7cc752267L ^ seed));
	}

	public boolean isNamed(char k1, int k2, int k3) {
		long seed = KEY_SEED ^ ((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48);
		return this.getName().equals(MemberInfo.decryptString(27576, 0x1cff58a74317e64dL ^ seed));
	}

	public int getAccessFlags() {
		return this.accessFlags;
	}

	public void setAccessFlags(int flags) {
		this.accessFlags = flags;
	}

	/**
	 * Not cached: each call reads the descriptor from the current pool by index.
	 */
	public String getDescriptor() {
		return this.pool.getUtf8(this.descriptorIndex);
	}

	/**
	 * Adds to the pool only when the descriptor actually differs, so an unchanged descriptor
	 * creates no new pool entry.
	 */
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

	/**
	 * Creates the list if needed and returns the member's own list, so callers' changes affect
	 * this member directly.
	 */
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

	/**
	 * Passes the list even when it is null; Attribute2.find handles that case.
	 */
	public Attribute2 findAttribute(String name) {
		return Attribute2.find(this.attributes, name);
	}

	/**
	 * Delegates to Attribute2.remove with the name and returns its result.
	 */
	public Attribute2 getAttribute(String name) {
		return Attribute2.remove(this.attributes, name);
	}

	/**
	 * Calls Attribute2.remove with attr's name before appending, so an earlier entry with that
	 * name is replaced and attr goes to the end of the list.
	 */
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

	/**
	 * Looks up an attribute by one decrypted name and casts the result to Expression; null if
	 * absent.
	 */
	public Expression getCodeAttribute(int k1, short k2, int k3) {
		long seed = KEY_SEED ^ ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48);
		return (Expression) Attribute2.find(this.attributes, MemberInfo.decryptString(24878, 0x5a31593e48516cdeL ^ seed));
	}

	/**
	 * Looks up an attribute by another decrypted name and casts it to CodeAttribute2; null if
	 * absent.
	 */
	public CodeAttribute2 getCodeAttributeAt(int k1, byte k2, int k3) {
		long seed = KEY_SEED ^ ((long) k1 << 32 | (long) k2 << 56 >>> 32 | (long) k3 << 40 >>> 40);
		return (CodeAttribute2) Attribute2.find(this.attributes, MemberInfo.decryptString(9920, 0x75368abe55faf328L ^ seed));
	}

	public void removeAttribute(int k1, char k2, char k3) {
		long seed = KEY_SEED ^ ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48);
		Attribute2.remove(this.attributes, MemberInfo.decryptString(4402, 0x217ca8dda22c5e40L ^ seed));
	}

	/**
	 * Removes the existing attribute through removeAttribute, whose key parts are the seed XORed
	 * with a constant and split 32/16/16, then appends the given one.
	 */
	public void insertAttribute(long k1, Expression exceptions, short k2) {
		try {
			long seed = KEY_SEED ^ (k1 << 16 | (long) k2 << 48 >>> 48) ^ 0x4a57d446175dL;
			int removeKey1 = (int) (seed >>> 32);
			int removeKey2 = (int) (seed << 32 >>> 48);
			int removeKey3 = (int) (seed << 48 >>> 48);
			try {
				this.removeAttribute(removeKey1, (char) removeKey2, (char) removeKey3);
				if (this.attributes == null) {
					this.attributes = new ArrayList();
				}
			} catch (DecodeException x) {
				throw passThrough(x);
			}
			this.attributes.add(exceptions);
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public void removeAttributeAt(long k1, short k2) {
		long seed = KEY_SEED ^ (k1 << 16 | (long) k2 << 48 >>> 48);
		Attribute2.remove(this.attributes, MemberInfo.decryptString(29420, 0x8aad8840fa28991L ^ seed));
	}

	/**
	 * Same pattern as insertAttribute: removeAttributeAt drops the old entry, using a key split
	 * into 48 and 16-bit parts, before code is appended.
	 */
	public void insertCodeAttribute(int k1, char k2, CodeAttribute2 code, char k3) {
		try {
			long seed = KEY_SEED ^ ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ 0x1b8bd7a5c4b5L;
			long removeKey1 = seed >>> 16;
			int removeKey2 = (int) (seed << 48 >>> 48);
			try {
				this.removeAttributeAt(removeKey1, (short) removeKey2);
				if (this.attributes == null) {
					this.attributes = new ArrayList();
				}
			} catch (DecodeException x) {
				throw passThrough(x);
			}
			this.attributes.add(code);
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * The code visitor is installed only for class files whose major version is at least
	 * JAVA_6_MAJOR, and the reference visitor only while debugMode is set; both do nothing when
	 * the member has no code attribute.
	 */
	public void applyChecks(ClassHolder holder, ClassFile2 classFile) throws AttributeRegistry {
		try {
			long seed = KEY_SEED ^ 0x67e4a89d7592L;
			long packed = seed ^ 0x661b3fb4fad3L;
			int codeKey1 = (int) (packed >>> 32);
			long codeKey2 = packed << 32 >>> 32;
			packed = seed ^ 0xd9f0a2c6edaL;
			int refsKey1 = (int) (packed >>> 32);
			int refsKey2 = (int) (packed << 32 >>> 48);
			int refsKey3 = (int) (packed << 48 >>> 48);
			try {
				if (classFile.getMajorVersion() >= ClassFile2.JAVA_6_MAJOR) {
					this.visitCode(codeKey1, holder, codeKey2);
				}
			} catch (AttributeRegistry x) {
				throw passThrough(x);
			}
			try {
				if (MemberInfo.debugMode) {
					this.visitMethodRefs(holder, refsKey1, (char) refsKey2, (short) refsKey3);
				}
			} catch (AttributeRegistry x) {
				throw passThrough(x);
			}
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * Attaches a visitor built by Registry.codeVisitor for this member and holder to the code
	 * attribute, if there is one.
	 */
	public void visitCode(int k1, ClassHolder holder, long k2) throws AttributeRegistry {
		long seed = KEY_SEED ^ ((long) k1 << 32 | k2 << 32 >>> 32);
		long packed = seed ^ 0x3b70cc607040L;
		int codeKey1 = (int) (packed >>> 32);
		int codeKey2 = (int) (packed << 32 >>> 56);
		int codeKey3 = (int) (packed << 40 >>> 40);
		packed = seed ^ 0x6460fa2cdc60L;
		int setKey1 = (int) (packed >>> 32);
		int setKey2 = (int) (packed << 32 >>> 48);
		int setKey3 = (int) (packed << 48 >>> 48);
		packed = seed ^ 0x4dc587f57bbL;
		int visitorKey1 = (int) (packed >>> 48);
		int visitorKey2 = (int) (packed << 16 >>> 32);
		int visitorKey3 = (int) (packed << 48 >>> 48);
		CodeAttribute2 code = this.getCodeAttributeAt(codeKey1, (byte) codeKey2, codeKey3);
		if (code != null) {
			code.setAttribute(setKey1, (char) setKey2, (char) setKey3, Registry.codeVisitor((char) visitorKey1, visitorKey2, holder, this, (short) visitorKey3));
		}
	}

	/**
	 * Attaches a visitor built by Registry.referenceVisitor to the code attribute, if present;
	 * keys are carved from the seed the same way as in visitCode.
	 */
	public void visitMethodRefs(ClassHolder holder, int k1, char k2, short k3) throws AttributeRegistry {
		long seed = KEY_SEED ^ ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48);
		long packed = seed ^ 0x4d53ba049743L;
		int setKey1 = (int) (packed >>> 32);
		long setKey2 = packed << 32 >>> 32;
		packed = seed ^ 0x50f4f9f8e449L;
		int codeKey1 = (int) (packed >>> 32);
		int codeKey2 = (int) (packed << 32 >>> 56);
		int codeKey3 = (int) (packed << 40 >>> 40);
		packed = seed ^ 0x3db2280503feL;
		int visitorKey1 = (int) (packed >>> 48);
		int visitorKey2 = (int) (packed << 16 >>> 32);
		int visitorKey3 = (int) (packed << 48 >>> 48);
		CodeAttribute2 code = this.getCodeAttributeAt(codeKey1, (byte) codeKey2, codeKey3);
		if (code != null) {
			code.setAttribute(setKey1, setKey2, Registry.referenceVisitor((char) visitorKey1, visitorKey2, holder, (char) visitorKey3, this));
		}
	}

	/**
	 * Returns -1 when there is no code attribute or the code has no table under the decrypted
	 * name; otherwise returns whatever getStartPcForLine gives for line.
	 */
	public int findLineIndex(int line, char k1, short k2, int k3) {
		try {
			long seed = KEY_SEED ^ ((long) k1 << 48 | (long) k2 << 48 >>> 16 | (long) k3 << 32 >>> 32);
			long packed = seed ^ 0x1c729d5c860cL;
			CodeAttribute2 code = this.getCodeAttributeAt((int) (packed >>> 32), (byte) (packed << 32 >>> 56), (int) (packed << 40 >>> 40));
			try {
				if (code == null) return -1;
			} catch (DecodeException x) {
				throw passThrough(x);
			}
			ObfuscatedLookupTable lineNumbers = (ObfuscatedLookupTable) code.getAttribute(MemberInfo.decryptString(6550, 0x3cfd3d934043aa9aL ^ seed));
			try {
				if (lineNumbers == null) return -1;
			} catch (DecodeException x) {
				throw passThrough(x);
			}
			return lineNumbers.getStartPcForLine(line);
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * Acts only when hasName matches. It then requires a code attribute, since code is used
	 * without a null check. When the editor's find returns a position, the two bytes after that
	 * opcode are read as a big-endian pool index, and a method reference to className with the
	 * same name-and-type is written back over them.
	 */
	public void renameReference(char k1, String className, char k2, int k3) throws AttributeRegistry {
		try {
			long seed = KEY_SEED ^ ((long) k1 << 48 | (long) k2 << 48 >>> 16 | (long) k3 << 32 >>> 32);
			long packed = seed ^ 0x3982938a3a71L;
			int codeKey1 = (int) (packed >>> 32);
			int codeKey2 = (int) (packed << 32 >>> 56);
			int codeKey3 = (int) (packed << 40 >>> 40);
			packed = seed ^ 0x31932723a1aaL;
			int findKey1 = (int) (packed >>> 32);
			int findKey2 = (int) (packed << 32 >>> 48);
			int findKey3 = (int) (packed << 48 >>> 48);
			packed = seed ^ 0x4c05aba0439L;
			int nameKey1 = (int) (packed >>> 48);
			int nameKey2 = (int) (packed << 16 >>> 48);
			int nameKey3 = (int) (packed << 32 >>> 32);
			try {
				if (false) {
					throw (AttributeRegistry) null;
				}
				if (!this.hasName((short) nameKey1, (short) nameKey2, nameKey3)) {
					return;
				}
			} catch (AttributeRegistry x) {
				throw passThrough(x);
			}
			CodeAttribute2 code = this.getCodeAttributeAt(codeKey1, (byte) codeKey2, codeKey3);
			byte[] bytes = code.getCode();
			int pos = code.codeEditor().find(findKey1, (char) findKey2, (short) findKey3);
			if (pos >= 0) {
				ConstantPool2 cp = this.pool;
				// The operand at pos + 1 is an unsigned 16-bit pool index; its name-and-type is
				// reused so only the owning class changes.
				int nameAndType = cp.getNameAndType(ByteUtil.readUnsignedShort(bytes, pos + 1));
				ByteUtil.writeShort(cp.addMethodRef(cp.addClass(className), nameAndType), bytes, pos + 1);
			}
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * Copies the flags from src, sets newName, remaps src's descriptor through map with
	 * TypeUtil.remapDescriptor, and fills a fresh list with copies of at most two of src's
	 * attributes made against this member's pool.
	 */
	private void copyFrom(char k1, MemberInfo src, int k2, String newName, short k3, Map map) throws AttributeRegistry {
		try {
			long seed = KEY_SEED ^ ((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48);
			long packed = seed ^ 0x340ca1f879faL;
			int codeKey1 = (int) (packed >>> 32);
			int codeKey2 = (int) (packed << 32 >>> 56);
			int codeKey3 = (int) (packed << 40 >>> 40);
			packed = seed ^ 0x2dba3f0917bcL;
			int codeCopyKey1 = (int) (packed >>> 56);
			int codeCopyKey2 = (int) (packed << 8 >>> 32);
			int codeCopyKey3 = (int) (packed << 40 >>> 40);
			packed = seed ^ 0x2dba3f0917bcL;
			int exceptionsCopyKey1 = (int) (packed >>> 56);
			int exceptionsCopyKey2 = (int) (packed << 8 >>> 32);
			int exceptionsCopyKey3 = (int) (packed << 40 >>> 40);
			packed = seed ^ 0x72c7073b21ecL;
			int exceptionsKey1 = (int) (packed >>> 32);
			int exceptionsKey2 = (int) (packed << 32 >>> 48);
			int exceptionsKey3 = (int) (packed << 48 >>> 48);
			ConstantPool2 cp = this.pool;
			this.accessFlags = src.accessFlags;
			this.nameIndex = cp.addUtf8(newName);
			this.name = newName;
			// The descriptor is read through src's own pool, because src.descriptorIndex is
			// meaningless in this.pool.
			this.descriptorIndex = cp.addUtf8(TypeUtil.remapDescriptor(src.pool.getUtf8(src.descriptorIndex), map));
			this.attributes = new ArrayList();
			Expression exceptions = src.getCodeAttribute(exceptionsKey1, (short) exceptionsKey2, exceptionsKey3);
			try {
				if (false) {
					throw (AttributeRegistry) null;
				}
				if (exceptions != null) {
					this.attributes.add(exceptions.copy(cp, map, (byte) exceptionsCopyKey1, exceptionsCopyKey2, exceptionsCopyKey3));
				}
			} catch (AttributeRegistry x) {
				throw passThrough(x);
			}
			CodeAttribute2 code = src.getCodeAttributeAt(codeKey1, (byte) codeKey2, codeKey3);
			try {
				if (false) {
					throw (AttributeRegistry) null;
				}
				if (code != null) {
					this.attributes.add(code.copy(cp, map, (byte) codeCopyKey1, codeCopyKey2, codeCopyKey3));
				}
			} catch (AttributeRegistry x) {
				throw passThrough(x);
			}
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * Reads the member_info layout: access flags, name index, descriptor index and attribute count
	 * as unsigned 16-bit values, then that many attributes via Attribute2.read. A count of 0
	 * leaves an empty list rather than null.
	 */
	private void readMember(DataInputStream in, short k1, long k2) throws IOException {
		try {
			long seed = KEY_SEED ^ ((long) k1 << 48 | k2 << 16 >>> 16) ^ 0x573477486be8L;
			int readKey1 = (int) (seed >>> 32);
			int readKey2 = (int) (seed << 32 >>> 32);
			this.accessFlags = in.readUnsignedShort();
			this.nameIndex = in.readUnsignedShort();
			this.descriptorIndex = in.readUnsignedShort();
			int count = in.readUnsignedShort();
			this.attributes = new ArrayList();
			try {
				int i = 0;
				while (i < count) {
					this.attributes.add(Attribute2.read(readKey1, readKey2, this.pool, in));
					++i;
				}
			} catch (IOException x) {
				throw passThrough(x);
			}
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * Writes the same layout readMember reads; a null list is written as a zero count so the
	 * output stays well formed.
	 */
	void write(DataOutputStream out) throws IOException {
		try {
			try {
				out.writeShort(this.accessFlags);
				out.writeShort(this.nameIndex);
				out.writeShort(this.descriptorIndex);
				if (this.attributes == null) {
					out.writeShort(0);
					return;
				}
			} catch (IOException x) {
				throw passThrough(x);
			}
			out.writeShort(this.attributes.size());
			Attribute2.writeAll(this.attributes, out);
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * Returns its argument unchanged so a catch block can write throw passThrough(x).
	 */
	private static Exception passThrough(Exception x) {
		return x;
	}

	/**
	 * Decodes bytes in the modified UTF-8 style: lead bytes below 0xC0 map directly to one char;
	 * 0xC0 to 0xDF take 5 bits plus 6 from the next byte, so C3 A9 gives (3 << 6) | 0x29 = 0xE9.
	 * Higher leads take 4 + 6 + 6 bits, but only when two more bytes follow; otherwise the lead is
	 * dropped.
	 */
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

	/**
	 * The slot is index ^ (key & 0x7FFF) ^ 18959 and must fall in 0..16. For example, when key &
	 * 0x7FFF equals index ^ 18959 the slot is 0. Each slot is decrypted once and cached, so later
	 * calls for that slot return the cached text without using the key.
	 */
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
					// Failure to obtain the cipher or key factory is wrapped in a RuntimeException
					// carrying the original cause.
					throw new RuntimeException("selrovo/em", e);
				}
				// Key bytes are laid out big-endian exactly as in the static initializer.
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
		// Because T is erased, the cast checks nothing at run time, so checked exceptions escape
		// undeclared. The method never returns, and its RuntimeException return type only lets
		// callers write throw rethrow(x).
		throw (T) thrown;
	}
}
