/*
 * Static factories that return MethodWriter objects in three ways: by looking up an existing
 * method through a BytecodeBuilder, by constructing and configuring a new writer, or by generating
 * bytecode for a field getter, a field setter or a wrapper that calls another method. Each public
 * method packs its numeric arguments into a 64-bit value, XORs it with the class-wide seed, and
 * slices the result into parts passed to the collaborators it calls. The static initializer must
 * finish first, because it sets the seed, the encrypted string table, the decoded-string cache and
 * the per-thread cipher map that decryptString reads. LoaderException and VisitException from
 * collaborators are wrapped in ProcessingException, while any other throwable reaches the caller
 * unchanged through rethrow.
 */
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
		// The byte k1 fills the top 8 bits and only the low 56 bits of k2 survive below it; e.g.
		// k1 = 0x12 and k2 = 0xFF00000000000034 give 0x1200000000000034.
		long packed = (long) k1 << 56 | k2 << 8 >>> 8;
		long key = (packed ^ seed) ^ 0x2B7BA8C607A6L;
		// These three slices (top 8 bits, bits 55 to 24, low 24 bits) use the same layout that
		// createChecked packs back together, so createChecked rebuilds this key before XORing with
		// seed again; e.g. a key of 0x0102030405060708 yields high 0x01, mid 0x02030405 and low
		// 0x060708.
		byte high = (byte) (int) (key >>> 56);
		int mid = (int) (key << 8 >>> 32);
		int low = (int) (key << 40 >>> 40);
		return createChecked(high, name, mid, low, declaringType, null, null);
	}

	/** Builds a method entry, registering a check first when {@code checkMethod} is given. */
	public static MethodWriter createChecked(byte k1, String name, int k2, int k3,
			TypeInfo declaringType, String checkTarget, String checkMethod) throws ProcessingException {
		try {
			// Reassembles a 64-bit value from a byte in the top 8 bits, k2 in bits 55 to 24 and
			// the low 24 bits of k3.
			long packed = (long) k1 << 56 | (long) k2 << 32 >>> 8 | (long) k3 << 40 >>> 40;
			long key = packed ^ seed;

			long errorKey = key ^ 0x5CCB0A011419L;
			int errorHigh = (int) (errorKey >>> 48);
			int errorMid = (int) (errorKey << 16 >>> 32);
			int errorLow = (int) (errorKey << 48 >>> 48);

			long builderKey = key ^ 0x3142C7227492L;
			int builderHigh = (int) (builderKey >>> 48);
			int builderMid = (int) (builderKey << 16 >>> 32);
			int builderLow = (int) (builderKey << 48 >>> 48);

			long findKey = key ^ 0x1843137C60F1L;
			int findHigh = (int) (findKey >>> 32);
			int findMid = (int) (findKey << 32 >>> 48);
			int findLow = (int) (findKey << 48 >>> 48);

			long checkKey = key ^ 0x5A4E907576B1L;
			int checkHigh = (int) (checkKey >>> 32);
			int checkMid = (int) (checkKey << 32 >>> 48);
			int checkLow = (int) (checkKey << 48 >>> 48);
			// The builder is created before the optional check, because addCheck and find both act
			// on this same instance.
			BytecodeBuilder builder = new BytecodeBuilder((short) builderHigh, builderMid, declaringType, (char) builderLow);

			try {
				if (checkMethod != null)
					builder.addCheck(checkHigh, checkTarget, checkMethod, checkMid, checkLow);

				BaseType found = builder.find(findHigh, name, (char) findMid, (char) findLow);

				// When the top bit of k1 is set, the result is cast without a type test, so a
				// non-MethodWriter result throws ClassCastException, which the outer catch passes
				// on unchanged.
				if (k1 < 0)
					return (MethodWriter) found;

				if (found instanceof MethodWriter)
					return (MethodWriter) found;
			}
			catch (VisitException e) {
				throw new ProcessingException((short) errorHigh, errorMid, (char) errorLow, e);
			}

			// Reached when k1 is non-negative and find returned null or a non-MethodWriter; this
			// exception, like the one built in the VisitException handler, is caught below and
			// rethrown as is.
			throw new ProcessingException(decryptString(851, 0x40BFCD7BB1F37AC5L ^ key));
		}
		catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public static MethodWriter createWithArgs(TypeInfo returnType, String name, TypeInfo[] parameterTypes,
			TypeInfo[] exceptionTypes, String body, TypeInfo declaringType) throws ProcessingException {
		// Unlike the packed-argument factories, this key comes from the seed alone, so every call
		// derives the same parts.
		long key = seed;
		long mixed = key ^ 0xAFBD11603D5L;
		long nodeKey = mixed ^ 0x7749CD11C0FL;
		// Slices the key as 32, 16 and 16 bits, matching the layout createNode packs from its k1,
		// k2 and k3.
		int nodeHigh = (int) (nodeKey >>> 32);
		short nodeMid = (short) (int) (nodeKey << 32 >>> 48);
		short nodeLow = (short) (int) (nodeKey << 48 >>> 48);
		return createNode(nodeHigh, nodeMid, 1, returnType, name, parameterTypes, exceptionTypes, body, declaringType, nodeLow);
	}

	public static MethodWriter createNode(int k1, short k2, int modifiers, TypeInfo returnType,
		String name, TypeInfo[] parameterTypes, TypeInfo[] exceptionTypes,
		String body, TypeInfo declaringType, short k3) throws ProcessingException {
		long packed = (long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48;
		long key = packed ^ seed;
		long part = key ^ 0x1C3284B41B3AL;
		int errorHigh = (int) (part >>> 48);
		int errorMid = (int) (part << 16 >>> 48);
		int errorLow = (int) (part << 32 >>> 32);
		part = key ^ 0x5FAC7E98AB64L;
		int modifiersHigh = (int) (part >>> 48);
		int modifiersMid = (int) (part << 16 >>> 32);
		int modifiersLow = (int) (part << 48 >>> 48);
		part = key ^ 0x65EE215656C0L;
		int signatureHigh = (int) (part >>> 32);
		int signatureMid = (int) (part << 32 >>> 48);
		int signatureLow = (int) (part << 48 >>> 48);
		long writerPart = key ^ 0x413788520D8DL;
		int writerHigh = (int) (writerPart >>> 32);
		int writerMid = (int) (writerPart << 32 >>> 48);
		int writerLow = (int) (writerPart << 48 >>> 48);
		writerPart = key ^ 0x1C1133A02A35L;
		int accessHigh = (int) (writerPart >>> 32);
		int accessMid = (int) (writerPart << 32 >>> 48);
		int accessLow = (int) (writerPart << 48 >>> 48);
		MethodWriter method;
		// Construction comes first and the three setters follow in a fixed order; a
		// LoaderException from any of them is wrapped, so no partly configured writer is returned.
		try {
			method = new MethodWriter(writerHigh, returnType, name, (char) writerMid, parameterTypes, writerLow, declaringType);
			method.setModifiers((char) modifiersHigh, modifiers, modifiersMid, modifiersLow);
			method.setAccess(accessHigh, accessMid, exceptionTypes, accessLow);
			method.setSignature(signatureHigh, (char) signatureMid, signatureLow, body);
		}
		catch (LoaderException e) {
			throw new ProcessingException(e, (char) errorHigh, (short) errorMid, errorLow);
		}

		return method;
	}

	public static MethodWriter createCopy(MethodWriter source, TypeInfo declaringType, ChainedStringMap classNames)
			throws ProcessingException {
		long key = seed;
		long mixed = key ^ 0x978C044AC42L;
		long copyKey = mixed ^ 0x6034A21E6104L;
		// The top 48 bits and the low 16 bits go to the copying MethodWriter constructor as two
		// separate values.
		long copyHigh = copyKey >>> 16;
		int copyLow = (int) (copyKey << 48 >>> 48);
		return new MethodWriter(source, declaringType, copyHigh, classNames, (short) copyLow);
	}

	public static MethodWriter createNamed(MethodWriter method, String name, TypeInfo declaringType, ChainedStringMap classNames)
			throws ProcessingException {
		long key = seed;
		long mixed = key ^ 0x6A42D5E27906L;
		long copyKey = mixed ^ 0x30EB7B8B440L;
		long copyHigh = copyKey >>> 16;
		int copyLow = (int) (copyKey << 48 >>> 48);
		long namedKey = mixed ^ 0x7CF4FD1618DFL;
		int namedHigh = (int) (namedKey >>> 32);
		int namedMid = (int) (namedKey << 32 >>> 48);
		int namedLow = (int) (namedKey << 48 >>> 48);
		// The parameter is reassigned to the copy, so setNamed renames the new writer and not the
		// caller's method.
		method = new MethodWriter(method, declaringType, copyHigh, classNames, (short) copyLow);
		method.setNamed(namedHigh, name, (short) namedMid, (short) namedLow);
		return method;
	}

	public static MethodWriter createPlain(TypeInfo returnType, String name, TypeInfo[] parameterTypes,
			TypeInfo[] exceptionTypes, TypeInfo declaringType) throws LoaderException {
		long base = seed;
		long key = base ^ 0x6F475439C5CEL;
		long writerKey = key ^ 0x2774F1601E45L;
		int writerHigh = (int) (writerKey >>> 32);
		int writerMid = (int) (writerKey << 32 >>> 48);
		int writerLow = (int) (writerKey << 48 >>> 48);
		long accessKey = key ^ 0x7A524A9239FDL;
		int accessHigh = (int) (accessKey >>> 32);
		int accessMid = (int) (accessKey << 32 >>> 48);
		int accessLow = (int) (accessKey << 48 >>> 48);
		MethodWriter method = new MethodWriter(writerHigh, returnType, name, (char) writerMid, parameterTypes, writerLow, declaringType);
		method.setAccess(accessHigh, accessMid, exceptionTypes, accessLow);
		return method;
	}

	/**
	 * Builds a public method named {@code name} whose body accesses the given field,
	 * through {@code this} unless the field's owner flags mark it static.
	 */
	public static MethodWriter createFromMember(String name, FieldInfo field, long k1, byte k2)
			throws ProcessingException {
		try {
			// k1 is shifted left by 8, which drops its top 8 bits, and only the low 8 bits of k2
			// fill the freed byte.
			long key = ((k1 << 8 | (long) k2 << 56 >>> 56)) ^ seed;
			long errorKey = key ^ 0x74570CFB79F9L;
			int errorHigh = (int) (errorKey >>> 48);
			int errorMid = (int) (errorKey << 16 >>> 48);
			int errorLow = (int) (errorKey << 32 >>> 32);

			long insertKey = key ^ 0x7A14E11F88D9L;
			int insertHigh = (int) (insertKey >>> 32);
			int insertMid = (int) (insertKey << 32 >>> 48);
			int insertLow = (int) (insertKey << 48 >>> 48);

			long buildKey = key ^ 0x75AE23ACB212L;
			int buildHigh = (int) (buildKey >>> 32);
			int buildMid = (int) (buildKey << 32 >>> 40);
			int buildLow = (int) (buildKey << 56 >>> 56);
			ClassFile fieldInfo = field.getOwner();
			String fieldDescriptor = fieldInfo.getDescriptor();
			// The decrypted prefix is joined in front of the field descriptor to form the new
			// method's descriptor.
			String methodDescriptor = decryptString(11977, 0x119CAEBE053DF953L ^ key) + fieldDescriptor;
			ConstantPool2 pool = fieldInfo.getConstantPool();
			MemberInfo method = new MemberInfo(pool, name, methodDescriptor);
			method.setAccessFlags(1);
			CodeWriter code = new CodeWriter(pool, 2, 1);

			try {
				String fieldName = fieldInfo.getName();

				// Bit 8 of the class-file access flags is ACC_STATIC, so this branch handles a
				// field that is not static.
				if ((fieldInfo.getAccessFlags() & 8) == 0) {
					code.emitConst(0);
					code.emitVirtual(CodeWriter.SCOPE, fieldName, fieldDescriptor);
				} else {
					code.emitSpecial(CodeWriter.SCOPE, fieldName, fieldDescriptor);
				}

				code.emitInvoke(field.getCodeBody());
			}
			catch (LoaderException e) {
				throw new ProcessingException(e, (char) errorHigh, (short) errorMid, errorLow);
			}

			// The code attribute can only be built after every instruction has been emitted, and
			// it is inserted into the member before the member is wrapped in a MethodWriter.
			CodeAttribute2 codeAttribute = code.build(buildHigh, buildMid, (byte) buildLow);
			method.insertCodeAttribute(insertHigh, (char) insertMid, codeAttribute, (char) insertLow);
			TypeInfo declaringType = field.getDeclaringType();
			return new MethodWriter(method, declaringType);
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
			// Packs k1 into the top 16 bits, k2 into bits 47 to 32 and k3 into the low 32 bits
			// before XORing with seed.
			long key = (((long) k1 << 48) | ((long) k2 << 48 >>> 16) | ((long) k3 << 32 >>> 32)) ^ seed;
			long part = key ^ 0x77608CD8D9CBL;
			int localHigh = (int) (part >>> 48);
			int localMid = (int) (part << 16 >>> 32);
			int localLow = (int) (part << 48 >>> 48);
			part = key ^ 0x781194B138A0L;
			int errorHigh = (int) (part >>> 48);
			int errorMid = (int) (part << 16 >>> 48);
			int errorLow = (int) (part << 32 >>> 32);
			part = key ^ 0x76527955C980L;
			int insertHigh = (int) (part >>> 32);
			int insertMid = (int) (part << 32 >>> 48);
			int insertLow = (int) (part << 48 >>> 48);
			part = key ^ 0x79E8BBE6F34BL;
			int buildHigh = (int) (part >>> 32);
			int buildMid = (int) (part << 32 >>> 40);
			int buildLow = (int) (part << 56 >>> 56);
			ClassFile fieldInfo = field.getOwner();
			String fieldDescriptor = fieldInfo.getDescriptor();
			// The descriptor opens with a parenthesis and the field descriptor as its single
			// parameter type, and the decrypted suffix is appended after it.
			String methodDescriptor = "(" + fieldDescriptor + decryptString(6348,
				0x1B098F25E3CD8E0CL ^ key);
			ConstantPool2 pool = fieldInfo.getConstantPool();
			MemberInfo method = new MemberInfo(pool, name, methodDescriptor);
			method.setAccessFlags(1);
			CodeWriter code = new CodeWriter(pool, 3, 3);
			try {
				String fieldName = fieldInfo.getName();

				if ((fieldInfo.getAccessFlags() & 8) == 0) {
					code.emitConst(0);
					// Both branches read the value from local slot 1; the non-static branch also
					// emits constant 0 first, and the two branches then store through different
					// emit calls.
					code.emitLocal(1, (short) localHigh, localMid, field.getCodeBody(), (short) localLow);
					code.emitField(CodeWriter.SCOPE, fieldName, fieldDescriptor);
				} else {
					code.emitLocal(1, (short) localHigh, localMid, field.getCodeBody(), (short) localLow);
					code.emitStaticField(CodeWriter.SCOPE, fieldName, fieldDescriptor);
				}

				// This call passes null, where the getter factory passes the field's code body.
				code.emitInvoke((TypeInfo) null);
			}
			catch (LoaderException e) {
				throw new ProcessingException(e, (char) errorHigh, (short) errorMid, errorLow);
			}

			CodeAttribute2 codeAttribute = code.build(buildHigh, buildMid, (byte) buildLow);
			method.insertCodeAttribute(insertHigh, (char) insertMid, codeAttribute, (char) insertLow);
			TypeInfo declaringType = field.getDeclaringType();
			return new MethodWriter(method, declaringType);
		}
		catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public static MethodWriter createBridged(TypeInfo returnType, String name, TypeInfo[] parameterTypes,
		TypeInfo[] exceptionTypes, MethodWriter target, Tag tag, TypeInfo declaringType) throws ProcessingException {
		long key = seed;
		long referenceKey = key ^ 0x4DAEBB867B58L;
		// Two XOR constants in a row act as one combined mask; the result is sliced as 8, 32 and
		// 24 bits for buildReference.
		referenceKey ^= 0x403C735EE989L;
		int referenceHigh = (int) (referenceKey >>> 56);
		int referenceMid = (int) (referenceKey << 8 >>> 32);
		int referenceLow = (int) (referenceKey << 40 >>> 40);
		return EncryptedStrings.buildReference(returnType, (byte) referenceHigh, name, referenceMid, parameterTypes, exceptionTypes, target, tag, referenceLow,
				declaringType);
	}

	/**
	 * Builds a method in {@code declaringType}'s pool with the same name, descriptor and access
	 * flags as {@code target}, whose body calls the original method.
	 */
	public static MethodWriter createWrapped(MethodWriter target, int k1, char k2, int k3, TypeInfo declaringType) throws ProcessingException {
		// Packs 32, 16 and 16 bits, then slices the key so that wrapHigh carries its top 48 bits
		// and wrapLow its low 16, the layout buildWrapped packs back together.
		long key = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ seed;
		long part = key ^ 0x124A2FAA4F2BL;
		int errorHigh = (int) (part >>> 48);
		int errorMid = (int) (part << 16 >>> 48);
		int errorLow = (int) (part << 32 >>> 32);
		part = key ^ 0x77ED146592D1L;
		long wrapHigh = part >>> 16;
		int wrapLow = (int) (part << 48 >>> 48);

		// buildWrapped rethrows every throwable unchanged, so a LoaderException from it still
		// reaches this handler and is wrapped.
		try {
			return buildWrapped(wrapHigh, (char) wrapLow, target, declaringType);
		}
		catch (LoaderException e) {
			throw new ProcessingException(e, (char) errorHigh, (short) errorMid, errorLow);
		}
	}

	private static MethodWriter buildWrapped(long k1, char k2, MethodWriter target,
			TypeInfo declaringType) throws ProcessingException, LoaderException {
		try {
			// Rebuilds the key from a 48-bit k1 shifted left by 16 and the 16 bits of k2, then
			// XORs with seed.
			long key = ((k1 << 16 | (long) k2 << 48 >>> 48)) ^ seed;
			long localKey = key ^ 0x6E5D436AF54DL;
			int localHigh = (int) (localKey >>> 48);
			int localMid = (int) (localKey << 16 >>> 32);
			int localLow = (int) (localKey << 48 >>> 48);

			long part = key ^ 0x110CD5DB4E4BL;
			int loadHigh = (int) (part >>> 48);
			long loadLow = part << 16 >>> 16;
			part = key ^ 0x6F6FB6E7E506L;
			int insertHigh = (int) (part >>> 32);
			int insertMid = (int) (part << 32 >>> 48);
			int insertLow = (int) (part << 48 >>> 48);

			part = key ^ 0x1DD4277682EBL;
			long attributeHigh = part >>> 16;
			int attributeLow = (int) (part << 48 >>> 48);

			part = key ^ 0x60D57454DFCDL;
			int buildHigh = (int) (part >>> 32);
			int buildMid = (int) (part << 32 >>> 40);
			int buildLow = (int) (part << 56 >>> 56);
			part = key ^ 0x7374AE014412L;
			int lookupHigh = (int) (part >>> 48);
			int lookupMid = (int) (part << 16 >>> 32);
			int lookupLow = (int) (part << 48 >>> 48);
			part = key ^ 0x53A857C88181L;
			int copyHigh = (int) (part >>> 56);
			int copyMid = (int) (part << 8 >>> 32);
			int copyLow = (int) (part << 40 >>> 40);
			part = key ^ 0x49BAFB992624L;
			int invokeHigh = (int) (part >>> 56);
			int invokeMid = (int) (part << 8 >>> 32);
			int invokeLow = (int) (part << 40 >>> 40);
			part = key ^ 0xCD56FFAB7D1L;
			int exceptionsHigh = (int) (part >>> 32);
			int exceptionsMid = (int) (part << 32 >>> 48);
			int exceptionsLow = (int) (part << 48 >>> 48);
			part = key ^ 0x4FFB0C14C976L;
			int frameHigh = (int) (part >>> 48);
			int frameMid = (int) (part << 16 >>> 48);
			int frameLow = (int) (part << 32 >>> 32);
			MemberInfo original = target.getMemberInfo();
			String name = original.getName();
			String descriptor = original.getDescriptor();
			// Whether this array is null selects the code path below, together with whether the
			// target is static.
			String[] flags = BaseType.getStrings();
			// The copy is created in the constant pool of the type returned by lookup, so its name
			// and descriptor entries belong to that class, not to the target's.
			ConstantPool2 pool = declaringType.lookup((short) lookupHigh, lookupMid, (short) lookupLow).getConstantPool();
			MemberInfo copy = new MemberInfo(pool, name, descriptor);
			copy.setAccessFlags(original.getAccessFlags());
			Expression exceptions = original.getCodeAttribute(exceptionsHigh, (short) exceptionsMid, exceptionsLow);

			// The attribute is copied into the new pool only when the original has one; without it
			// the copy carries no such attribute.
			if (exceptions != null) {
				copy.insertAttribute(attributeHigh, (Expression) exceptions.copy(pool, null,
						(byte) copyHigh, copyMid, copyLow), (short) attributeLow);
			}

			// Both limits start at zero and are set later through setMaxLocals and setMaxStack
			// once the slot count is known.
			CodeWriter code = new CodeWriter(pool, 0, 0);
			// staticFlag is 1 for a static target and 0 otherwise; it picks the branch and, on the
			// first path, becomes the initial slot count.
			int staticFlag = FlagUtil.isStatic(target.getFlags()) ? 1 : 0;
			TypeInfo ownerType = target.getOwnerType();
			TypeInfo[] params = target.getParams();
			int slots;
			boolean skipTail = false;

			if (flags != null) {
				slots = staticFlag;
				code.emitLoad((short) loadHigh, ownerType, name, loadLow, descriptor);
			} else if (staticFlag != 0) {
				slots = code.emitFrame((char) frameHigh, (char) frameMid, frameLow, params, 0);
				code.emitInvokeStatic((byte) invokeHigh, invokeMid, ownerType, invokeLow, name, descriptor);
				skipTail = k2 < '\0';
			} else {
				// For an instance target, local 0 holds the receiver, so emitFrame starts placing
				// parameters at slot 1 rather than 0.
				code.emitLocal(0, (short) localHigh, localMid, ownerType, (short) localLow);
				slots = code.emitFrame((char) frameHigh, (char) frameMid, frameLow, params, 1);
				code.emitLoad((short) loadHigh, ownerType, name, loadLow, descriptor);
			}

			if (!skipTail) {
				code.emitInvoke(target.getBodyInfo());
				// One extra slot is counted after the invoke before it becomes max locals; e.g. an
				// emitFrame result of 2 gives max locals 3.
				slots++;
				code.setMaxLocals(slots);
			}

			int maxStack = slots;

			// When the flags array is null the stack is at least 2 deep; e.g. slots 1 gives max
			// stack 2, while slots 3 keeps 3, and a non-null array uses slots as is.
			if (flags == null) {
				maxStack = maxStack < 2 ? 2 : slots;
			}

			code.setMaxStack(maxStack);
			CodeAttribute2 codeAttribute = code.build(buildHigh, buildMid, (byte) buildLow);
			copy.insertCodeAttribute(insertHigh, (char) insertMid, codeAttribute, (char) insertLow);
			return new MethodWriter(copy, declaringType);
		}
		catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * Decrypts (and caches) the string-pool entry at the de-obfuscated index.
	 */
	private static String decryptString(int index, long hash) {
		try {
			// The stored index is unmasked with the low 15 bits of hash and a fixed value; a
			// result outside the 3-slot cache throws, and rethrow passes that on.
			index = (int) (index ^ (hash & 0x7FFFL) ^ 0x2A81);

			if (decodedCache[index] == null) {
				Object[] ciphers;

				try {
					// A Cipher keeps state between init and doFinal, so each thread, keyed by its
					// boxed id, gets its own cipher, key factory and IV array, created on its
					// first call.
					Long threadId = Thread.currentThread().getId();
					ciphers = (Object[]) threadCiphers.get(threadId);

					if (ciphers == null) {
						ciphers = new Object[3];
						ciphers[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
						ciphers[1] = SecretKeyFactory.getInstance("DES");
						ciphers[2] = new IvParameterSpec(new byte[8]);
						threadCiphers.put(threadId, ciphers);
					}
				} catch (Exception exception) {
					// A failed algorithm lookup is reported as a RuntimeException with a fixed
					// message, wrapping the original exception as its cause.
					throw new RuntimeException("selrovo/fx", exception);
				}

				byte[] keyBytes = new byte[8];
				// The key bytes are the 8 bytes of hash in big-endian order; e.g.
				// 0x0102030405060708 gives bytes 01 through 08.
				keyBytes[0] = (byte) (int) (hash >>> 56);

				// Assemble key bytes from each byte of the 64-bit value
				for (int j = 1; j < 8; j++) {
					keyBytes[j] = (byte) (int) (hash << j * 8 >>> 56);
				}

				// The cipher is initialized with mode 2, Cipher.DECRYPT_MODE, under a key derived
				// from this call's hash, so each call site's hash selects its own key.
				DESKeySpec keySpec = new DESKeySpec(keyBytes);
				SecretKey secretkey = ((SecretKeyFactory) ciphers[1]).generateSecret(keySpec);
				((Cipher) ciphers[0]).init(2, secretkey, (IvParameterSpec) ciphers[2]);
				// ISO-8859-1 maps each char from 0 to 255 onto one byte, so the stored string
				// yields the exact ciphertext bytes.
				byte[] encrypted = strings[index].getBytes("ISO-8859-1");
				String decoded = decodeUtf8(((Cipher) ciphers[0]).doFinal(encrypted));
				// Caching the plaintext lets later calls for the same index skip the cipher work
				// entirely.
				decodedCache[index] = decoded;
			}

			return decodedCache[index];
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
			// The seed is computed first, because the table key here and every factory's key are
			// XORed with it.
			seed = CachedBitKey.create(1205554326248813786L, 5840896015344600564L, null)
					.mix(198277595101359L);
			long key = seed ^ 0x6009D9FE807CL;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (int) (key >>> 56);

			for (int j = 1; j < 8; j++) {
				keyBytes[j] = (byte) (int) (key << j * 8 >>> 56);
			}

			DESKeySpec keySpec = new DESKeySpec(keyBytes);
			SecretKey secretkey = secretKeyFactory.generateSecret(keySpec);
			cipher.init(2, secretkey, new IvParameterSpec(new byte[8]));
			String[] table = new String[3];
			int count = 0;
			String packed = "";
			int length = "".length();
			// The first chunk length is the char value of a space, 32; each later length is read
			// from the char that follows the previous chunk.
			char chunkLength = ' ';
			int pos = -1;

			while (true) {
				pos++;
				// pos is advanced by one before each read, which steps over the length char so
				// that the substring covers only ciphertext.
				String chunk = packed.substring(pos, pos + chunkLength);
				byte[] encrypted = chunk.getBytes("ISO-8859-1");
				String text = decodeUtf8(cipher.doFinal(encrypted));
				// Interning makes equal decoded strings share one instance.
				text = text.intern();
				table[count++] = text;

				// After moving past the chunk, the loop stops once pos reaches the packed length;
				// otherwise the char at pos is the next chunk's length.
				if ((pos += chunkLength) >= length) {
					break;
				}

				chunkLength = packed.charAt(pos);
			}

			// The static fields are assigned only after the whole table has been decrypted, and
			// the cache is given the same 3 slots as the table.
			strings = table;
			decodedCache = new String[3];
			threadCiphers = new HashMap(13);
		}
		catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/** Decodes (modified) UTF-8 bytes into a string. */
	private static String decodeUtf8(byte[] src) {
		int count = 0;
		// Each decoded char consumes at least one byte, so src.length is an upper bound and count
		// later trims the unused tail.
		char[] chars = new char[src.length];

		for (int i = 0, n = chars.length; i < n; i++) {
			int b = src[i] & 0xFF;

			// A byte below 192 becomes the char of the same value, so ASCII passes through
			// unchanged.
			if (b < 192) {
				chars[count++] = (char) b;

			} else if (b < 224) {
				// The low 5 bits of the lead byte join the low 6 bits of the next byte; e.g. C3 A9
				// gives 0xC0 | 0x29 = 0xE9.
				char c = (char) ((b & 31) << 6);
				i++;
				c = (char) (c | (char) (src[i] & 63));
				chars[count++] = c;

			} else if (i < n - 2) {
				// The low 4 bits of the lead byte join 6 bits from each of the next two bytes;
				// e.g. E2 82 AC gives 0x2000 | 0x80 | 0x2C = 0x20AC, and a lead byte without two
				// following bytes adds no char.
				char c = (char) ((b & 15) << 12);
				i++;
				c = (char) (c | (char) ((src[i] & 63) << 6));
				i++;
				c = (char) (c | (char) (src[i] & 63));
				chars[count++] = c;
			}
		}

		return new String(chars, 0, count);
	}

	/**
	 * The unchecked cast makes the compiler treat the throwable as unchecked, so checked
	 * exceptions pass through without being wrapped; callers write throw rethrow(t) because the
	 * declared return type lets the statement compile.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
