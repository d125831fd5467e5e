/*
 * Builds a method entry for a declaring type and attaches generated bytecode to it. buildMethod
 * creates the ClassEntry, sets its exception types, asks buildConstructorCode for a CodeWriter and
 * inserts the resulting code attribute into the entry's method info. buildConstructorCode emits
 * argument handling, one or two static calls through the class file's name index, optional tag
 * code, then either a return opcode or a body from emitBody, and finally the max stack. Call names
 * come from decrypt2, which decrypts entries of strings3 on first use into cache3, using
 * per-thread DES objects kept in cipherByThread2. Each method rebuilds its constants from packed
 * key arguments XORed with seed.
 */
package selrovo;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class MethodEncoder extends EncryptedStrings {

    /**
     * Mode value for which, when the string table is null, buildConstructorCode emits one static
     * call with a fixed descriptor, sets maxStack to 1 and skips the tag step.
     */
    private static final int DEFAULT_MODE = 0;

    /**
     * Mode value for which, when the string table is null, all arguments are loaded and the call
     * descriptor is built from the parameter types; other nonzero modes size the stack with
     * computeStack instead.
     */
    private static final int ALTERNATE_MODE = 2;
    /**
     * Derived once at class initialisation; every packed key argument and the static DES key are
     * XORed with it.
     */
    private static final long seed = CachedBitKey.create(2126622609869454601L, -7518563533401658380L, null).mix(256127085001098L);
    private static final String[] strings3;
    private static final String[] cache3;
    /**
     * Maps a thread id to an Object[3] holding that thread's Cipher, SecretKeyFactory and
     * IvParameterSpec, filled by decrypt2 on a thread's first cache miss.
     */
    private static final Map cipherByThread2 = new HashMap<>(13);

    static {
        Cipher cipher;
        try {
            // the DES key is the 8 bytes of the derived seed, most significant first
            long sk = seed ^ 0x78071a722883L;
            // Each chunk's byte length must be a multiple of the 8-byte DES block, or doFinal
            // fails; mode 2 in init below is Cipher.DECRYPT_MODE.
            cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] desKey = new byte[8];
            desKey[0] = (byte) (sk >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 and then unsigned right by 56 isolates byte i counted from
                // the top, so bytes 0 to 7 are taken big-endian.
                desKey[i] = (byte) ((sk << (i * 8)) >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));
            String rawData = "";
            // Room for exactly three chunks; a fourth would index past the array and the failure
            // leaves through sneakyThrow.
            String[] decrypted = new String[3];
            int dc = 0;
            int len = rawData.length();
            int ds = 16;
            int pos = -1;
            // each chunk is prefixed by its length, the first one is 16 chars long
            while (true) {
                // pos starts at -1 so this increment lands on 0 for the first chunk, and
                // afterwards skips the length char. Example: the first chunk covers 0 to 15, pos
                // becomes 16, the char there becomes ds, and the next chunk is read from 17 to
                // 17+ds.
                pos++;
                // ISO-8859-1 turns each char from 0 to 255 into one byte, so the chars carry the
                // ciphertext bytes unchanged.
                decrypted[dc] = decodeUtf82(cipher.doFinal(rawData.substring(pos, pos + ds).getBytes("ISO-8859-1"))).intern();
                dc++;
                pos += ds;
                if (pos >= len) {
                    break;
                } else {
                    ds = rawData.charAt(pos);
                }
            }
            strings3 = decrypted;
            cache3 = new String[3];
        } catch (Throwable th) {
            // Any failure, checked or not, leaves the static block; the JVM reports a non-Error as
            // an ExceptionInInitializerError.
            throw sneakyThrow(th);
        }
    }

    /**
     * Steps run in a fixed order: the entry must exist before its exceptions and code attribute
     * are set on it. A LoaderException from any step is wrapped in a ProcessingException, while
     * one thrown by buildConstructorCode passes through unchanged.
     */
    public static ClassEntry buildMethod(short keyHigh, TypeInfo[] parameterTypes, int keyMid, TypeInfo[] exceptionTypes, int mode, MethodWriter target, Tag tag, TypeInfo declaringType, short keyLow) throws ProcessingException {
        // all constants passed on below are unpacked from the combined call key
        long key = ((long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48) ^ seed;
        // Each derived key is the call key XORed with its own constant, then cut by shift pairs
        // into pieces whose widths match the parameters of the call that receives them.
        long errorKey = key ^ 0x7ab2343c7247L;
        int errorHigh = (int) (errorKey >>> 48);
        int errorMid = (int) (errorKey << 16 >>> 48);
        int errorLow = (int) (errorKey << 32 >>> 32);
        long attributeKey = key ^ 0x74f1d9d88367L;
        int attributeHigh = (int) (attributeKey >>> 32);
        int attributeMid = (int) (attributeKey << 32 >>> 48);
        int attributeLow = (int) (attributeKey << 48 >>> 48);
        long codeKey = key ^ 0x7b4b1b6bb9acL;
        int codeHigh = (int) (codeKey >>> 32);
        int codeMid = (int) (codeKey << 32 >>> 40);
        int codeLow = (int) (codeKey << 56 >>> 56);
        long bodyKey = key ^ 0x5aa798425fd1L;
        int bodyHigh = (int) (bodyKey >>> 32);
        int bodyMid = (int) (bodyKey << 32 >>> 56);
        int bodyLow = (int) (bodyKey << 40 >>> 40);
        long throwsKey = key ^ 0x7a9183284348L;
        int throwsHigh = (int) (throwsKey >>> 32);
        int throwsMid = (int) (throwsKey << 32 >>> 48);
        int throwsLow = (int) (throwsKey << 48 >>> 48);
        long classKey = key ^ 0x68eac13e2273L;
        int classHigh = (int) (classKey >>> 48);
        int classMid = (int) (classKey << 16 >>> 32);
        int classLow = (int) (classKey << 48 >>> 48);
        long entryKey = key ^ 0x9ba89d51d41L;
        int entryHigh = (int) (entryKey >>> 32);
        int entryLow = (int) (entryKey << 32 >>> 32);
        try {
            ClassEntry entry = new ClassEntry(parameterTypes, declaringType, entryHigh, entryLow);
            entry.setExceptions(throwsHigh, throwsMid, exceptionTypes, throwsLow);
            // The class file from declaringType supplies the constant pool the new code is written
            // against.
            CodeWriter code = buildConstructorCode(declaringType, bodyHigh, (byte) bodyMid, declaringType.getClassFile((short) classHigh, classMid, (short) classLow), mode, target, parameterTypes, bodyLow, tag);
            entry.getMethodInfo().insertCodeAttribute(attributeHigh, (char) attributeMid, code.toCodeAttribute(codeHigh, codeMid, (byte) codeLow), (char) attributeLow);
            return entry;
        } catch (LoaderException e) {
            throw new ProcessingException(e, (char) errorHigh, (short) errorMid, errorLow);
        }
    }

    protected static CodeWriter buildConstructorCode(TypeInfo declaringType, int keyHigh, byte keyMid, ClassFile2 classFile, int mode, MethodWriter target, TypeInfo[] parameterTypes, int keyLow, Tag tag) throws ProcessingException {
        // keyHigh fills bits 32 to 63, the low byte of keyMid bits 24 to 31, and the low 24 bits
        // of keyLow bits 0 to 23.
        long key = ((long) keyHigh << 32 | (long) keyMid << 56 >>> 32 | (long) keyLow << 40 >>> 40) ^ seed;
        long tagKey = key ^ 0x692e489847a0L;
        int tagHigh = (int) (tagKey >>> 48);
        int tagMid = (int) (tagKey << 16 >>> 32);
        int tagLow = (int) (tagKey << 48 >>> 48);
        long paramKey = key ^ 0x5ac26242b5afL;
        // paramHigh keeps the upper 56 bits shifted down and paramLow the lowest byte; both go to
        // computeStack.
        long paramHigh = paramKey >>> 8;
        int paramLow = (int) (paramKey << 56 >>> 56);
        long bodyKey = key ^ 0x4cc49d46aae7L;
        int bodyHigh = (int) (bodyKey >>> 56);
        long bodyLow = bodyKey << 8 >>> 8;
        long describeKey = key ^ 0xdc61f63c1baL;
        int describeHigh = (int) (describeKey >>> 48);
        int describeMid = (int) (describeKey << 16 >>> 32);
        int describeLow = (int) (describeKey << 48 >>> 48);
        long argKey = key ^ 0x52f85b7463a9L;
        int argHigh = (int) (argKey >>> 48);
        int argMid = (int) (argKey << 16 >>> 48);
        int argLow = (int) (argKey << 32 >>> 32);
        // Whether this shared table is null decides, at every branch below, which of two paths is
        // taken.
        String[] table = StringTable.getStrings();
        int nameId = classFile.getNameIndex();
        CodeWriter code = new CodeWriter(classFile.getConstantPool(), 0, 0);
        String[] state = table;
        int maxStack;
        setup: {
            int loaded;
            loadArgs: {
                ProcessingException failure;
                noArgs: {
                    try {
                        if (false) {
                            throw (ProcessingException) null;
                        }
                        code.pushArguments(false, parameterTypes, 0);
                        code.setLocalBase(0);
                        // When the table is non-null, mode passes straight through loaded into
                        // maxStack, and the tag step below always runs.
                        loaded = mode;
                        if (state != null) {
                            break loadArgs;
                        }
                        if (loaded != DEFAULT_MODE) {
                            break noArgs;
                        }
                    } catch (ProcessingException caught) {
                        throw passThrough(caught);
                    }
                    // Reached only when the table is null and mode is DEFAULT_MODE.
                    maxStack = 1;
                    try {
                        if (false) {
                            throw (ProcessingException) null;
                        }
                        code.invokeStatic(nameId, decrypt2(10557, 0x3537cd0d563c38f3L ^ key), decrypt2(28396, 0x40c61b4b65aaff21L ^ key));
                        // The table is null on this path, so the break is always taken: the tag
                        // step and the second call are skipped and maxStack stays 1.
                        if (keyMid <= 0 || state == null) {
                            break setup;
                        }
                    } catch (ProcessingException caught) {
                        failure = caught;
                        throw passThrough(failure);
                    }
                }
                try {
                    if (false) {
                        throw (ProcessingException) null;
                    }
                    // Every mode other than DEFAULT_MODE carries its value into the next block.
                    loaded = mode;
                    break loadArgs;
                } catch (ProcessingException caught) {
                    failure = caught;
                }
                throw passThrough(failure);
            }
            storeArgs: {
                ProcessingException failure;
                notTwo: {
                    try {
                        if (false) {
                            throw (ProcessingException) null;
                        }
                        if (state != null) {
                            break storeArgs;
                        }
                        if (loaded != ALTERNATE_MODE) {
                            break notTwo;
                        }
                    } catch (ProcessingException caught) {
                        throw passThrough(caught);
                    }
                    // One slot is added to what loadArguments reports; if it returns 3, maxStack
                    // becomes 4.
                    maxStack = code.loadArguments((char) argHigh, (char) argMid, argLow, parameterTypes, 1) + 1;
                    try {
                        if (false) {
                            throw (ProcessingException) null;
                        }
                        code.invokeStatic(nameId, decrypt2(7802, 0x3da867ca15ce8fb6L ^ key), TypeUtil.toDescriptor(parameterTypes));
                        // As in DEFAULT_MODE, the table is null here, so setup ends without the
                        // tag step.
                        if (keyMid <= 0 || state == null) {
                            break setup;
                        }
                    } catch (ProcessingException caught) {
                        failure = caught;
                        throw passThrough(failure);
                    }
                }
                try {
                    if (false) {
                        throw (ProcessingException) null;
                    }
                    // Any other mode has its stack need computed from the parameters and the
                    // unpacked param pieces.
                    loaded = EncryptedStrings.computeStack(code, parameterTypes, 1, paramHigh, (byte) paramLow);
                    break storeArgs;
                } catch (ProcessingException caught) {
                    failure = caught;
                }
                throw passThrough(failure);
            }
            // Holds the computeStack result, or the raw mode value when the table is non-null.
            maxStack = loaded;
            int tagStack;
            String descriptor;
            tagDone: {
                Tag current;
                withTag: {
                    ProcessingException failure;
                    noTag: {
                        try {
                            if (false) {
                                throw (ProcessingException) null;
                            }
                            current = tag;
                            if (state != null) {
                                break withTag;
                            }
                            if (current != null) {
                                break noTag;
                            }
                        } catch (ProcessingException caught) {
                            throw passThrough(caught);
                        }
                        // Without a tag, two stack slots are reserved and the descriptor comes
                        // from Tag.formatChar.
                        tagStack = 2;
                        descriptor = Tag.formatChar((char) tagHigh, tagMid, (short) tagLow);
                        try {
                            if (false) {
                                throw (ProcessingException) null;
                            }
                            // Reached only with a null table, so the break is always taken and the
                            // parse below is skipped.
                            if (keyLow < 0 || state == null) {
                                break tagDone;
                            }
                        } catch (ProcessingException caught) {
                            failure = caught;
                            throw passThrough(failure);
                        }
                    }
                    try {
                        if (false) {
                            throw (ProcessingException) null;
                        }
                        current = tag;
                        break withTag;
                    } catch (ProcessingException caught) {
                        failure = caught;
                    }
                    throw passThrough(failure);
                }
                // The tag writes its own code into the writer and reports its stack need, and two
                // slots are added on top.
                tagStack = current.parse(code) + 2;
                descriptor = tag.describeChar((char) describeHigh, describeMid, describeLow);
            }
            // With a null table, maxStack becomes the larger of the two needs, so 3 and 5 give 5;
            // with a non-null table maxStack is left as it was.
            maxDone: {
                int candidate;
                assign: {
                    ProcessingException failure;
                    try {
                        if (false) {
                            throw (ProcessingException) null;
                        }
                        candidate = maxStack;
                        if (state != null) {
                            break assign;
                        }
                        if (candidate >= tagStack) {
                            break maxDone;
                        }
                    } catch (ProcessingException caught) {
                        try {
                            throw passThrough(caught);
                        } catch (ProcessingException inner) {
                            failure = inner;
                            throw passThrough(failure);
                        }
                    }
                    try {
                        if (false) {
                            throw (ProcessingException) null;
                        }
                        candidate = tagStack;
                        break assign;
                    } catch (ProcessingException caught) {
                        failure = caught;
                    }
                    throw passThrough(failure);
                }
                maxStack = candidate;
            }
            // Uses the same decrypt2 arguments as the ALTERNATE_MODE call, so both resolve to the
            // same cached name, here paired with the tag-based descriptor.
            code.invokeStatic(nameId, decrypt2(7802, 0x3da867ca15ce8fb6L ^ key), descriptor);
        }
        finish: {
            body: {
                try {
                    if (false) {
                        throw (ProcessingException) null;
                    }
                    // keyHigh is both part of the key and a switch: if positive, the code either
                    // ends in a plain return or gets a body from emitBody; otherwise the writer is
                    // returned without setMaxStack.
                    if (keyHigh > 0) {
                        if (target != null) {
                            break body;
                        }
                        // 177 is the return opcode
                        code.emit(177);
                    }
                    if (keyHigh <= 0) {
                        return code;
                    }
                    if (state == null) {
                        break finish;
                    }
                } catch (ProcessingException caught) {
                    throw passThrough(caught);
                }
            }
            // The body is generated for a void return; its stack need can only raise maxStack,
            // never lower it.
            int bodyStack = emitBody(declaringType, classFile, (byte) bodyHigh, target, false, parameterTypes, TypeInfo.VOID, tag, code, bodyLow);
            try {
                if (false) {
                    throw (ProcessingException) null;
                }
                // With a non-null table the writer is returned here, before setMaxStack runs.
                if (state != null) {
                    return code;
                }
                if (maxStack < bodyStack) {
                    maxStack = bodyStack;
                }
            } catch (ProcessingException caught) {
                throw passThrough(caught);
            }
        }
        // Reached after a plain return opcode, or after emitBody, when the table is null.
        code.setMaxStack(maxStack);
        return code;
    }

    /**
     * Returns its argument unchanged, so throw passThrough(e) rethrows the same exception object.
     */
    private static ProcessingException passThrough(ProcessingException e) {
        return e;
    }

    /**
     * Decodes modified UTF-8 of one to three bytes per char. Example: bytes 0xC3 0xA9 take the
     * two-byte path, giving (3 << 6) | 41 = 233. Every char consumes at least one byte, so strLen
     * never exceeds len and the array is large enough.
     */
    private static String decodeUtf82(byte[] u8b) {
        int len = u8b.length;
        char[] str = new char[len];
        int strLen = 0;
        int curByte = 0;
        while (curByte < len) {
            int lead = 255 & u8b[curByte];
            // Any byte below 192, including continuation bytes 128 to 191, becomes one char as is.
            if (lead < 192) {
                int slot = strLen;
                strLen++;
                str[slot] = (char) lead;
            } else if (lead < 224) {
                char tail = (char) (u8b[(curByte + 1)] & 63);
                curByte++;
                int slot = strLen;
                strLen++;
                str[slot] = (char) ((((char) (lead & 31)) << 6) | tail);
            } else if (curByte < len - 2) {
                char decoded = (char) ((((char) (lead & 15)) << 12) | (((char) ((u8b[(curByte + 1)] & 63) << 6)) | (u8b[(curByte + 2)] & 63)));
                int slot = strLen;
                curByte += 2;
                strLen++;
                str[slot] = decoded;
            }
            curByte++;
        }
        return new String(str, 0, strLen);
    }

    /**
     * Returns the plain string at a slot, decrypting it only on the slot's first request.
     */
    private static String decrypt2(int id, long hash) {
        try {
            // id, the low 15 bits of hash and a constant combine into the slot, which must fall
            // within the three entries of strings3 and cache3.
            int index = id ^ (int) (hash & 0x7fffL) ^ 0x2bd5;
            if (cache3[index] == null) {
                Object[] ciphers;
                try {
                    // A Cipher keeps state from init to doFinal, so each thread id gets its own
                    // set of objects.
                    Long threadId = Thread.currentThread().getId();
                    ciphers = (Object[]) cipherByThread2.get(threadId);
                    if (ciphers == null) {
                        ciphers = new Object[3];
                        ciphers[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        ciphers[1] = SecretKeyFactory.getInstance("DES");
                        ciphers[2] = new IvParameterSpec(new byte[8]);
                        cipherByThread2.put(threadId, ciphers);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("selrovo/bd", e);
                }
                // The DES key is the eight bytes of hash taken big-endian, the same way as in the
                // static block.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (hash >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) ((hash << (i * 8)) >>> 56);
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKeyFactory keyFactory = (SecretKeyFactory) ciphers[1];
                SecretKey key = keyFactory.generateSecret(keySpec);
                Cipher cipher = (Cipher) ciphers[0];
                IvParameterSpec iv = (IvParameterSpec) ciphers[2];
                cipher.init(2, key, iv);
                String ct = strings3[index];
                byte[] dataBytes = ct.getBytes("ISO-8859-1");
                byte[] plainBytes = cipher.doFinal(dataBytes);
                // Later calls for the same slot return the cached string without touching the
                // cipher.
                cache3[index] = decodeUtf82(plainBytes);
            }
            return cache3[index];
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Erasure turns the cast to T into no check, so any Throwable, checked or not, is thrown
     * without being declared; the return type only lets callers write throw sneakyThrow(th).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
