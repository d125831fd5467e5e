/*
 * Registers Java classes by building a mirror type for each, and caches the mirror under the class
 * name so a name is registered at most once. initialize must run first: it stores the ClassHolder
 * context and resolves the template member writers, constructor parameter types, interfaces and
 * exception type that every later mirror reuses. registerClass checks the cache, then
 * buildClassMirror checks the class modifiers and defines the mirror with two fields, one member
 * built from a field, two constructors and one bridged method per accepted method.
 * addInheritedMembers then walks up from the mirror, adding default constructors where they are
 * missing. Every literal comes from decryptString, which decrypts entries of a DES-encrypted table
 * on first use.
 */
package selrovo;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ClassMirrorCache implements RuleHandler {

	/**
	 * Assigned only at the end of the static block, after ENCRYPTED_STRINGS and DECRYPTED_STRINGS
	 * exist, because decryptString reads both arrays.
	 */
	private static final String PRELOADED_SECOND;
	private static final String PRELOADED_THIRD;
	private static final String PRELOADED_FIRST;
	private static final String PRELOADED_FOURTH;
	/**
	 * Set by initialize; every forName, forNames and defineClass call goes through it, so
	 * initialize must come before registerClass.
	 */
	private ClassHolder context;
	/**
	 * Maps Class.getName() to the mirror TypeInfo; a non-null entry is what both isRegistered and
	 * registerClass treat as already registered.
	 */
	private Hashtable classCache = new Hashtable();
	/**
	 * Chosen per method in addMethods: abstract methods are bridged through instanceMembers and
	 * all others through staticMembers.
	 */
	private MethodWriter staticMembers;
	private MethodWriter instanceMembers;
	/**
	 * Parameter types of the second constructor that buildClassMirror adds to each mirror.
	 */
	private TypeInfo[] constructorParams;
	private TypeInfo[] interfaces;
	/**
	 * One-element array declared as the thrown types of every bridged method.
	 */
	private TypeInfo[] exceptionTypes;
	/**
	 * XORed into the key that each key-taking method rebuilds from its split arguments.
	 */
	private static final long STRING_KEY = CachedBitKey.create(4712513999733066528L,
			6209730912667251538L, null).mix(114039202629754L);
	/**
	 * Ciphertext table of 19 entries; DECRYPTED_STRINGS is a parallel cache filled lazily, with
	 * null meaning not yet decrypted.
	 */
	private static final String[] ENCRYPTED_STRINGS;
	private static final String[] DECRYPTED_STRINGS;
	/**
	 * Keyed by thread id, so each thread reuses its own Cipher, key factory and IV.
	 */
	private static final Map CIPHER_CACHE = new HashMap(13);

	static {
		try {
			long seed = STRING_KEY ^ 0x12d4f208c0dL;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
			// The DES key is the seed in big-endian order: byte 0 is the top 8 bits and byte i is
			// bits shifted left by i*8 and then down by 56, so a seed of 0x0102030405060708 gives
			// bytes 01 through 08.
			byte[] keyData = new byte[8];
			keyData[0] = (byte) (seed >>> 56);
			for (int i = 1; i < 8; ++i) {
				keyData[i] = (byte) ((seed << (i * 8)) >>> 56);
			}
			// CBC with an all-zero IV, matching what decryptString later uses.
			cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyData)),
					new IvParameterSpec(new byte[8]));
			String[] result = new String[19];
			int count = 0;
			String strings = "";
			int stringsLen = "".length();
			char chunkLength = (char) 0x10;
			int pos = -1;
			// Each encrypted chunk is preceded by its length; a second packed run follows the first.
			outer: while (true) {
				pos++;
				String chunk = strings.substring(pos, pos + chunkLength);
				int stage = -1;
				while (true) {
					// ISO-8859-1 maps each char to exactly one byte, so ciphertext held in a
					// String comes back as the same bytes.
					String decrypted = decodeModifiedUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
					// stage starts at -1 for the first packed run and becomes 0 once the loop
					// switches to the second run.
					switch (stage) {
					case 0:
						result[count++] = decrypted;
						// Moves pos past the chunk just decrypted; the char at the new position is
						// the length of the next chunk.
						if ((pos += chunkLength) < stringsLen) {
							chunkLength = strings.charAt(pos);
							break;
						}
						// The tables are published before the four decryptString calls below,
						// because those calls index both arrays.
						ENCRYPTED_STRINGS = result;
						DECRYPTED_STRINGS = new String[19];
						PRELOADED_FIRST = decryptString(14833, 0x5dcf26573a722a31L ^ seed);
						PRELOADED_SECOND = decryptString(5000, 0x79a712b2c0de0053L ^ seed);
						PRELOADED_THIRD = decryptString(4483, 0x6d47a097cae1824dL ^ seed);
						PRELOADED_FOURTH = decryptString(2036, 0x535fae058a59943cL ^ seed);
						break outer;
					default:
						result[count++] = decrypted;
						if ((pos += chunkLength) < stringsLen) {
							chunkLength = strings.charAt(pos);
							continue outer;
						}
						// Resets the cursor state for the second packed run, which starts again at
						// position 0 after pos is incremented.
						strings = "";
						stringsLen = "".length();
						chunkLength = ' ';
						pos = -1;
						break;
					}
					pos++;
					chunk = strings.substring(pos, pos + chunkLength);
					stage = 0;
				}
			}
		} catch (Throwable e) {
			// Rethrows the original Throwable unwrapped, so class initialization fails with the
			// real cause.
			throw sneakyThrow(e);
		}
	}

	@Override
	public void initialize(int keyHigh, int keyMid, ClassHolder context, char keyLow) throws LoaderException {
		// Packs keyHigh into bits 32-63, the low 16 bits of keyMid into bits 16-31 and keyLow into
		// bits 0-15; keyHigh=1, keyMid=2, keyLow=3 gives 0x0000000100020003.
		long key = (long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48;
		long lookupKey = key ^ 0x6e83af095176L;
		// Splits the derived key into a top 16-bit, middle 32-bit and low 16-bit part, the
		// argument order getFieldByName expects.
		int lookupFirst = (int) (lookupKey >>> 48);
		int lookupSecond = (int) (lookupKey << 16 >>> 32);
		int lookupThird = (int) (lookupKey << 48 >>> 48);
		// Must be stored before the forName calls below, which use the parameter and later code
		// uses the field.
		this.context = context;

		TypeInfo template = context.forName(decryptString(8765, 0x40601c969e58c9efL ^ key));
		staticMembers = template.getFieldByName((char) lookupFirst, lookupSecond, lookupThird,
				decryptString(23231, 0x65097aa09249316fL ^ key));
		instanceMembers = template.getFieldByName((char) lookupFirst, lookupSecond, lookupThird,
				decryptString(22465, 0x64a98b4198dc3c02L ^ key));

		constructorParams = context.forNames(new String[] { decryptString(20177, 0x54d61f56771ca50eL ^ key),
				decryptString(28943, 0x4ee2daa54dd91aceL ^ key) });
		interfaces = context.forNames(new String[] { decryptString(7815, 0x4c61700715b1f55bL ^ key),
				decryptString(31907, 0x22e88bb465b11777L ^ key) });
		exceptionTypes = new TypeInfo[] { context.forName(decryptString(3555, 0x224de518ef326635L ^ key)) };
	}

	@Override
	public void handle(byte kind, ClassHolder holder, int keyHigh, int keyLow, String className) {
	}

	public boolean isRegistered(String fqName) {
		return classCache.get(fqName) != null;
	}

	/**
	 * Synchronized so the cache check and the put cannot interleave between threads; returns false
	 * without building anything when the name is already cached.
	 */
	public synchronized boolean registerClass(long keyHigh, int keyLow, Class type)
			throws ProcessingException, LoaderException {
		// The low 32 bits of keyHigh become the upper half and keyLow is zero-extended; keyHigh=5,
		// keyLow=-1 gives 0x00000005FFFFFFFF before the XOR.
		long key = (keyHigh << 32 | (long) keyLow << 32 >>> 32) ^ STRING_KEY;
		long inheritKey = key ^ 0x44621c7b311fL;
		int inheritFirst = (int) (inheritKey >>> 48);
		int inheritSecond = (int) (inheritKey << 16 >>> 48);
		int inheritThird = (int) (inheritKey << 32 >>> 32);
		long mirrorKey = key ^ 0x44cfc7afc3a5L;
		int mirrorFirst = (int) (mirrorKey >>> 48);
		int mirrorSecond = (int) (mirrorKey << 16 >>> 32);
		int mirrorThird = (int) (mirrorKey << 48 >>> 48);
		String name = type.getName();
		if (classCache.get(name) != null)
			return false;

		TypeInfo mirror = buildClassMirror((short) mirrorFirst, mirrorSecond, (char) mirrorThird,
				context.forName(name), type);
		// The mirror is cached before addInheritedMembers runs, so an exception from that walk
		// leaves the entry in place.
		classCache.put(name, mirror);
		addInheritedMembers((short) inheritFirst, (char) inheritSecond, inheritThird, mirror);
		return true;
	}

	private TypeInfo buildClassMirror(short keyHigh, int keyMid, char keyLow, TypeInfo original,
			Class type) throws ProcessingException, LoaderException {
		long key = ((long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48) ^ STRING_KEY;
		long defineKey = key ^ 0x39022bd9d119L;
		long defineFirst = defineKey >>> 16;
		int defineSecond = (int) (defineKey << 48 >>> 48);
		long bridgeKey = key ^ 0x3897325b227bL;
		long bridgeFirst = bridgeKey >>> 8;
		int bridgeSecond = (int) (bridgeKey << 56 >>> 56);
		long errorKey = key ^ 0x7727161875c9L;
		int errorFirst = (int) (errorKey >>> 32);
		int errorSecond = (int) (errorKey << 32 >>> 40);
		int errorThird = (int) (errorKey << 56 >>> 56);
		long methodKey = key ^ 0x6e0fbc8e80a7L;
		int methodFirst = (int) (methodKey >>> 48);
		int methodSecond = (int) (methodKey << 16 >>> 32);
		int methodThird = (int) (methodKey << 48 >>> 48);
		long accessKey = key ^ 0xbd5a4402200L;
		int accessFirst = (int) (accessKey >>> 48);
		int accessSecond = (int) (accessKey << 16 >>> 32);
		int accessThird = (int) (accessKey << 48 >>> 48);
		long fieldKey = key ^ 0x1ea341b3906cL;
		int fieldFirst = (int) (fieldKey >>> 48);
		int fieldSecond = (int) (fieldKey << 16 >>> 32);
		int fieldThird = (int) (fieldKey << 48 >>> 48);
		long ctorKey = key ^ 0x6e8c4a913df7L;
		int ctorFirst = (int) (ctorKey >>> 32);
		long ctorSecond = ctorKey << 32 >>> 32;
		long modifiersKey = key ^ 0x200c454ac755L;
		int modifiersFirst = (int) (modifiersKey >>> 32);
		int modifiersSecond = (int) (modifiersKey << 32 >>> 48);
		int modifiersThird = (int) (modifiersKey << 48 >>> 48);
		long declareKey = key ^ 0x67b4d462553eL;
		int declareFirst = (int) (declareKey >>> 32);
		int declareSecond = (int) (declareKey << 32 >>> 48);
		int declareThird = (int) (declareKey << 48 >>> 48);
		long paramsKey = key ^ 0x7e4630bdf848L;
		long paramsFirst = paramsKey >>> 16;
		int paramsSecond = (int) (paramsKey << 48 >>> 48);
		long assembleKey = key ^ 0x2d4163b5da96L;
		int assembleFirst = (int) (assembleKey >>> 56);
		int assembleSecond = (int) (assembleKey << 8 >>> 32);
		int assembleThird = (int) (assembleKey << 40 >>> 40);
		long membersKey = key ^ 0x90ab0cd8fe7L;
		int membersFirst = (int) (membersKey >>> 48);
		int membersSecond = (int) (membersKey << 16 >>> 48);
		int membersThird = (int) (membersKey << 32 >>> 32);
		long superKey = key ^ 0x5c56284860fbL;
		int superFirst = (int) (superKey >>> 48);
		int superSecond = (int) (superKey << 16 >>> 32);
		int superThird = (int) (superKey << 48 >>> 48);

		// When flag is 0, usable requires public, non-final and non-interface; otherwise it is
		// simply the interface bit.
		int flag = ControlFlag.value();
		int modifiers = original.getAccessFlags(modifiersFirst, (char) modifiersSecond, modifiersThird);
		boolean usable = FlagUtil.isInterface(modifiers);
		if (flag == 0) {
			// only public, non-final, non-interface classes can be mirrored
			usable = !usable && !FlagUtil.isFinal(modifiers) && FlagUtil.isPublic(modifiers);
		}
		if (!usable) {
			throw new ProcessingException(original.getName2() + decryptString(10146, 0x1e9bcbd6445e768eL ^ key));
		}

		// The mirror takes the name and the enclosing type of the original TypeInfo that context
		// resolved for the same class name.
		TypeInfo mirror = context.defineClass(defineFirst, original.getName2(),
				original.getEnclosingType((char) superFirst, superSecond, (char) superThird), (short) defineSecond);
		mirror.setParameters(paramsFirst, interfaces, (char) paramsSecond);

		// Field at index 0, typed by a resolved name; the field at index 1 below uses
		// TypeInfo.DEFAULT and then also feeds the member added after it.
		FieldInfo clientField = new FieldInfo(declareFirst, context.forName(decryptString(10074, 0x430ceadd8f7af674L ^ key)),
				(short) declareSecond, decryptString(15362, 0x1db3831ee4b6ed2fL ^ key), (short) declareThird, mirror);
		clientField.setModifiers((char) accessFirst, 2, accessSecond, accessThird);
		mirror.addField(clientField, FieldIndex.of(0), (char) fieldFirst, fieldSecond, (short) fieldThird);

		FieldInfo idField = new FieldInfo(declareFirst, TypeInfo.DEFAULT, (short) declareSecond,
				decryptString(7055, 0x74df9e730acdcaacL ^ key), (short) declareThird, mirror);
		idField.setModifiers((char) accessFirst, 2, accessSecond, accessThird);
		mirror.addField(idField, FieldIndex.of(1), (char) fieldFirst, fieldSecond, (short) fieldThird);

		mirror.addField((short) methodFirst, methodSecond, NodeFactory2.createFromMember(
				decryptString(12359, 0x11fbd68a547e616cL ^ key), idField, bridgeFirst, (byte) bridgeSecond),
				(char) methodThird);
		// Two constructors: one assembled with no parameter list and one taking constructorParams.
		mirror.addConstructor(ClassBuilder.assemble(mirror, (byte) assembleFirst, assembleSecond, assembleThird),
				ctorFirst, ctorSecond);
		mirror.addConstructor(ClassBuilder.assembleWithParameters(constructorParams, null, mirror), ctorFirst,
				ctorSecond);

		// Class.getMethods can throw SecurityException; it is wrapped in ProcessingException so
		// callers see one checked type.
		try {
			addMethods(mirror, (short) membersFirst, (char) membersSecond,
					type.getMethods(), membersThird);
			return mirror;
		} catch (SecurityException e) {
			throw new ProcessingException(errorFirst, errorSecond, (byte) errorThird, e);
		}
	}

	private TypeInfo lookupType(byte keyHigh, Class type, long keyLow)
			throws LoaderException {
		// keyHigh fills the top byte and the low 56 bits of keyLow fill the rest.
		long key = ((long) keyHigh << 56 | keyLow << 8 >>> 8) ^ STRING_KEY;
		String name;
		// For arrays the decrypted suffix is appended once per dimension before the element name
		// is prepended, so int[][] gets two suffixes after the name int.
		if (!type.isArray())
			name = type.getName();
		else {
			StringBuffer buf = new StringBuffer();
			do {
				buf.append(decryptString(21044, 0x400748fffe147fb8L ^ key));
				type = type.getComponentType();
			} while (type.isArray());
			buf.insert(0, type.getName());
			name = buf.toString();
		}

		return context.forName(name);
	}

	private TypeInfo[] resolveTypes(int keyHigh, Class[] types, long keyLow)
			throws LoaderException {
		// The XOR constant and STRING_KEY are folded in here, then the key is split into the byte
		// and 56-bit parts that lookupType repacks.
		long key = ((long) keyHigh << 32 | keyLow << 32 >>> 32) ^ STRING_KEY ^ 0x35f646945d32L;
		int lookupFirst = (int) (key >>> 56);
		long lookupSecond = key << 8 >>> 8;
		TypeInfo[] result = new TypeInfo[types.length];
		// Keeps the order of the input; an empty array gives an empty result.
		for (int i = 0; i < result.length; i++) {
			result[i] = lookupType((byte) lookupFirst, types[i], lookupSecond);
		}
		return result;
	}

	private void addMethods(TypeInfo mirror, short keyHigh, char keyMid,
			Method[] methods, int keyLow) throws ProcessingException,
			LoaderException {
		long key = ((long) keyHigh << 48 | (long) keyMid << 48 >>> 16 | (long) keyLow << 32 >>> 32) ^ STRING_KEY;
		long accessKey = key ^ 0x6a1b4ca275bbL;
		int accessFirst = (int) (accessKey >>> 48);
		int accessSecond = (int) (accessKey << 16 >>> 32);
		int accessThird = (int) (accessKey << 48 >>> 48);
		long addKey = key ^ 0xfc1546cd71cL;
		int addFirst = (int) (addKey >>> 48);
		int addSecond = (int) (addKey << 16 >>> 32);
		int addThird = (int) (addKey << 48 >>> 48);
		long returnKey = key ^ 0x42a155a1734eL;
		int returnFirst = (int) (returnKey >>> 56);
		long returnSecond = returnKey << 8 >>> 8;
		long paramsKey = key ^ 0x1f934b1af620L;
		int paramsFirst = (int) (paramsKey >>> 32);
		long paramsSecond = paramsKey << 32 >>> 32;
		// A nonzero flag ends the loop before any method is added.
		int flag = ControlFlag.value();
		int i = 0;
		while (i < methods.length) {
			Method method = methods[i];
			int modifiersMask = method.getModifiers();
			if (flag != 0)
				break;
			if (keyLow < 0)
				continue;

			// Methods declared by Object, which getMethods includes, are skipped.
			if (method.getDeclaringClass() != Object.class) {
				// With keyHigh non-negative, static methods are skipped and matched becomes the
				// public bit; with keyHigh negative, matched stays the static bit.
				boolean matched = FlagUtil.isStatic(modifiersMask);
				if (keyHigh >= 0) {
					if (matched) {
						i++;
						continue;
					}
					matched = FlagUtil.isPublic(modifiersMask);
				}

				boolean checkVisibility = true;
				if (matched) {
					MethodWriter target = FlagUtil.isAbstract(modifiersMask) ? instanceMembers : staticMembers;
					// Tag.ofIndex(i) records the method's position in the array from getMethods,
					// so the bridged method is tied to that order.
					MethodWriter mirrorMethod = NodeFactory2.createBridged(
							lookupType((byte) returnFirst, method.getReturnType(), returnSecond), method.getName(),
							resolveTypes(paramsFirst, method.getParameterTypes(), paramsSecond), exceptionTypes,
							target, Tag.ofIndex(i), mirror);
					mirrorMethod.setModifiers((char) accessFirst, modifiersMask, accessSecond, accessThird);
					mirror.addField((short) addFirst, addSecond, mirrorMethod, (char) addThird);
					matched = false;
					// After a method is added the visibility check still runs when keyHigh is
					// negative, with matched reset to false.
					checkVisibility = keyHigh < 0;
				} else {
					// A method not added must be private, or protected when keyLow is positive, or
					// a ProcessingException is thrown.
					matched = FlagUtil.isPrivate(modifiersMask);
				}

				if (checkVisibility) {
					if (keyLow > 0 && !matched) {
						matched = FlagUtil.isProtected(modifiersMask);
					}
					if (!matched) {
						throw new ProcessingException(decryptString(8680, 0x78f6eb5a1677a77bL ^ key));
					}
				}
			}
			i++;
		}
	}

	private void addInheritedMembers(short keyHigh, char keyMid, int keyLow, TypeInfo type)
			throws ProcessingException, LoaderException {
		long key = ((long) keyHigh << 48 | (long) keyMid << 48 >>> 16 | (long) keyLow << 32 >>> 32) ^ STRING_KEY;
		long lookupKey = key ^ 0x3f2ea559cf7bL;
		int lookupFirst = (int) (lookupKey >>> 32);
		int lookupSecond = (int) (lookupKey << 32 >>> 48);
		int lookupThird = (int) (lookupKey << 48 >>> 48);
		long assembleKey = key ^ 0x2decb861282cL;
		int assembleFirst = (int) (assembleKey >>> 56);
		int assembleSecond = (int) (assembleKey << 8 >>> 32);
		int assembleThird = (int) (assembleKey << 40 >>> 40);
		long ctorKey = key ^ 0x6e219145cf4dL;
		int ctorFirst = (int) (ctorKey >>> 32);
		long ctorSecond = ctorKey << 32 >>> 32;
		long superKey = key ^ 0x5cfbf39c9241L;
		int superFirst = (int) (superKey >>> 48);
		int superSecond = (int) (superKey << 16 >>> 32);
		int superThird = (int) (superKey << 48 >>> 48);

		// walk up the superclasses until one already has a default constructor
		while (true) {
			// A null enclosing type means the top of the chain, so the walk ends.
			TypeInfo superclass = type.getEnclosingType((char) superFirst, superSecond, (char) superThird);
			if (superclass == null)
				return;

			try {
				// Success means this level already has the constructor, and everything above it is
				// left untouched.
				superclass.findConstructor(null, lookupFirst, lookupSecond, (short) lookupThird);
				return;
			} catch (LoaderException missing) {
				// The missing constructor is added, then the walk continues from this level
				// upward.
				superclass.addConstructor(ClassBuilder.assemble(superclass, (byte) assembleFirst, assembleSecond,
						assembleThird), ctorFirst, ctorSecond);
				type = superclass;
			}
		}
	}

	private static Exception unchanged(Exception e) {
		return e;
	}

	/**
	 * Reads a modified-UTF-8 style encoding into at most one char per input byte: values below 192
	 * are copied as they are, 192-223 start a two-byte char and 224 or more a three-byte char;
	 * 0xC3 0xA9 gives (3<<6)|0x29 = 0xE9.
	 */
	private static String decodeModifiedUtf8(byte[] bytes) {
		char[] chars = new char[bytes.length];
		int out = 0;
		for (int pos = 0; pos < chars.length; pos++) {
			int value = 0xff & bytes[pos];
			if (value < 192) {
				chars[out++] = (char) value;
				continue;
			}
			if (value < 224)
				chars[out++] = (char) (((value & 0x1f) << 6) | (0x3f & bytes[++pos]));
			else if (pos < chars.length - 2) {
				chars[out++] = (char) (((value & 0xf) << 12)
						| ((0x3f & bytes[++pos]) << 6) | (0x3f & bytes[++pos]));
			}
		}

		return new String(chars, 0, out);
	}

	private static String decryptString(int id, long seedSlice) {
		try {
			// The table slot is id XOR the low 15 bits of seedSlice XOR 0x479b, and it must fall
			// within 0-18.
			int index = id ^ (int) (seedSlice & 0x7fffL) ^ 0x479b;
			if (DECRYPTED_STRINGS[index] == null) {
				Object[] cipherState;
				try {
					// The autoboxed thread id is the cache key, so each thread builds its cipher
					// objects once.
					Long threadId = Thread.currentThread().getId();
					cipherState = (Object[]) CIPHER_CACHE.get(threadId);
					if (cipherState == null) {
						cipherState = new Object[3];
						cipherState[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
						cipherState[1] = SecretKeyFactory.getInstance("DES");
						cipherState[2] = new IvParameterSpec(new byte[8]);
						CIPHER_CACHE.put(threadId, cipherState);
					}
				} catch (Exception e) {
					throw new RuntimeException("selrovo/eo", e);
				}
				// Key bytes are taken from seedSlice in the same big-endian order as in the static
				// block.
				byte[] keyData = new byte[8];
				keyData[0] = (byte) (seedSlice >>> 56);
				for (int i = 1; i < 8; i++) {
					keyData[i] = (byte) (seedSlice << i * 8 >>> 56);
				}
				DESKeySpec spec = new DESKeySpec(keyData);
				SecretKey skey = ((SecretKeyFactory) cipherState[1]).generateSecret(spec);
				((Cipher) cipherState[0]).init(Cipher.DECRYPT_MODE, skey, (IvParameterSpec) cipherState[2]);
				byte[] encryptedBytes = ENCRYPTED_STRINGS[index].getBytes("ISO-8859-1");
				// The result is cached, so later calls with the same slot skip decryption.
				DECRYPTED_STRINGS[index] = decodeModifiedUtf8(((Cipher) cipherState[0]).doFinal(encryptedBytes));
			}
			return DECRYPTED_STRINGS[index];
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * The unchecked cast to T is erased at runtime, so a checked Throwable escapes without being
	 * declared; the return type lets callers write throw sneakyThrow(e).
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
