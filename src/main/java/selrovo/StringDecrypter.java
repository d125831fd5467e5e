/*
 * Decides whether a class type needs a long constant field and, if it does, builds that field from
 * a digest of the type's description. addSerialVersionUid first asks the type for an existing
 * member. Only when that lookup throws LoaderException and isSerializable returns true does it
 * create a FieldInfo and pass computeDigest's result, as a decimal string, to addMember.
 * computeDigest writes the type's name, modifiers, sorted interface names and selected members to
 * a DataOutputStream, digests those bytes and packs the first eight into a long. Each method XORs
 * its packed arguments with the shared decryptKey to get the fragments its lookups need, and
 * decryptString supplies its string literals from the table the static initializer builds.
 */
package selrovo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Computes a hash over a class's name, modifiers, interfaces and members and adds it
 * to the class as a constant field. Also holds this class's encrypted string table.
 */
public class StringDecrypter {

    /**
     * Declared before the static block because Java runs static initializers in textual order, so
     * this value is already set when the block derives the table key from it.
     */
    private static final long decryptKey = CachedBitKey.create(6381828221033194270L, -7132069206326630974L, null).mix(133079116811159L);
    /**
     * Seven ciphertext entries filled by the static block; each char holds one raw byte, which is
     * why decryptString reads them back with ISO-8859-1.
     */
    private static final String[] encryptedStrings;
    /**
     * Lazily filled cache that runs parallel to encryptedStrings; a null slot means that entry has
     * not been decrypted yet.
     */
    private static final String[] decryptedStrings;
    /**
     * Maps a thread id to an array holding a Cipher, a SecretKeyFactory and a zero IV, in that
     * order, so each thread reuses its own cipher objects.
     */
    private static final Map<Long, Object[]> cipherCache = new HashMap<>(13);

    static {
        try {
            long tableKey = decryptKey ^ 0x70c98d95dcccL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            for (int b = 0; b < 8; b++) {
                // Shifting left by b*8 and then unsigned right by 56 extracts byte b counting from
                // the top. For example, b = 0 takes bits 63..56 and b = 7 takes bits 7..0, so the
                // key bytes are most significant first.
                keyBytes[b] = (byte) (tableKey << (b * 8) >>> 56);
            }
            // The IV is all zeros and each doFinal resets the cipher to this initial state, so
            // every chunk decrypts on its own, without chaining from the previous chunk.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] strings = new String[7];
            int count = 0;
            String data = "";
            int length = "".length();
            char chunkLength = ' ';
            // pos starts at -1 because the loop increments it first, which also steps over the
            // length character in front of every chunk after the first.
            int pos = -1;
            boolean lastPart = false;
            // the table is stored in two parts, each a sequence of length-prefixed encrypted chunks
            while (true) {
                pos++;
                // A chunk's length is a char value. The first chunk of a part uses the starting
                // chunkLength; later chunks use the character that precedes them.
                String chunk = data.substring(pos, pos + chunkLength);
                strings[count++] = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                // After moving past the chunk, any remaining character is the length of the next
                // chunk.
                if ((pos += chunkLength) < length) {
                    chunkLength = data.charAt(pos);
                    continue;
                }
                // Finishing the second part ends the loop. Otherwise the state is reset for the
                // second part, whose first chunk is 16 chars long.
                if (lastPart) {
                    break;
                }
                data = "";
                length = "".length();
                chunkLength = '\u0010';
                pos = -1;
                lastPart = true;
            }
            encryptedStrings = strings;
            // Sized to match the seven table slots so that indexes line up with encryptedStrings.
            decryptedStrings = new String[7];
        } catch (Throwable thrown) {
            // The exception is rethrown unwrapped; the JVM then reports a non-Error throwable
            // escaping a static initializer as ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Adds the hash field to the given class unless it already has one or does not
     * qualify for it.
     */
    public static void addSerialVersionUid(TypeInfo cls, char high, int middle, int low) throws ProcessingException, LoaderException {
        try {
            // Packs the arguments into one long: high fills bits 63..48, all 32 bits of middle
            // fill 47..16, and the low 16 bits of low fill 15..0. For example, high 0x1, middle
            // 0x20003 and low 0x4 give 0x0001000200030004 before the XOR.
            long key = ((long) high << 48 | (long) middle << 32 >>> 16 | (long) low << 48 >>> 48) ^ decryptKey;
            long checkBits = key ^ 0x5b5880d10335L;
            // Splits the value into 8 and 56 bits, which is the layout isSerializable uses to
            // reassemble its key.
            int checkHigh = (int) (checkBits >>> 56);
            long checkLow = checkBits << 8 >>> 8;
            long memberBits = key ^ 0x3d3f46f01cfcL;
            int memberHigh = (int) (memberBits >>> 32);
            int memberMid = (int) (memberBits << 32 >>> 48);
            int memberLow = (int) (memberBits << 48 >>> 48);
            long digestBits = key ^ 0x684d1ccc627bL;
            int digestHigh = (int) (digestBits >>> 32);
            int digestMid = (int) (digestBits << 32 >>> 48);
            int digestLow = (int) (digestBits << 48 >>> 48);
            long accessBits = key ^ 0x515e36d26bc2L;
            int accessHigh = (int) (accessBits >>> 48);
            int accessMid = (int) (accessBits << 16 >>> 32);
            int accessLow = (int) (accessBits << 48 >>> 48);
            long lookupBits = key ^ 0x1cc584851b6dL;
            int lookupHigh = (int) (lookupBits >>> 48);
            int lookupMid = (int) (lookupBits << 16 >>> 48);
            int lookupLow = (int) (lookupBits << 32 >>> 32);
            long addBits = key ^ 0x55f65db5fbd8L;
            int addHigh = (int) (addBits >>> 32);
            int addLow = (int) (addBits << 32 >>> 32);
            try {
                // A normal return from requireMethod means the member already exists, so nothing
                // is added; only a LoaderException goes on to create the field.
                cls.requireMethod(decryptString(3090, 0x30f43f32655c7e11L ^ key), (short) lookupHigh, (char) lookupMid, lookupLow);
                return;
            } catch (LoaderException missing) {
                try {
                    if (!isSerializable((byte) checkHigh, cls, checkLow)) {
                        return;
                    }
                } catch (LoaderException e) {
                    // passThrough returns the same exception, so this rethrows it unchanged.
                    throw passThrough(e);
                }
                FieldInfo uidField = new FieldInfo(memberHigh, TypeInfo.LONG, (short) memberMid, decryptString(7959, 0x66febcfb7ab2ed16L ^ key), (short) memberLow, cls);
                // private static final
                uidField.setAccess((char) accessHigh, 26, accessMid, accessLow);
                // Concatenating with an empty string turns the digest into its decimal text before
                // addMember receives it.
                cls.addMember(addHigh, addLow, uidField, computeDigest(digestHigh, (char) digestMid, cls, (short) digestLow) + "");
                return;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rebuilds its key from high in bits 63..56 and the low 56 bits of low. It returns whether cls
     * is the same as the type the context looks up by a table name.
     */
    private static boolean isSerializable(byte high, TypeInfo cls, long low) throws LoaderException {
        long key = ((long) high << 56 | low << 8 >>> 8) ^ decryptKey;
        long checkBits = key ^ 0x35dd46ff761fL;
        return cls.sameAs((int) (checkBits >>> 32), cls.getContext().lookup(decryptString(10503, 0x61fb6ad2841928f4L ^ key)), (short) (int) (checkBits << 32 >>> 48),
                (int) (checkBits << 48 >>> 48));
    }

    /**
     * Computes a hash of a class type's API.
     *
     * @param k1
     *            part of the key that selects the lookups; its sign also steers the flow
     * @param k2
     *            part of the key that selects the lookups
     * @param cls
     *            the class type
     * @param k3
     *            part of the key that selects the lookups; its sign also steers the flow
     *
     * @return the hash
     *
     * @throws ProcessingException
     *             if the hash could not be computed due to an error
     */
    public static long computeDigest(int k1, char k2, TypeInfo cls, short k3) throws ProcessingException {
        try {
            // k1 fills bits 63..32, the char k2 fills 31..16 and the low 16 bits of k3 fill 15..0.
            long key = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ decryptKey;
            long resolveBits = key ^ 0x2df363f05aaL;
            int resolveHigh = (int) (resolveBits >>> 48);
            int resolveMid = (int) (resolveBits << 16 >>> 48);
            int resolveLow = (int) (resolveBits << 32 >>> 32);
            long fieldNameBits = key ^ 0x75772e979f03L;
            int fieldNameHigh = (int) (fieldNameBits >>> 32);
            int fieldNameMid = (int) (fieldNameBits << 32 >>> 56);
            int fieldNameLow = (int) (fieldNameBits << 40 >>> 40);
            long errorBits = key ^ 0x7c06b722eb6L;
            int errorHigh = (int) (errorBits >>> 32);
            int errorMid = (int) (errorBits << 32 >>> 40);
            int errorLow = (int) (errorBits << 56 >>> 56);
            // Uses the same mask as fieldNameBits, so the method-name fragments equal the
            // field-name fragments.
            long methodNameBits = key ^ 0x75772e979f03L;
            int methodNameHigh = (int) (methodNameBits >>> 32);
            int methodNameMid = (int) (methodNameBits << 32 >>> 56);
            int methodNameLow = (int) (methodNameBits << 40 >>> 40);
            long modifierBits = key ^ 0x50eb38209c2aL;
            int modifierHigh = (int) (modifierBits >>> 32);
            int modifierMid = (int) (modifierBits << 32 >>> 48);
            int modifierLow = (int) (modifierBits << 48 >>> 48);
            long staticInitBits = key ^ 0x2c9659d155e8L;
            int staticInitHigh = (int) (staticInitBits >>> 48);
            int staticInitMid = (int) (staticInitBits << 16 >>> 48);
            int staticInitLow = (int) (staticInitBits << 32 >>> 32);
            // Whether this returns null steers the flow below: with null the full description is
            // written, otherwise most loops stop after one step.
            String[] flags = FlowControl.flags();
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(buffer);

                ClassFile2 classFile = cls.resolve((short) resolveHigh, (short) resolveMid, resolveLow);

                out.writeUTF(javaName(cls));
                MethodWriter[] methods = cls.getDeclaredFields();

                int typeModifiers = cls.getAccessFlags(modifierHigh, (char) modifierMid, modifierLow);

                if (flags == null) {
                    boolean writeModifiers = true;
                    // 0x0200 is the interface flag and 0x0400 the abstract flag. An interface with
                    // entries gets abstract set and one without gets it cleared; for example,
                    // 0x0601 with no entries becomes 0x0201. A negative k1 suppresses writing the
                    // modifiers.
                    if ((typeModifiers & 0x0200) != 0) {
                        if (methods.length > 0) {
                            typeModifiers |= 0x0400;
                            writeModifiers = k1 >= 0;
                        } else {
                            typeModifiers &= ~0x0400;
                        }
                    }
                    if (writeModifiers) {
                        out.writeInt(typeModifiers);
                    }
                }

                // clone gives a separate array, so converting and sorting never reorders the array
                // held by classFile.
                String[] interfaces = classFile.getInterfaceNames().clone();
                boolean sortInterfaces = true;
                for (int i = 0; i < interfaces.length; i++) {
                    // Names are converted before sorting, so the order follows the dotted form.
                    interfaces[i] = javaName(interfaces[i]);
                    if (flags != null) {
                        if (k1 > 0) {
                            sortInterfaces = false;
                            break;
                        }
                        // spins for as long as k3 is not negative
                        while (k3 >= 0) {
                        }
                        break;
                    }
                }
                if (sortInterfaces) {
                    Arrays.sort(interfaces);
                }

                for (int i = 0; i < interfaces.length; i++) {
                    out.writeUTF(interfaces[i]);
                    if (flags != null) {
                        break;
                    }
                }

                FieldInfo[] fields = cls.getDeclaredMethods();
                // SeedComparator fixes the output order, so the bytes do not depend on declaration
                // order.
                Arrays.sort(fields, new SeedComparator());

                boolean writeStaticInit = true;
                int fieldIndex = 0;
                while (fieldIndex < fields.length) {
                    FieldInfo field = fields[fieldIndex];
                    int fieldModifiers = field.getAccess();
                    if (k3 < 0 && flags != null) {
                        writeStaticInit = false;
                        break;
                    }
                    if (flags == null && k1 > 0) {
                        // 0x0002 is private. With k3 negative, a private entry that is also static
                        // (0x0008) or transient (0x0080) is skipped, while other private entries
                        // are still written.
                        if ((fieldModifiers & 0x0002) != 0) {
                            // does not advance while k3 is not negative
                            if (k3 >= 0) {
                                continue;
                            }
                            if ((fieldModifiers & 0x0088) != 0) {
                                fieldIndex++;
                                continue;
                            }
                        }
                        out.writeUTF(field.getName(fieldNameHigh, (byte) fieldNameMid, fieldNameLow));
                        out.writeInt(fieldModifiers);
                    }
                    // The owner's descriptor is written for every entry reached, even when its
                    // name and modifiers were not.
                    out.writeUTF(field.getOwner().getDescriptor());
                    fieldIndex++;
                    if (flags != null) {
                        break;
                    }
                }

                // This section is written only when the loop above was not cut short, k3 is not
                // positive, and classFile.findMethod finds a match. It writes a name, the modifier
                // value 8 (static) and a descriptor, all taken from the table except the 8.
                if (writeStaticInit && k3 <= 0 && classFile.findMethod((char) staticInitHigh, (char) staticInitMid, staticInitLow) != null) {
                    out.writeUTF(decryptString(491, 0x2c5e81cade286154L ^ key));
                    out.writeInt(8);
                    out.writeUTF(decryptString(8377, 0x3aba5b82099c4002L ^ key));
                }

                ClassEntry[] constructors = cls.getDeclaredConstructors();
                Arrays.sort(constructors, new ClassNameComparator());

                int index = 0;
                while (index < constructors.length) {
                    ClassEntry ctor = constructors[index];
                    // 0x0d3f keeps public, private, protected, static, final, synchronized,
                    // native, abstract and strict, and drops every other bit.
                    int ctorModifiers = ctor.getAccess() & 0x0d3f;
                    if (flags == null && k1 >= 0) {
                        // Private constructors are left out; in descriptors '/' is replaced by '.'
                        // so the text matches dotted names.
                        if ((ctorModifiers & 0x0002) == 0) {
                            out.writeUTF(decryptString(21736, 0x5647978409323452L ^ key));
                            out.writeInt(ctorModifiers);
                            out.writeUTF(ctor.getMethodInfo().getDescriptor().replace('/', '.'));
                        }
                        index++;
                    } else if (flags != null) {
                        break;
                    }
                }

                Arrays.sort(methods, new FieldComparator());
                // Only a positive k1 resets index; otherwise the methods loop starts from the
                // value the constructor loop left.
                if (k1 > 0) {
                    index = 0;
                }

                // Table selector for the digest algorithm's name; when k3 is positive, the loop
                // below replaces it with the first entry's masked modifiers.
                int digestIndex = 7324;
                boolean completed = true;
                while (index < methods.length) {
                    MethodWriter method = methods[index];
                    int methodModifiers = method.getAccess() & 0x0d3f;
                    if (k3 > 0) {
                        digestIndex = methodModifiers;
                        completed = false;
                        break;
                    }
                    if (flags != null) {
                        completed = false;
                        break;
                    }
                    if ((methodModifiers & 0x0002) == 0) {
                        out.writeUTF(method.getName(methodNameHigh, (byte) methodNameMid, methodNameLow));
                        out.writeInt(methodModifiers);
                        out.writeUTF(method.getMethodInfo().getDescriptor().replace('/', '.'));
                    }
                    index++;
                }
                if (completed) {
                    out.flush();
                }

                // The algorithm name comes from the table; an unknown name throws
                // NoSuchAlgorithmException, which is caught below.
                MessageDigest digest = MessageDigest.getInstance(decryptString(digestIndex, 0x5cb917bc4a72fc25L ^ key));
                byte[] digestBytes = digest.digest(buffer.toByteArray());
                long hash = 0L;
                // Packs at most eight digest bytes little-endian: the loop goes from index 7 down
                // to 0, shifting in below what is already there, so bytes 01 02 ... 08 give
                // 0x0807060504030201.
                for (int i = Math.min(digestBytes.length, 8) - 1; i >= 0; i--) {
                    hash = (hash << 8) | (digestBytes[i] & 0xff);
                    if (flags != null) {
                        return hash;
                    }
                }
                return hash;
            } catch (IOException ex) {
                // Both checked failures become a ProcessingException built from the same
                // fragments, with the cause attached.
                throw new ProcessingException(errorHigh, errorMid, (byte) errorLow, ex);
            } catch (NoSuchAlgorithmException ex) {
                throw new ProcessingException(errorHigh, errorMid, (byte) errorLow, ex);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static String javaName(TypeInfo cls) {
        // Converts the type to a class name through TypeUtil.
        return TypeUtil.toClassName(TypeUtil.typeOf(cls));
    }

    private static String javaName(String name) {
        // Converts an internal name, as read from classFile, to a class name.
        return TypeUtil.toClassName(TypeUtil.fromInternalName(name));
    }

    private static Exception passThrough(Exception e) {
        return e;
    }

    /**
     * Decodes one-, two- and three-byte sequences. Leads below 192 are copied as they are, leads
     * 192..223 combine with one following byte, and higher leads combine with two; a three-byte
     * lead within the last two bytes is dropped. For example, C3 A9 gives (0x03 << 6) | 0x29 =
     * 0xE9.
     */
    private static String decodeUtf8(byte[] bytes) {
        int count = 0;
        int length;
        char[] chars = new char[length = bytes.length];
        for (int i = 0; i < length; i++) {
            int lead;
            if ((lead = 0xff & bytes[i]) < 192) {
                chars[count++] = (char) lead;
            } else if (lead < 224) {
                char high = (char) ((char) (lead & 0x1f) << 6);
                i++;
                char decoded = (char) (high | (char) (bytes[i] & 0x3f));
                chars[count++] = decoded;
            } else if (i < length - 2) {
                char high = (char) ((char) (lead & 0xf) << 12);
                i++;
                char middle = (char) (high | (char) (bytes[i] & 0x3f) << 6);
                i++;
                char decoded = (char) (middle | (char) (bytes[i] & 0x3f));
                chars[count++] = decoded;
            }
        }
        return new String(chars, 0, count);
    }

    // decrypts and caches the string table entry selected by the index and key
    private static String decryptString(int i, long key) {
        try {
            // Mixes the low 15 bits of key and a fixed mask into i. The result must fall in 0..6,
            // or the array access throws, and the exception is rethrown through sneakyThrow.
            i ^= (int) (key & 0x7fffL);
            i ^= 0x2d7e;

            if (decryptedStrings[i] == null) {
                // one cipher set per thread
                Object[] cipherEntry;
                try {
                    // Cipher instances are not thread-safe, so each thread id gets its own set.
                    Long tid = Thread.currentThread().getId();
                    cipherEntry = cipherCache.get(tid);
                    if (cipherEntry == null) {
                        cipherEntry = new Object[3];
                        cipherEntry[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherEntry[1] = SecretKeyFactory.getInstance("DES");
                        cipherEntry[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(tid, cipherEntry);
                    }
                }
                catch (Exception cause) {
                    // Failures while creating the cipher objects are wrapped with the class path
                    // as the message.
                    throw new RuntimeException("selrovo/y", cause);
                }

                byte[] buffer = new byte[8];
                for (int b = 0; b < 8; b++) {
                    // Uses the same most-significant-first byte extraction as the static block;
                    // the DES key is taken from these eight bytes.
                    buffer[b] = (byte) (key << (b * 8) >>> 56);
                }
                byte[] keyBytes = buffer;

                DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
                // The cipher is re-initialized on every miss because each entry has its own key.
                SecretKey secretKey = ((SecretKeyFactory) cipherEntry[1]).generateSecret(desKeySpec);
                ((Cipher) cipherEntry[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherEntry[2]);

                // ISO-8859-1 maps each char 0..255 to one byte, which recovers the stored
                // ciphertext.
                byte[] secretBytes = encryptedStrings[i].getBytes("ISO-8859-1");
                decryptedStrings[i] = decodeUtf8(((Cipher) cipherEntry[0]).doFinal(secretBytes));
            }
            return decryptedStrings[i];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The cast to T is unchecked and erased, so any throwable, checked or not, is rethrown
     * unchanged without being declared. The RuntimeException return type lets callers write throw
     * sneakyThrow(...), which tells the compiler that path ends.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
