package selrovo;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Factory methods for {@link MethodWriter} entries. Code in this class refers to string pool
 * indices by number, and the real text is decrypted on demand from the {@code strings} table
 * by {@link #decryptString}. The decoded string depends on the call site.
 */
public class NodeFactory2 {
	public static MethodWriter create(String name, TypeInfo declaringType, byte k1, long k2)
			throws ProcessingException {
		long packed = (long) k1 << 56 | k2 << 8 >>> 8;
		long key = (packed ^ seed) ^ 0x2B7BA8C607A6L;
		byte i = (byte) (int) (key >>> 56);
		int n = (int) (key << 8 >>> 32);
		int m = (int) (key << 40 >>> 40);
		return createChecked(i, name, n, m, declaringType, null, null);
	}

	/** Builds a method entry, registering a check first when {@code checkMethod} is given. */
	public static MethodWriter createChecked(byte k1, String name, int k2, int k3,
			TypeInfo declaringType, String checkTarget, String checkMethod) throws ProcessingException {
		try {
			long packed = (long) k1 << 56 | (long) k2 << 32 >>> 8 | (long) k3 << 40 >>> 40;
			long key = packed ^ seed;

			long local5 = key ^ 0x5CCB0A011419L;
			int n = (int) (local5 >>> 48);
			int n1 = (int) (local5 << 16 >>> 32);
			int m = (int) (local5 << 48 >>> 48);

			long local6 = key ^ 0x3142C7227492L;
			int n2 = (int) (local6 >>> 48);
			int n3 = (int) (local6 << 16 >>> 32);
			int n4 = (int) (local6 << 48 >>> 48);

			long local8 = key ^ 0x1843137C60F1L;
			int n5 = (int) (local8 >>> 32);
			int n6 = (int) (local8 << 32 >>> 48);
			int i5 = (int) (local8 << 48 >>> 48);

			long local7 = key ^ 0x5A4E907576B1L;
			int n10 = (int) (local7 >>> 32);
			int i7 = (int) (local7 << 32 >>> 48);
			int i8 = (int) (local7 << 48 >>> 48);
			BytecodeBuilder builder = new BytecodeBuilder((short) n2, n3, declaringType, (char) n4);

			try {
				if (checkMethod != null)
					builder.addCheck(n10, checkTarget, checkMethod, i7, i8);

				BaseType found = builder.find(n5, name, (char) n6, (char) i5);

				if (k1 < 0)
					return (MethodWriter) found;

				if (found instanceof MethodWriter)
					return (MethodWriter) found;
			}
			catch (VisitException e) {
				throw new ProcessingException((short) n, n1, (char) m, e);
			}

			throw new ProcessingException(decryptString(851, 0x40BFCD7BB1F37AC5L ^ key));
		}
		catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public static MethodWriter createWithArgs(TypeInfo returnType, String name, TypeInfo[] parameterTypes,
			TypeInfo[] exceptionTypes, String body, TypeInfo declaringType) throws ProcessingException {
		long long1 = seed;
		long l = long1 ^ 0xAFBD11603D5L;
		long l2 = l ^ 0x7749CD11C0FL;
		int n1 = (int) (l2 >>> 32);
		short n6 = (short) (int) (l2 << 32 >>> 48);
		short m = (short) (int) (l2 << 48 >>> 48);
		return createNode(n1, n6, 1, returnType, name, parameterTypes, exceptionTypes, body, declaringType, m);
	}

	public static MethodWriter createNode(int k1, short k2, int modifiers, TypeInfo returnType,
		String name, TypeInfo[] parameterTypes, TypeInfo[] exceptionTypes,
		String body, TypeInfo declaringType, short k3) throws ProcessingException {
		long packed = (long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48;
		long key = packed ^ seed;
		long l = key ^ 0x1C3284B41B3AL;
		int n1 = (int) (l >>> 48);
		int n2 = (int) (l << 16 >>> 48);
		int m = (int) (l << 32 >>> 32);
		l = key ^ 0x5FAC7E98AB64L;
		int n3 = (int) (l >>> 48);
		int n4 = (int) (l << 16 >>> 32);
		int n5 = (int) (l << 48 >>> 48);
		l = key ^ 0x65EE215656C0L;
		int n6 = (int) (l >>> 32);
		int n7 = (int) (l << 32 >>> 48);
		int i9 = (int) (l << 48 >>> 48);
		long l8 = key ^ 0x413788520D8DL;
		int n8 = (int) (l8 >>> 32);
		int i10 = (int) (l8 << 32 >>> 48);
		int i11 = (int) (l8 << 48 >>> 48);
		l8 = key ^ 0x1C1133A02A35L;
		int n9 = (int) (l8 >>> 32);
		int i12 = (int) (l8 << 32 >>> 48);
		int i13 = (int) (l8 << 48 >>> 48);
		MethodWriter method;
		try {
			method = new MethodWriter(n8, returnType, name, (char) i10, parameterTypes, i11, declaringType);
			method.setModifiers((char) n3, modifiers, n4, n5);
			method.setAccess(n9, i12, exceptionTypes, i13);
			method.setSignature(n6, (char) n7, i9, body);
		}
		catch (LoaderException e) {
			throw new ProcessingException(e, (char) n1, (short) n2, m);
		}

		return method;
	}

	public static MethodWriter createCopy(MethodWriter source, TypeInfo declaringType, ChainedStringMap classNames)
			throws ProcessingException {
		long long1 = seed;
		long l = long1 ^ 0x978C044AC42L;
		long l2 = l ^ 0x6034A21E6104L;
		long l3 = l2 >>> 16;
		int m = (int) (l2 << 48 >>> 48);
		return new MethodWriter(source, declaringType, l3, classNames, (short) m);
	}

	public static MethodWriter createNamed(MethodWriter method, String name, TypeInfo declaringType, ChainedStringMap classNames)
			throws ProcessingException {
		long long1 = seed;
		long l2 = long1 ^ 0x6A42D5E27906L;
		long l3 = l2 ^ 0x30EB7B8B440L;
		long l4 = l3 >>> 16;
		int i5 = (int) (l3 << 48 >>> 48);
		long l6 = l2 ^ 0x7CF4FD1618DFL;
		int n7 = (int) (l6 >>> 32);
		int i8 = (int) (l6 << 32 >>> 48);
		int i9 = (int) (l6 << 48 >>> 48);
		method = new MethodWriter(method, declaringType, l4, classNames, (short) i5);
		method.setNamed(n7, name, (short) i8, (short) i9);
		return method;
	}

	public static MethodWriter createPlain(TypeInfo returnType, String name, TypeInfo[] parameterTypes,
			TypeInfo[] exceptionTypes, TypeInfo declaringType) throws LoaderException {
		long tmp = seed;
		long key = tmp ^ 0x6F475439C5CEL;
		long l5 = key ^ 0x2774F1601E45L;
		int i5 = (int) (l5 >>> 32);
		int n5 = (int) (l5 << 32 >>> 48);
		int i6 = (int) (l5 << 48 >>> 48);
		long l6 = key ^ 0x7A524A9239FDL;
		int n6 = (int) (l6 >>> 32);
		int n7 = (int) (l6 << 32 >>> 48);
		int i9 = (int) (l6 << 48 >>> 48);
		MethodWriter method = new MethodWriter(i5, returnType, name, (char) n5, parameterTypes, i6, declaringType);
		method.setAccess(n6, n7, exceptionTypes, i9);
		return method;
	}

	/**
	 * Builds a public method named {@code name} whose body accesses the given field,
	 * through {@code this} unless the field's owner flags mark it static.
	 */
	public static MethodWriter createFromMember(String name, FieldInfo field, long k1, byte k2)
			throws ProcessingException {
		try {
			long key = ((k1 << 8 | (long) k2 << 56 >>> 56)) ^ seed;
			long l = key ^ 0x74570CFB79F9L;
			int n1 = (int) (l >>> 48);
			int n2 = (int) (l << 16 >>> 48);
			int n3 = (int) (l << 32 >>> 32);

			long l2 = key ^ 0x7A14E11F88D9L;
			int n4 = (int) (l2 >>> 32);
			int i5 = (int) (l2 << 32 >>> 48);
			int i6 = (int) (l2 << 48 >>> 48);

			long l3 = key ^ 0x75AE23ACB212L;
			int n5 = (int) (l3 >>> 32);
			int n6 = (int) (l3 << 32 >>> 40);
			int i8 = (int) (l3 << 56 >>> 56);
			ClassFile fieldInfo = field.getOwner();
			String fieldDescriptor = fieldInfo.getDescriptor();
			String methodDescriptor = decryptString(11977, 0x119CAEBE053DF953L ^ key) + fieldDescriptor;
			ConstantPool2 pool = fieldInfo.getConstantPool();
			MemberInfo methodinfo = new MemberInfo(pool, name, methodDescriptor);
			methodinfo.setAccessFlags(1);
			CodeWriter bytecode = new CodeWriter(pool, 2, 1);

			try {
				String fieldName = fieldInfo.getName();

				if ((fieldInfo.getAccessFlags() & 8) == 0) {
					bytecode.emitConst(0);
					bytecode.emitVirtual(CodeWriter.SCOPE, fieldName, fieldDescriptor);
				} else {
					bytecode.emitSpecial(CodeWriter.SCOPE, fieldName, fieldDescriptor);
				}

				bytecode.emitInvoke(field.getCodeBody());
			}
			catch (LoaderException e) {
				throw new ProcessingException(e, (char) n1, (short) n2, n3);
			}

			CodeAttribute2 codeAttribute = bytecode.build(n5, n6, (byte) i8);
			methodinfo.insertCodeAttribute(n4, (char) i5, codeAttribute, (char) i6);
			TypeInfo declaringType = field.getDeclaringType();
			return new MethodWriter(methodinfo, declaringType);
		}
		catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * Builds a public method named {@code name} taking one argument and storing it into the
	 * given field, through {@code this} unless the field's owner flags mark it static.
	 */
	public static MethodWriter createFromMemberStatic(String name, FieldInfo field, short k1,
		char k2, int k3) throws ProcessingException {
		try {
			long key = (((long) k1 << 48) | ((long) k2 << 48 >>> 16) | ((long) k3 << 32 >>> 32)) ^ seed;
			long l = key ^ 0x77608CD8D9CBL;
			int n1 = (int) (l >>> 48);
			int n2 = (int) (l << 16 >>> 32);
			int m = (int) (l << 48 >>> 48);
			l = key ^ 0x781194B138A0L;
			int n3 = (int) (l >>> 48);
			int n4 = (int) (l << 16 >>> 48);
			int n5 = (int) (l << 32 >>> 32);
			l = key ^ 0x76527955C980L;
			int n6 = (int) (l >>> 32);
			int n7 = (int) (l << 32 >>> 48);
			int i9 = (int) (l << 48 >>> 48);
			l = key ^ 0x79E8BBE6F34BL;
			int n8 = (int) (l >>> 32);
			int i10 = (int) (l << 32 >>> 40);
			int i11 = (int) (l << 56 >>> 56);
			ClassFile fieldInfo = field.getOwner();
			String fieldDescriptor = fieldInfo.getDescriptor();
			String methodDescriptor = "(" + fieldDescriptor + decryptString(6348,
				0x1B098F25E3CD8E0CL ^ key);
			ConstantPool2 pool = fieldInfo.getConstantPool();
			MemberInfo methodinfo = new MemberInfo(pool, name, methodDescriptor);
			methodinfo.setAccessFlags(1);
			CodeWriter bytecode = new CodeWriter(pool, 3, 3);
			try {
				String fieldName = fieldInfo.getName();

				if ((fieldInfo.getAccessFlags() & 8) == 0) {
					bytecode.emitConst(0);
					bytecode.emitLocal(1, (short) n1, n2, field.getCodeBody(), (short) m);
					bytecode.emitField(CodeWriter.SCOPE, fieldName, fieldDescriptor);
				} else {
					bytecode.emitLocal(1, (short) n1, n2, field.getCodeBody(), (short) m);
					bytecode.emitStaticField(CodeWriter.SCOPE, fieldName, fieldDescriptor);
				}

				bytecode.emitInvoke((TypeInfo) null);
			}
			catch (LoaderException e) {
				throw new ProcessingException(e, (char) n3, (short) n4, n5);
			}

			CodeAttribute2 codeAttribute = bytecode.build(n8, i10, (byte) i11);
			methodinfo.insertCodeAttribute(n6, (char) n7, codeAttribute, (char) i9);
			TypeInfo declaringType = field.getDeclaringType();
			return new MethodWriter(methodinfo, declaringType);
		}
		catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public static MethodWriter createBridged(TypeInfo returnType, String name, TypeInfo[] parameterTypes,
		TypeInfo[] exceptionTypes, MethodWriter target, Tag tag, TypeInfo declaringType) throws ProcessingException {
		long key = seed;
		long l2 = key ^ 0x4DAEBB867B58L;
		l2 ^= 0x403C735EE989L;
		int n3 = (int) (l2 >>> 56);
		int i4 = (int) (l2 << 8 >>> 32);
		int i5 = (int) (l2 << 40 >>> 40);
		return EncryptedStrings.buildReference(returnType, (byte) n3, name, i4, parameterTypes, exceptionTypes, target, tag, i5,
				declaringType);
	}

	/**
	 * Builds a method in {@code declaringType}'s pool with the same name, descriptor and access
	 * flags as {@code target}, whose body calls the original method.
	 */
	public static MethodWriter createWrapped(MethodWriter target, int k1, char k2, int k3, TypeInfo declaringType) throws ProcessingException {
		long key = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ seed;
		long l = key ^ 0x124A2FAA4F2BL;
		int n1 = (int) (l >>> 48);
		int n2 = (int) (l << 16 >>> 48);
		int n3 = (int) (l << 32 >>> 32);
		l = key ^ 0x77ED146592D1L;
		long l2 = l >>> 16;
		int m = (int) (l << 48 >>> 48);

		try {
			return buildWrapped(l2, (char) m, target, declaringType);
		}
		catch (LoaderException e) {
			throw new ProcessingException(e, (char) n1, (short) n2, n3);
		}
	}

	private static MethodWriter buildWrapped(long k1, char k2, MethodWriter target,
			TypeInfo declaringType) throws ProcessingException, LoaderException {
		try {
			long key = ((k1 << 16 | (long) k2 << 48 >>> 48)) ^ seed;
			long l2 = key ^ 0x6E5D436AF54DL;
			int n1 = (int) (l2 >>> 48);
			int n2 = (int) (l2 << 16 >>> 32);
			int n3 = (int) (l2 << 48 >>> 48);

			long part = key ^ 0x110CD5DB4E4BL;
			int n4 = (int) (part >>> 48);
			long l3 = part << 16 >>> 16;
			part = key ^ 0x6F6FB6E7E506L;
			int n5 = (int) (part >>> 32);
			int n6 = (int) (part << 32 >>> 48);
			int m = (int) (part << 48 >>> 48);

			part = key ^ 0x1DD4277682EBL;
			long l4 = part >>> 16;
			int i8 = (int) (part << 48 >>> 48);

			part = key ^ 0x60D57454DFCDL;
			int n7 = (int) (part >>> 32);
			int n8 = (int) (part << 32 >>> 40);
			int n9 = (int) (part << 56 >>> 56);
			part = key ^ 0x7374AE014412L;
			int n10 = (int) (part >>> 48);
			int n11 = (int) (part << 16 >>> 32);
			int n12 = (int) (part << 48 >>> 48);
			part = key ^ 0x53A857C88181L;
			int n13 = (int) (part >>> 56);
			int n14 = (int) (part << 8 >>> 32);
			int n15 = (int) (part << 40 >>> 40);
			part = key ^ 0x49BAFB992624L;
			int i12 = (int) (part >>> 56);
			int n16 = (int) (part << 8 >>> 32);
			int n17 = (int) (part << 40 >>> 40);
			part = key ^ 0xCD56FFAB7D1L;
			int n19 = (int) (part >>> 32);
			int n20 = (int) (part << 32 >>> 48);
			int n21 = (int) (part << 48 >>> 48);
			part = key ^ 0x4FFB0C14C976L;
			int n22 = (int) (part >>> 48);
			int n23 = (int) (part << 16 >>> 48);
			int n24 = (int) (part << 32 >>> 32);
			MemberInfo original = target.getMemberInfo();
			String name = original.getName();
			String descriptor = original.getDescriptor();
			String[] flags = BaseType.getStrings();
			ConstantPool2 pool = declaringType.lookup((short) n10, n11, (short) n12).getConstantPool();
			MemberInfo copy = new MemberInfo(pool, name, descriptor);
			copy.setAccessFlags(original.getAccessFlags());
			Expression expression = original.getCodeAttribute(n19, (short) n20, n21);

			if (expression != null) {
				copy.insertAttribute(l4, (Expression) expression.copy(pool, null,
						(byte) n13, n14, n15), (short) i8);
			}

			CodeWriter bytecode = new CodeWriter(pool, 0, 0);
			int staticFlag = FlagUtil.isStatic(target.getFlags()) ? 1 : 0;
			TypeInfo ownerType = target.getOwnerType();
			TypeInfo[] params = target.getParams();
			int slots;
			boolean skipTail = false;

			if (flags != null) {
				slots = staticFlag;
				bytecode.emitLoad((short) n4, ownerType, name, l3, descriptor);
			} else if (staticFlag != 0) {
				slots = bytecode.emitFrame((char) n22, (char) n23, n24, params, 0);
				bytecode.emitInvokeStatic((byte) i12, n16, ownerType, n17, name, descriptor);
				skipTail = k2 < '\0';
			} else {
				bytecode.emitLocal(0, (short) n1, n2, ownerType, (short) n3);
				slots = bytecode.emitFrame((char) n22, (char) n23, n24, params, 1);
				bytecode.emitLoad((short) n4, ownerType, name, l3, descriptor);
			}

			if (!skipTail) {
				bytecode.emitInvoke(target.getBodyInfo());
				slots++;
				bytecode.setMaxLocals(slots);
			}

			int maxStack = slots;

			if (flags == null) {
				maxStack = maxStack < 2 ? 2 : slots;
			}

			bytecode.setMaxStack(maxStack);
			CodeAttribute2 codeAttribute = bytecode.build(n7, n8, (byte) n9);
			copy.insertCodeAttribute(n5, (char) n6, codeAttribute, (char) m);
			return new MethodWriter(copy, declaringType);
		}
		catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * Decrypts (and caches) the string-pool entry at the de-obfuscated index.
	 */
	private static String decryptString(int i, long l) {
		try {
			i = (int) (i ^ (l & 0x7FFFL) ^ 0x2A81);

			if (decodedCache[i] == null) {
				Object[] aobj;

				try {
					Long long1 = Thread.currentThread().getId();
					aobj = (Object[]) threadCiphers.get(long1);

					if (aobj == null) {
						aobj = new Object[3];
						aobj[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
						aobj[1] = SecretKeyFactory.getInstance("DES");
						aobj[2] = new IvParameterSpec(new byte[8]);
						threadCiphers.put(long1, aobj);
					}
				} catch (Exception exception) {
					throw new RuntimeException("selrovo/fx", exception);
				}

				byte[] abyte1 = new byte[8];
				abyte1[0] = (byte) (int) (l >>> 56);

				// Assemble key bytes from each byte of the 64-bit value
				for (int j = 1; j < 8; j++) {
					abyte1[j] = (byte) (int) (l << j * 8 >>> 56);
				}

				DESKeySpec dESKeySpec = new DESKeySpec(abyte1);
				SecretKey secretkey = ((SecretKeyFactory) aobj[1]).generateSecret(dESKeySpec);
				((Cipher) aobj[0]).init(2, secretkey, (IvParameterSpec) aobj[2]);
				byte[] abyte0 = strings[i].getBytes("ISO-8859-1");
				String s = decodeUtf8(((Cipher) aobj[0]).doFinal(abyte0));
				decodedCache[i] = s;
			}

			return decodedCache[i];
		}
		catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/** Encrypted string pool: ISO-8859-1 -> DES/CBC/PKCS5 ciphertext, decoded on demand. */
	private static final String[] strings;

	/** In-memory cache of decrypted strings, indexed by the de-obfuscated pool index. */
	private static final String[] decodedCache;

	/** Per-thread (cipher, key-factory, IV) cache. */
	private static final Map threadCiphers;

	/** Per-class key that the call-site keys are mixed with. */
	private static final long seed;

	/**
	 * Decrypts the string table; each encrypted entry is preceded by its length as a char.
	 */
	static {
		try {
			seed = CachedBitKey.create(1205554326248813786L, 5840896015344600564L, null)
					.mix(198277595101359L);
			long l = seed ^ 0x6009D9FE807CL;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
			byte[] abyte1 = new byte[8];
			abyte1[0] = (byte) (int) (l >>> 56);

			for (int j = 1; j < 8; j++) {
				abyte1[j] = (byte) (int) (l << j * 8 >>> 56);
			}

			DESKeySpec dESKeySpec = new DESKeySpec(abyte1);
			SecretKey secretkey = secretKeyFactory.generateSecret(dESKeySpec);
			cipher.init(2, secretkey, new IvParameterSpec(new byte[8]));
			String[] strings2 = new String[3];
			int l2 = 0;
			String s = "";
			int length = "".length();
			char len = ' ';
			int k = -1;

			while (true) {
				k++;
				String s1 = s.substring(k, k + len);
				byte[] abyte0 = s1.getBytes("ISO-8859-1");
				String s2 = decodeUtf8(cipher.doFinal(abyte0));
				s2 = s2.intern();
				strings2[l2++] = s2;

				if ((k += len) >= length) {
					break;
				}

				len = s.charAt(k);
			}

			strings = strings2;
			decodedCache = new String[3];
			threadCiphers = new HashMap(13);
		}
		catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/** Decodes (modified) UTF-8 bytes into a string. */
	private static String decodeUtf8(byte[] src) {
		int j = 0;
		char[] ac = new char[src.length];

		for (int i = 0, n = ac.length; i < n; i++) {
			int b = src[i] & 0xFF;

			if (b < 192) {
				ac[j++] = (char) b;

			} else if (b < 224) {
				char c = (char) ((b & 31) << 6);
				i++;
				c = (char) (c | (char) (src[i] & 63));
				ac[j++] = c;

			} else if (i < n - 2) {
				char c = (char) ((b & 15) << 12);
				i++;
				c = (char) (c | (char) ((src[i] & 63) << 6));
				i++;
				c = (char) (c | (char) (src[i] & 63));
				ac[j++] = c;
			}
		}

		return new String(ac, 0, j);
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
