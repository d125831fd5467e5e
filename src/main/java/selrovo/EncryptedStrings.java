/*
 * Generates a method that forwards to a target method. buildReference creates the method shell and
 * copies the target's access flags and exception types. buildCode and emitBody emit bytecode that
 * loads the receiver and arguments, calls an accessor that resolveName adds to the class file once
 * per target, and returns the result. Most methods take extra int, short, byte and long parameters
 * as pieces of a 64-bit value: each one reassembles them, XORs in seed and fixed constants, and
 * slices the result into pieces for the next call. Message strings come from decrypt, which reads
 * the arrays filled by the static initializer, so that initializer must finish before any decrypt
 * call.
 */
package selrovo;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

// Builds methods whose code forwards to a generated accessor method.
class EncryptedStrings {
    /**
     * Set once by the decrypt call at the end of the static initializer, after both string arrays
     * exist.
     */
    private final static String initialValue;
    /**
     * Computed once at class load through CachedBitKey; every key assembled here is XORed with it,
     * so any change alters every derived piece, decrypt index and DES key.
     */
    private final static long seed = CachedBitKey.create(1126383943310072936L, -3862822272652168508L, null).derive(132305665295520L);
    /**
     * First-stage plaintexts from the static initializer, indexes 0 to 3; decrypt treats each
     * entry as ISO-8859-1 ciphertext for a second DES pass.
     */
    private final static String[] encrypted;
    /**
     * Lazy cache parallel to encrypted; a null slot means that entry has not been decrypted yet.
     */
    private final static String[] decrypted;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and zero IV, so decrypt builds
     * them once per thread.
     */
    private final static Map cipherCache = new HashMap<>(13);

    static {
        try {
            final long keyBits = seed ^ 0x4c1be7ad7accL;
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // Key bytes are keyBits in big-endian order: 0x0102030405060708 gives 01 02 03 04 05
            // 06 07 08, because shifting left by index*8 drops the higher bytes before >>>56 keeps
            // the next one.
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte) (keyBits << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an IV of eight zero bytes, the same IV that
            // decrypt uses.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // There is room for four entries, so both blocks together may yield at most four
            // chunks; a fifth store throws and is rethrown below.
            final String[] pool = new String[4];
            int count = 0;
            String packed = "";
            int length = "".length();
            // The first chunk's length is preset here, since a char used as a number gives '0' =
            // 48; every later chunk is preceded by one char that holds its length.
            char chunkLength = '0';
            int offset = -1;
            outer:
            while (true) {
                ++offset;
                String chunk = packed.substring(offset, offset + chunkLength);
                int state = -1;
                while (true) {
                    // ISO-8859-1 maps chars U+0000 to U+00FF one to one onto bytes, so the
                    // ciphertext survives inside a String; the plaintext is decoded and interned.
                    final String plain = decodeBytes(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    // State -1 reads the first block and 0 the second; only the second block's end
                    // finishes the loop.
                    switch (state) {
                        case 0: {
                            pool[count++] = plain;
                            // Skip past the chunk: a 48-char chunk at 0 to 47 leaves offset 48,
                            // the char there is the next length, and the ++offset at the loop top
                            // moves to 49, where that chunk starts.
                            if ((offset += chunkLength) < length) {
                                chunkLength = packed.charAt(offset);
                                break;
                            }
                            // Both arrays must be published before the decrypt call that follows,
                            // which reads encrypted and writes decrypted.
                            encrypted = pool;
                            decrypted = new String[4];
                            initialValue = decrypt(18668, 0x4b0e4d3464d64707L ^ keyBits);
                            break outer;
                        }

                        default: {
                            pool[count++] = plain;
                            if ((offset += chunkLength) < length) {
                                chunkLength = packed.charAt(offset);
                                continue outer;
                            }
                            // switch to the second packed block
                            packed = "";
                            length = "".length();
                            // The second block's first chunk is 24 chars long and has no leading
                            // length char.
                            chunkLength = '\u0018';
                            offset = -1;
                            break;
                        }
                    }
                    // Reached after case 0 or after switching blocks; the next chunk is read and
                    // the state stays 0 until the loop ends.
                    ++offset;
                    chunk = packed.substring(offset, offset + chunkLength);
                    state = 0;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, such as missing DES support, a bad padding or an index overflow, is
            // rethrown unchecked, so class initialization fails with ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    public static MethodWriter buildReference(final TypeInfo returnType, final byte keyHigh, final String name, final int keyMid, final TypeInfo[] parameterTypes, final TypeInfo[] exceptionTypes, final MethodWriter target, final Tag tag, final int keyLow, final TypeInfo declaringType) throws ProcessingException {
        // The byte fills bits 56 to 63, since its sign extension is shifted out; keyMid fills bits
        // 24 to 55; the low 24 bits of keyLow fill bits 0 to 23.
        long key = ((long) keyHigh << 56 | (long) keyMid << 32 >>> 8 | (long) keyLow << 40 >>> 40) ^ EncryptedStrings.seed;
        long part = key ^ 0x75b29abfa3e1L;
        // Each slice takes bit ranges of part: for 0x1122334455667788, >>>48 gives 0x1122,
        // <<16>>>48 gives 0x3344, and <<32>>>32 gives 0x55667788.
        final int errorHigh = (int) (part >>> 48);
        final int errorMid = (int) (part << 16 >>> 48);
        final int errorLow = (int) (part << 32 >>> 32);
        part = key ^ 0x362c609313bfL;
        final int accessHigh = (int) (part >>> 48);
        final int accessMid = (int) (part << 16 >>> 32);
        final int accessLow = (int) (part << 48 >>> 48);
        part = key ^ 0x7bf1775b52c1L;
        final int codeHigh = (int) (part >>> 32);
        final int codeMid = (int) (part << 32 >>> 48);
        final int codeLow = (int) (part << 48 >>> 48);
        part = key ^ 0x7d8dfa27c860L;
        final int buildHigh = (int) (part >>> 48);
        final int buildMid = (int) (part << 16 >>> 48);
        final int buildLow = (int) (part << 32 >>> 32);
        part = key ^ 0x744bb5e8680aL;
        final int attributeHigh = (int) (part >>> 32);
        final int attributeMid = (int) (part << 32 >>> 40);
        final int attributeLow = (int) (part << 56 >>> 56);
        part = key ^ 0x28b79659b556L;
        final int createHigh = (int) (part >>> 32);
        final int createMid = (int) (part << 32 >>> 48);
        final int createLow = (int) (part << 48 >>> 48);
        part = key ^ 0x75912dab92eeL;
        final int throwsHigh = (int) (part >>> 32);
        final int throwsMid = (int) (part << 32 >>> 48);
        final int throwsLow = (int) (part << 48 >>> 48);
        part = key ^ 0x67ea6fbdf3d5L;
        final int lookupHigh = (int) (part >>> 48);
        final int lookupMid = (int) (part << 16 >>> 32);
        final int lookupLow = (int) (part << 48 >>> 48);
        // The new method takes the caller's name, return, parameter and declaring types; only the
        // key pieces come from the derived value.
        final MethodWriter method = new MethodWriter(createHigh, returnType, name, (char) createMid, parameterTypes, createLow, declaringType);
        method.setAccessFlags((char) accessHigh, target.getAccessFlags(), accessMid, accessLow);
        try {
            method.setExceptionTypes(throwsHigh, throwsMid, exceptionTypes, throwsLow);
        } catch (LoaderException exception) {
            // A LoaderException from the exception list is wrapped, so callers only handle
            // ProcessingException.
            throw new ProcessingException(exception, (char) errorHigh, (short) errorMid, errorLow);
        }
        // The body is built against the class file from declaringType.lookup, the same class file
        // that resolveName extends with the accessor.
        final CodeWriter code = buildCode(declaringType, (short) buildHigh, (short) buildMid, buildLow, declaringType.lookup((short) lookupHigh, lookupMid, (short) lookupLow), target, parameterTypes, returnType, tag);
        method.getMethodInfo().insertCodeAttribute(codeHigh, (char) codeMid, code.toAttribute(attributeHigh, attributeMid, (byte) attributeLow), (char) codeLow);
        return method;
    }

    static CodeWriter buildCode(final TypeInfo declaringType, final short keyHigh, final short keyMid, final int keyLow, final ClassFile2 classFile, final MethodWriter target, final TypeInfo[] parameterTypes, final TypeInfo returnType, final Tag tag) throws ProcessingException {
        // keyHigh fills bits 48 to 63, keyMid bits 32 to 47 and keyLow bits 0 to 31 before seed
        // and the constant are XORed in.
        final long key = ((long) keyHigh << 48 | (long) keyMid << 48 >>> 16 | (long) keyLow << 32 >>> 32) ^ seed ^ 0x55c20a658393L;
        // The value is split into its top byte and low 56 bits, the layout emitBody reassembles.
        final int bodyHigh = (int) (key >>> 56);
        final long bodyLow = key << 8 >>> 8;
        final boolean isStatic = FlagUtil.isStatic(target.getAccessFlags());
        final CodeWriter codeWriter = new CodeWriter(classFile.getConstantPool(), 0, 0);
        // Max stack comes from the emitted body; max locals from the static flag and the parameter
        // types.
        codeWriter.setMaxStack(emitBody(declaringType, classFile, (byte) bodyHigh, target, isStatic, parameterTypes, returnType, tag, codeWriter, bodyLow));
        codeWriter.setMaxLocals(isStatic, parameterTypes, 0);
        return codeWriter;
    }

    protected static int emitBody(final TypeInfo declaringType, final ClassFile2 classFile, final byte keyHigh, final MethodWriter target, final boolean isStatic, final TypeInfo[] parameterTypes, final TypeInfo returnType, final Tag tag, final CodeWriter code, final long keyLow) throws ProcessingException {
        final long key = ((long) keyHigh << 56 | keyLow << 8 >>> 8) ^ seed;
        long part = key ^ 0x261b9b3b10cbL;
        final int labelHigh = (int) (part >>> 32);
        final int labelMid = (int) (part << 32 >>> 56);
        final int labelLow = (int) (part << 40 >>> 40);
        part = key ^ 0x6af4aced2619L;
        final int resolveHigh = (int) (part >>> 32);
        final int resolveMid = (int) (part << 32 >>> 48);
        final int resolveLow = (int) (part << 48 >>> 48);
        part = key ^ 0x5545387e0ea9L;
        final int checkHigh = (int) (part >>> 32);
        final int checkMid = (int) (part << 32 >>> 48);
        final int checkLow = (int) (part << 48 >>> 48);
        part = key ^ 0x2a8f6f3d5927L;
        final int describeHigh = (int) (part >>> 32);
        final int describeMid = (int) (part << 32 >>> 48);
        final int describeLow = (int) (part << 48 >>> 48);
        part = key ^ 0x629122890f85L;
        final int errorHigh = (int) (part >>> 32);
        final int errorMid = (int) (part << 32 >>> 40);
        final int errorLow = (int) (part << 56 >>> 56);
        part = key ^ 0x2ddde425b27fL;
        final int invokeHigh = (int) (part >>> 48);
        final long invokeLow = part << 16 >>> 16;
        part = key ^ 0x7b1004dce344L;
        final long stackHigh = part >>> 8;
        final int stackLow = (int) (part << 56 >>> 56);
        part = key ^ 0x756bca67da10L;
        final int staticHigh = (int) (part >>> 56);
        final int staticMid = (int) (part << 8 >>> 32);
        final int staticLow = (int) (part << 40 >>> 40);
        // Whether flags is null selects between two ways of handling the receiver and parameter
        // slots.
        final String[] flags = BaseType.getStrings();
        final boolean isClassType = declaringType instanceof ClassTypeDescriptor;
        boolean skipReceiver;
        // With flags present, the receiver load is skipped for class types; without them a class
        // type is required, and the load is skipped only for static targets.
        if (flags != null) {
            skipReceiver = isClassType;
        } else {
            if (!isClassType) {
                throw new ProcessingException(decrypt(9524, 0x4b67b935906040eeL ^ key) + declaringType.getName2());
            }
            skipReceiver = isStatic;
        }
        // instance targets need the receiver in slot 0
        if (!skipReceiver) {
            code.loadLocal(0);
        }
        // With flags null, an instance target starts arguments at slot 1 because slot 0 holds the
        // receiver, and a static one at 0; with flags present the two cases swap.
        int firstSlot = isStatic ? 1 : 0;
        if (flags == null) {
            firstSlot = firstSlot != 0 ? 0 : 1;
        }
        // computeStack loads each parameter from firstSlot onward and returns the stack depth they
        // need.
        int maxStack = computeStack(code, parameterTypes, firstSlot, stackHigh, (byte) stackLow);
        int tagStack;
        String descriptor;
        // Without flags or a tag, the descriptor comes from Tag.formatLabel and is checked only
        // for a non-negative keyLow; otherwise the tag pushes its values, counted in tagStack, and
        // supplies a descriptor that is always checked.
        if (flags == null && tag == null) {
            tagStack = 0;
            descriptor = Tag.formatLabel(labelHigh, (byte) labelMid, labelLow);
            if (keyLow >= 0L) {
                checkOwner(checkHigh, target, checkMid, descriptor, (char) checkLow);
            }
        } else {
            tagStack = tag.parse(code);
            descriptor = tag.describe(describeHigh, describeMid, (char) describeLow);
            checkOwner(checkHigh, target, checkMid, descriptor, (char) checkLow);
        }
        final String accessorName;
        try {
            // The cast requires a ClassTypeDescriptor; an AttributeRegistry failure is wrapped as
            // ProcessingException.
            accessorName = resolveName(resolveHigh, (ClassTypeDescriptor) declaringType, resolveMid, (short) resolveLow, classFile, target);
        } catch (AttributeRegistry exception) {
            throw new ProcessingException(errorHigh, errorMid, (byte) errorLow, exception);
        }
        emitCall:
        {
            // A call is emitted only for a non-negative keyHigh: invokeStatic for static targets,
            // and invokeMember for instance targets and whenever flags is present.
            if (keyHigh >= 0) {
                if (isStatic) {
                    code.invokeStatic((byte) staticHigh, staticMid, CodeWriter.cM, staticLow, accessorName, descriptor);
                    if (keyHigh < 0) {
                        break emitCall;
                    }
                }
                if (!isStatic || flags != null) {
                    code.invokeMember((short) invokeHigh, CodeWriter.cM, accessorName, invokeLow, descriptor);
                }
            }
            emitReturn(code, returnType);
        }
        if (flags != null) {
            return maxStack;
        }
        // Without flags the stack must hold at least the tag's values plus two: tagStack 1 with
        // maxStack 2 gives 3.
        if (maxStack < tagStack + 2) {
            maxStack = tagStack + 2;
        }
        return maxStack;
    }

    private static void checkOwner(final int keyHigh, final MethodWriter target, final int keyMid, final String descriptor, final char keyLow) throws ProcessingException {
        final long key = ((long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ seed;
        final long part = key ^ 0x2875a4ca4c95L;
        final int nameHigh = (int) (part >>> 32);
        final int nameMid = (int) (part << 32 >>> 56);
        final int nameLow = (int) (part << 40 >>> 40);
        // A mismatch reports the target as class name, a dot and method name after a decrypted
        // message prefix.
        if (!descriptor.equals(target.getMethodInfo().getDescriptor())) {
            throw new ProcessingException(decrypt(27145, 0x19966edb75cdfd77L ^ key) + target.getDeclaringType().getName2() + '.' + target.getName(nameHigh, (byte) nameMid, nameLow));
        }
    }

    private static String resolveName(final int keyHigh, final ClassTypeDescriptor declaringType, final int keyMid, final short keyLow, final ClassFile2 classFile, final MethodWriter target) throws AttributeRegistry, ProcessingException {
        final long key = ((long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ seed;
        long part = key ^ 0x30d360453450L;
        final int attributeHigh = (int) (part >>> 48);
        final long attributeLow = part << 16 >>> 16;
        part = (key ^ 0x237ba4129a3fL);
        final int addHigh = (int) (part >>> 48);
        final int addMid = (int) (part << 16 >>> 32);
        final int addLow = (int) (part << 48 >>> 48);
        final Hashtable accessorNames = declaringType.getAccessorNames();
        String accessorName;
        // The Hashtable holds one accessor name per target, so later calls reuse it and add no
        // method.
        if ((accessorName = (String) accessorNames.get(target)) == null) {
            // pick a method name that the class does not use yet
            do {
                // nextAccessorId runs on every attempt, so each retry tries a new suffix.
                accessorName = decrypt(20703, 0x5906a60df09b6f12L ^ key) + declaringType.nextAccessorId();
            }
            while (classFile.getMethodByName(accessorName) != null);
            // The rename map makes the copied code refer to declaringType instead of the target's
            // own declaring class.
            final ChainedStringMap renames = new ChainedStringMap();
            renames.putRaw(target.getDeclaringType().getName2(), declaringType.getName2());
            final MemberInfo member = new MemberInfo(classFile.getConstantPool(), accessorName, target.getMethodInfo(), renames);
            // Access flags of the copy are passed through AccessFlags.toAccessor before the method
            // is added.
            member.setAccessFlags(AccessFlags.toAccessor(member.getAccessFlags()));
            member.addAttribute(new EncryptedAttribute(classFile.getConstantPool(), (short) attributeHigh, attributeLow));
            classFile.addMethod(member, (char) addHigh, addMid, addLow);
            // The name is recorded only after addMethod, so the map names only methods present in
            // the class file.
            accessorNames.put(target, accessorName);
            final ClassListener listener = declaringType.getListener();
            if (listener != null) {
                listener.methodAdded(new MethodWriter(member, declaringType));
            }
        }
        return accessorName;
    }

    static int computeStack(final CodeWriter codeWriter, final TypeInfo[] parameterTypes, final int firstSlot, final long keyHigh, final byte keyLow) {
        final long key = ((keyHigh << 8 | (long) keyLow << 56 >>> 56) ^ seed) ^ 0x64c5572a8defL;
        // writeArguments emits the argument loads and returns their stack size, taking three
        // pieces sliced from the derived key.
        return MethodCodeWriter.writeArguments(codeWriter, parameterTypes, firstSlot, (int) (key >>> 32), (byte) (key << 32 >>> 56), (int) (key << 40 >>> 40));
    }

    private static void emitReturn(final CodeWriter codeWriter, final TypeInfo returnType) {
        // When isInterface is true the type is handled as a FieldDescriptor: a non-void value is
        // cast to the class named by getName, converted by invokeVirtual, and finished with the
        // opcode from getLoadOpcode, which void also gets.
        if (returnType.isInterface()) {
            final FieldDescriptor primitive = (FieldDescriptor) returnType;
            if (primitive != TypeInfo.VOID) {
                final String wrapper = primitive.getName();
                codeWriter.checkCast(wrapper);
                codeWriter.invokeVirtual(wrapper, primitive.getDescriptor(), primitive.getWrapperName());
            }
            codeWriter.addOpcode(primitive.getLoadOpcode());
        }
        else {
            codeWriter.checkCastType(returnType);
            // Opcode 176 is the JVM areturn instruction, used after casting to the return type.
            codeWriter.addOpcode(176);
        }
    }

    /**
     * Decodes UTF-8-style bytes: one-byte values below 0xC0, including 0x80 to 0xBF, become chars
     * directly.
     */
    private static String decodeBytes(final byte[] data) {
        int count = 0;
        int length;
        final char[] chars = new char[length = data.length];
        for (int pos = 0; pos < length; pos++) {
            int value;
            if ((value = 0xff & data[pos]) < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                // Two-byte form: C3 A9 gives (0x03 << 6) | 0x29 = U+00E9.
                final char high = (char) ((char) (value & 0x1f) << 6);
                pos++;
                final char combined = (char) (high | (char) (data[pos] & 0x3f));
                chars[count++] = combined;
            } else if (pos < length - 2) {
                final char high = (char) ((char) (value & 0xf) << 12);
                pos++;
                final char middle = (char) (high | (char) (data[pos] & 0x3f) << 6);
                pos++;
                final char combined = (char) (middle | (char) (data[pos] & 0x3f));
                chars[count++] = combined;
            }
        }
        // count can be smaller than the input length, since multi-byte sequences yield one char
        // each.
        return new String(chars, 0, count);
    }

    private static String decrypt(final int id, final long key) {
        try {
            // The index must land in 0 to 3: id 0x92B with the key's low 15 bits all zero gives
            // index 3.
            final int index = id ^ (int) (key & 0x7fffL) ^ 0x928;
            if (decrypted[index] == null) {
                Object[] cipherParts;
                try {
                    // Cipher objects hold state between init and doFinal, so each thread gets its
                    // own.
                    final Long threadId = Thread.currentThread().getId();
                    cipherParts = (Object[]) cipherCache.get(threadId);
                    if (cipherParts == null) {
                        cipherParts = new Object[3];
                        cipherParts[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherParts[1] = SecretKeyFactory.getInstance("DES");
                        cipherParts[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(threadId, cipherParts);
                    }
                } catch (Exception exception) {
                    throw new RuntimeException("selrovo/bG", exception);
                }
                // The DES key is built from key in big-endian order, as in the static initializer.
                final byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int pos = 1; pos < 8; ++pos) {
                    keyBytes[pos] = (byte) (key << pos * 8 >>> 56);
                }
                final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
                final SecretKey secretKey = ((SecretKeyFactory) cipherParts[1]).generateSecret(desKeySpec);
                ((Cipher) cipherParts[0]).init(2, secretKey, (IvParameterSpec) cipherParts[2]);
                final byte[] bytes = encrypted[index].getBytes("ISO-8859-1");
                // Later calls reaching the same index return the cached string without using their
                // key.
                decrypted[index] = decodeBytes(((Cipher) cipherParts[0]).doFinal(bytes));
            }
            return decrypted[index];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * T is inferred as RuntimeException at call sites and the cast is unchecked under erasure, so
     * checked exceptions escape undeclared; the method never returns, and its return type only
     * lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
