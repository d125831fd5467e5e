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
	public static MethodWriter create(String name, TypeInfo variableinfo, byte paramByte, long paramLong)
			throws ProcessingException {
		long tmp = (long) paramByte << 56 | paramLong << 8 >>> 8;
		long l = (tmp ^ seed) ^ 0x2B7BA8C607A6L;
		byte i = (byte) (int) (l >>> 56);
		int n = (int) (l << 8 >>> 32);
		int m = (int) (l << 40 >>> 40);
		return createChecked(i, name, n, m, variableinfo, null, null);
	}

	/** Builds a method entry, registering a check first when {@code paramString3} is given. */
	public static MethodWriter createChecked(byte paramByte, String name, int paramInt1, int paramInt2,
			TypeInfo variableinfo, String paramString2, String paramString3) throws ProcessingException {
		try {
			long tmp = (long) paramByte << 56 | (long) paramInt1 << 32 >>> 8 | (long) paramInt2 << 40 >>> 40;
			long long1 = tmp ^ seed;

			long local5 = long1 ^ 0x5CCB0A011419L;
			int n = (int) (local5 >>> 48);
			int n1 = (int) (local5 << 16 >>> 32);
			int m = (int) (local5 << 48 >>> 48);

			long local6 = long1 ^ 0x3142C7227492L;
			int n2 = (int) (local6 >>> 48);
			int n3 = (int) (local6 << 16 >>> 32);
			int n4 = (int) (local6 << 48 >>> 48);

			long local8 = long1 ^ 0x1843137C60F1L;
			int n5 = (int) (local8 >>> 32);
			int n6 = (int) (local8 << 32 >>> 48);
			int i5 = (int) (local8 << 48 >>> 48);

			long local7 = long1 ^ 0x5A4E907576B1L;
			int n10 = (int) (local7 >>> 32);
			int i7 = (int) (local7 << 32 >>> 48);
			int i8 = (int) (local7 << 48 >>> 48);
			BytecodeBuilder builder = new BytecodeBuilder((short) n2, n3, variableinfo, (char) n4);

			try {
				if (paramString3 != null)
					builder.addCheck(n10, paramString2, paramString3, i7, i8);

				BaseType basetype = builder.find(n5, name, (char) n6, (char) i5);

				if (paramByte < 0)
					return (MethodWriter) basetype;

				if (basetype instanceof MethodWriter)
					return (MethodWriter) basetype;
			}
			catch (VisitException e) {
				throw new ProcessingException((short) n, n1, (char) m, e);
			}

			throw new ProcessingException(decryptString(851, 0x40BFCD7BB1F37AC5L ^ long1));
		}
		catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public static MethodWriter createWithArgs(TypeInfo variableinfo, String paramString2, TypeInfo[] paramArrayOfTypeInfo,
			TypeInfo[] paramArrayOfTypeInfo2, String paramString3, TypeInfo variableinfo2) throws ProcessingException {
		long long1 = seed;
		long l = long1 ^ 0xAFBD11603D5L;
		long l2 = l ^ 0x7749CD11C0FL;
		int n1 = (int) (l2 >>> 32);
		short n6 = (short) (int) (l2 << 32 >>> 48);
		short m = (short) (int) (l2 << 48 >>> 48);
		return createNode(n1, n6, 1, variableinfo, paramString2, paramArrayOfTypeInfo, paramArrayOfTypeInfo2, paramString3, variableinfo2, m);
	}

	public static MethodWriter createNode(int paramInt1, short paramShort, int paramInt2, TypeInfo variableinfo,
		String paramString2, TypeInfo[] paramArrayOfTypeInfo, TypeInfo[] paramArrayOfTypeInfo2,
		String paramString3, TypeInfo variableinfo2, short paramShort2) throws ProcessingException {
		long tmp = (long) paramInt1 << 32 | (long) paramShort << 48 >>> 32 | (long) paramShort2 << 48 >>> 48;
		long long1 = tmp ^ seed;
		long l = long1 ^ 0x1C3284B41B3AL;
		int n1 = (int) (l >>> 48);
		int n2 = (int) (l << 16 >>> 48);
		int m = (int) (l << 32 >>> 32);
		l = long1 ^ 0x5FAC7E98AB64L;
		int n3 = (int) (l >>> 48);
		int n4 = (int) (l << 16 >>> 32);
		int n5 = (int) (l << 48 >>> 48);
		l = long1 ^ 0x65EE215656C0L;
		int n6 = (int) (l >>> 32);
		int n7 = (int) (l << 32 >>> 48);
		int i9 = (int) (l << 48 >>> 48);
		long l8 = long1 ^ 0x413788520D8DL;
		int n8 = (int) (l8 >>> 32);
		int i10 = (int) (l8 << 32 >>> 48);
		int i11 = (int) (l8 << 48 >>> 48);
		l8 = long1 ^ 0x1C1133A02A35L;
		int n9 = (int) (l8 >>> 32);
		int i12 = (int) (l8 << 32 >>> 48);
		int i13 = (int) (l8 << 48 >>> 48);
		MethodWriter methodwriter;
		try {
			methodwriter = new MethodWriter(n8, variableinfo, paramString2, (char) i10, paramArrayOfTypeInfo, i11, variableinfo2);
			methodwriter.setModifiers((char) n3, paramInt2, n4, n5);
			methodwriter.setAccess(n9, i12, paramArrayOfTypeInfo2, i13);
			methodwriter.setSignature(n6, (char) n7, i9, paramString3);
		}
		catch (LoaderException linkageexception) {
			throw new ProcessingException(linkageexception, (char) n1, (short) n2, m);
		}

		return methodwriter;
	}

	public static MethodWriter createCopy(MethodWriter methodwriter, TypeInfo variableinfo, ChainedStringMap chainedstringmap)
			throws ProcessingException {
		long long1 = seed;
		long l = long1 ^ 0x978C044AC42L;
		long l2 = l ^ 0x6034A21E6104L;
		long l3 = l2 >>> 16;
		int m = (int) (l2 << 48 >>> 48);
		return new MethodWriter(methodwriter, variableinfo, l3, chainedstringmap, (short) m);
	}

	public static MethodWriter createNamed(MethodWriter methodwriter, String name, TypeInfo variableinfo, ChainedStringMap chainedstringmap)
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
		methodwriter = new MethodWriter(methodwriter, variableinfo, l4, chainedstringmap, (short) i5);
		methodwriter.setNamed(n7, name, (short) i8, (short) i9);
		return methodwriter;
	}

	public static MethodWriter createPlain(TypeInfo variableinfo, String paramString2, TypeInfo[] paramArrayOfTypeInfo,
			TypeInfo[] paramArrayOfTypeInfo2, TypeInfo variableinfo2) throws LoaderException {
		long tmp = seed;
		long long1 = tmp ^ 0x6F475439C5CEL;
		long l5 = long1 ^ 0x2774F1601E45L;
		int i5 = (int) (l5 >>> 32);
		int n5 = (int) (l5 << 32 >>> 48);
		int i6 = (int) (l5 << 48 >>> 48);
		long l6 = long1 ^ 0x7A524A9239FDL;
		int n6 = (int) (l6 >>> 32);
		int n7 = (int) (l6 << 32 >>> 48);
		int i9 = (int) (l6 << 48 >>> 48);
		MethodWriter methodwriter = new MethodWriter(i5, variableinfo, paramString2, (char) n5, paramArrayOfTypeInfo, i6, variableinfo2);
		methodwriter.setAccess(n6, n7, paramArrayOfTypeInfo2, i9);
		return methodwriter;
	}

	/**
	 * Builds a public method named {@code name} whose body accesses the given field,
	 * through {@code this} unless the field's owner flags mark it static.
	 */
	public static MethodWriter createFromMember(String name, FieldInfo creatorinfo, long bits, byte paramByte)
			throws ProcessingException {
		try {
			long long1 = ((bits << 8 | (long) paramByte << 56 >>> 56)) ^ seed;
			long l = long1 ^ 0x74570CFB79F9L;
			int n1 = (int) (l >>> 48);
			int n2 = (int) (l << 16 >>> 48);
			int n3 = (int) (l << 32 >>> 32);

			long l2 = long1 ^ 0x7A14E11F88D9L;
			int n4 = (int) (l2 >>> 32);
			int i5 = (int) (l2 << 32 >>> 48);
			int i6 = (int) (l2 << 48 >>> 48);

			long l3 = long1 ^ 0x75AE23ACB212L;
			int n5 = (int) (l3 >>> 32);
			int n6 = (int) (l3 << 32 >>> 40);
			int i8 = (int) (l3 << 56 >>> 56);
			ClassFile classfile = creatorinfo.getOwner();
			String s1 = classfile.getDescriptor();
			String s2 = decryptString(11977, 0x119CAEBE053DF953L ^ long1) + s1;
			ConstantPool2 constantpool = classfile.getConstantPool();
			MemberInfo methodinfo = new MemberInfo(constantpool, name, s2);
			methodinfo.setAccessFlags(1);
			CodeWriter bytecode = new CodeWriter(constantpool, 2, 1);

			try {
				String s3 = classfile.getName();

				if ((classfile.getAccessFlags() & 8) == 0) {
					bytecode.emitConst(0);
					bytecode.emitVirtual(CodeWriter.SCOPE, s3, s1);
				} else {
					bytecode.emitSpecial(CodeWriter.SCOPE, s3, s1);
				}

				bytecode.emitInvoke(creatorinfo.getCodeBody());
			}
			catch (LoaderException linkageexception) {
				throw new ProcessingException(linkageexception, (char) n1, (short) n2, n3);
			}

			CodeAttribute2 abyte0 = bytecode.build(n5, n6, (byte) i8);
			methodinfo.insertCodeAttribute(n4, (char) i5, abyte0, (char) i6);
			TypeInfo variableinfo = creatorinfo.getDeclaringType();
			return new MethodWriter(methodinfo, variableinfo);
		}
		catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * Builds a public method named {@code name} taking one argument and storing it into the
	 * given field, through {@code this} unless the field's owner flags mark it static.
	 */
	public static MethodWriter createFromMemberStatic(String name, FieldInfo creatorinfo, short paramShort,
		char c, int paramInt) throws ProcessingException {
		try {
			long key = (((long) paramShort << 48) | ((long) c << 48 >>> 16) | ((long) paramInt << 32 >>> 32)) ^ seed;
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
			ClassFile classfile = creatorinfo.getOwner();
			String s2 = classfile.getDescriptor();
			String s3 = "(" + s2 + decryptString(6348,
				0x1B098F25E3CD8E0CL ^ key);
			ConstantPool2 constantpool = classfile.getConstantPool();
			MemberInfo methodinfo = new MemberInfo(constantpool, name, s3);
			methodinfo.setAccessFlags(1);
			CodeWriter bytecode = new CodeWriter(constantpool, 3, 3);
			try {
				String s5 = classfile.getName();

				if ((classfile.getAccessFlags() & 8) == 0) {
					bytecode.emitConst(0);
					bytecode.emitLocal(1, (short) n1, n2, creatorinfo.getCodeBody(), (short) m);
					bytecode.emitField(CodeWriter.SCOPE, s5, s2);
				} else {
					bytecode.emitLocal(1, (short) n1, n2, creatorinfo.getCodeBody(), (short) m);
					bytecode.emitStaticField(CodeWriter.SCOPE, s5, s2);
				}

				bytecode.emitInvoke((TypeInfo) null);
			}
			catch (LoaderException linkageexception) {
				throw new ProcessingException(linkageexception, (char) n3, (short) n4, n5);
			}

			CodeAttribute2 abyte0 = bytecode.build(n8, i10, (byte) i11);
			methodinfo.insertCodeAttribute(n6, (char) n7, abyte0, (char) i9);
			TypeInfo variableinfo = creatorinfo.getDeclaringType();
			return new MethodWriter(methodinfo, variableinfo);
		}
		catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public static MethodWriter createBridged(TypeInfo variableinfo, String paramString2, TypeInfo[] paramArrayOfTypeInfo,
		TypeInfo[] paramArrayOfTypeInfo2, MethodWriter methodwriter, Tag intref, TypeInfo variableinfo2) throws ProcessingException {
		long long1 = seed;
		long l2 = long1 ^ 0x4DAEBB867B58L;
		l2 ^= 0x403C735EE989L;
		int n3 = (int) (l2 >>> 56);
		int i4 = (int) (l2 << 8 >>> 32);
		int i5 = (int) (l2 << 40 >>> 40);
		return EncryptedStrings.buildReference(variableinfo, (byte) n3, paramString2, i4, paramArrayOfTypeInfo, paramArrayOfTypeInfo2, methodwriter, intref, i5,
				variableinfo2);
	}

	/**
	 * Builds a method in {@code variableinfo}'s pool with the same name, descriptor and access
	 * flags as {@code methodwriter}, whose body calls the original method.
	 */
	public static MethodWriter createWrapped(MethodWriter methodwriter, int m1, char c, int m2, TypeInfo variableinfo) throws ProcessingException {
		long key = ((long) m1 << 32 | (long) c << 48 >>> 32 | (long) m2 << 48 >>> 48) ^ seed;
		long l = key ^ 0x124A2FAA4F2BL;
		int n1 = (int) (l >>> 48);
		int n2 = (int) (l << 16 >>> 48);
		int n3 = (int) (l << 32 >>> 32);
		l = key ^ 0x77ED146592D1L;
		long l2 = l >>> 16;
		int m = (int) (l << 48 >>> 48);

		try {
			return buildWrapped(l2, (char) m, methodwriter, variableinfo);
		}
		catch (LoaderException linkageexception) {
			throw new ProcessingException(linkageexception, (char) n1, (short) n2, n3);
		}
	}

	private static MethodWriter buildWrapped(long l, char c, MethodWriter methodwriter,
			TypeInfo variableinfo) throws ProcessingException, LoaderException {
		try {
			long key = ((l << 16 | (long) c << 48 >>> 48)) ^ seed;
			long l2 = key ^ 0x6E5D436AF54DL;
			int n1 = (int) (l2 >>> 48);
			int n2 = (int) (l2 << 16 >>> 32);
			int n3 = (int) (l2 << 48 >>> 48);

			long local35 = key ^ 0x110CD5DB4E4BL;
			int n4 = (int) (local35 >>> 48);
			long l3 = local35 << 16 >>> 16;
			local35 = key ^ 0x6F6FB6E7E506L;
			int n5 = (int) (local35 >>> 32);
			int n6 = (int) (local35 << 32 >>> 48);
			int m = (int) (local35 << 48 >>> 48);

			local35 = key ^ 0x1DD4277682EBL;
			long l4 = local35 >>> 16;
			int i8 = (int) (local35 << 48 >>> 48);

			local35 = key ^ 0x60D57454DFCDL;
			int n7 = (int) (local35 >>> 32);
			int n8 = (int) (local35 << 32 >>> 40);
			int n9 = (int) (local35 << 56 >>> 56);
			local35 = key ^ 0x7374AE014412L;
			int n10 = (int) (local35 >>> 48);
			int n11 = (int) (local35 << 16 >>> 32);
			int n12 = (int) (local35 << 48 >>> 48);
			local35 = key ^ 0x53A857C88181L;
			int n13 = (int) (local35 >>> 56);
			int n14 = (int) (local35 << 8 >>> 32);
			int n15 = (int) (local35 << 40 >>> 40);
			local35 = key ^ 0x49BAFB992624L;
			int i12 = (int) (local35 >>> 56);
			int n16 = (int) (local35 << 8 >>> 32);
			int n17 = (int) (local35 << 40 >>> 40);
			local35 = key ^ 0xCD56FFAB7D1L;
			int n19 = (int) (local35 >>> 32);
			int n20 = (int) (local35 << 32 >>> 48);
			int n21 = (int) (local35 << 48 >>> 48);
			local35 = key ^ 0x4FFB0C14C976L;
			int n22 = (int) (local35 >>> 48);
			int n23 = (int) (local35 << 16 >>> 48);
			int n24 = (int) (local35 << 32 >>> 32);
			MemberInfo methodinfo = methodwriter.getMemberInfo();
			String s = methodinfo.getName();
			String memberID = methodinfo.getDescriptor();
			String[] strings = BaseType.getStrings();
			ConstantPool2 constantpool = variableinfo.lookup((short) n10, n11, (short) n12).getConstantPool();
			MemberInfo methodinfo1 = new MemberInfo(constantpool, s, memberID);
			methodinfo1.setAccessFlags(methodinfo.getAccessFlags());
			Expression expression = methodinfo.getCodeAttribute(n19, (short) n20, n21);

			if (expression != null) {
				methodinfo1.insertAttribute(l4, (Expression) expression.copy(constantpool, null,
						(byte) n13, n14, n15), (short) i8);
			}

			CodeWriter bytecode = new CodeWriter(constantpool, 0, 0);
			int flag = FlagUtil.isStatic(methodwriter.getFlags()) ? 1 : 0;
			TypeInfo ownerType = methodwriter.getOwnerType();
			TypeInfo[] arrayOfTypeInfo = methodwriter.getParams();
			int i16;
			boolean skipTail = false;

			if (strings != null) {
				i16 = flag;
				bytecode.emitLoad((short) n4, ownerType, s, l3, memberID);
			} else if (flag != 0) {
				i16 = bytecode.emitFrame((char) n22, (char) n23, n24, arrayOfTypeInfo, 0);
				bytecode.emitInvokeStatic((byte) i12, n16, ownerType, n17, s, memberID);
				skipTail = c < '\0';
			} else {
				bytecode.emitLocal(0, (short) n1, n2, ownerType, (short) n3);
				i16 = bytecode.emitFrame((char) n22, (char) n23, n24, arrayOfTypeInfo, 1);
				bytecode.emitLoad((short) n4, ownerType, s, l3, memberID);
			}

			if (!skipTail) {
				bytecode.emitInvoke(methodwriter.getBodyInfo());
				i16++;
				bytecode.setMaxLocals(i16);
			}

			int i17 = i16;

			if (strings == null) {
				i17 = i17 < 2 ? 2 : i16;
			}

			bytecode.setMaxStack(i17);
			CodeAttribute2 abyte0 = bytecode.build(n7, n8, (byte) n9);
			methodinfo1.insertCodeAttribute(n5, (char) n6, abyte0, (char) m);
			return new MethodWriter(methodinfo1, variableinfo);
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
