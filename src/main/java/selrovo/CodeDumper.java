/*
 * Prints a text listing of each member of a TypeInfo to a PrintStream. Each listing has a
 * declaration header, then every bytecode instruction with its offset, and, where a frame exists,
 * the operand stack and locals computed by FlowAnalyzer. The static key is XORed with constants in
 * each method to derive the integer arguments for the next call, so dump feeds dumpCode, which
 * calls printInstruction per member, which in turn derives the arguments for formatHeader,
 * printStack and printLocals. Fixed output text comes from a DES-encrypted string table that the
 * static initializer loads and decryptString decrypts on demand.
 */
package selrovo;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class CodeDumper {
    private final PrintStream out;
    /**
     * Shared base value that the field-level derivation expressions XOR against; changing it
     * changes every derived argument and every string-table slot computed from them.
     */
    private static final long key = CachedBitKey.create(787267270037721841L, -2854517161186912737L, null).mix(240125485557341L);
    /**
     * Encrypted table entries, assigned once by the static initializer and read by decryptString.
     */
    private static final String[] strings;
    /**
     * Per-slot cache of decrypted text, the same length as the table; a null slot has not been
     * decrypted yet.
     */
    private static final String[] decrypted;
    /**
     * Maps a thread id to an array holding a Cipher, a SecretKeyFactory and an IV, created the
     * first time that thread decrypts a string.
     */
    private static final Map cache = new HashMap(13);

    // Decrypts the packed string table: chunks are read one after another, each
    // chunk's length is stored in the character that follows the previous chunk.
    static {
        try {
            long seed = key ^ 0x1ca8462d7766L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // The 64-bit seed is split into eight bytes, most significant first: byte i is the
            // seed shifted left i*8 bits and then right 56, so for seed 0x0102030405060708 byte 1
            // is 0x02.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, using CBC with an eight-byte IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] table = new String[7];
            int count = 0;
            String packed = "";
            int length = ""
                    .length();
            char chunkLength = '\u0010';
            int position = -1;
            outer: while (true) {
                position++;
                String chunk = packed.substring(position, position + chunkLength);
                int stage = -1;
                while (true) {
                    // ISO-8859-1 maps each char 0-255 to exactly one byte, which turns the chunk
                    // back into the raw ciphertext; intern shares identical decoded strings.
                    String value = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    // Stage -1 consumes the first packed segment; when that segment runs out, the
                    // second segment is set up and stage 0 consumes it to its end, after which the
                    // filled table is published and the loop exits.
                    switch (stage) {
                        case 0:
                            table[count++] = value;
                            if ((position += chunkLength) < length) {
                                chunkLength = packed.charAt(position);
                                break;
                            }
                            // Both fields are final statics, so they are assigned once, here,
                            // after the table is complete.
                            strings = table;
                            decrypted = new String[7];
                            break outer;
                        default:
                            table[count++] = value;
                            if ((position += chunkLength) < length) {
                                chunkLength = packed.charAt(position);
                                continue outer;
                            }
                            packed = "";
                            length = ""
                                    .length();
                            chunkLength = '\u0018';
                            position = -1;
                            break;
                    }
                    position++;
                    chunk = packed.substring(position, position + chunkLength);
                    stage = 0;
                }
            }
        } catch (Throwable thrown) {
            throw CodeDumper.rethrow(thrown);
        }
    }

    public CodeDumper(PrintStream out) {
        this.out = out;
    }

    /**
     * Derives dumpCode's arguments from the key: the upper 32 bits become k1 and the lower 32 bits
     * become k2.
     */
    public static void dump(TypeInfo type, PrintStream out) {
        long bits = key ^ 0x46634589368eL ^ 0x1081acb6c6eL;
        new CodeDumper(out).dumpCode(type, (int) (bits >>> 32), (int) (bits << 32 >>> 32));
    }

    public void dumpCode(TypeInfo type, int k1, int k2) {
        try {
            // Rejoins k1 and k2 into one long; the << 32 >>> 32 on k2 drops sign extension, so k2
            // = -1 contributes only 0x00000000FFFFFFFF and leaves k1's bits intact.
            long bits = ((long) k1 << 32 | (long) k2 << 32 >>> 32) ^ key ^ 0x6519bac99f5aL;
            long high = bits >>> 32;
            int low = (int) (bits << 32 >>> 32);
            // Members are printed in array order, each through printInstruction.
            MethodWriter[] methods = type.getDeclaredFields();
            for (int index = 0; index < methods.length; index++) {
                this.printInstruction(high, low, methods[index]);
            }
        } catch (Throwable thrown) {
            throw CodeDumper.rethrow(thrown);
        }
    }

    /**
     * Builds a one-line declaration from the access modifiers, the Java return type name, the
     * member name and the formatted parameter list, ending in a semicolon. k1 supplies the top 16
     * bits and k2 the low 48 bits of the value, and the three getName arguments are sliced from it
     * as 32, 8 and 24 bits. A LoaderException is wrapped in a RuntimeException.
     */
    private String formatHeader(char k1, long k2, MethodWriter method) {
        long mixed = ((long) k1 << 48 | k2 << 16 >>> 16) ^ key ^ 0x7765db328a86L;
        int nameA = (int) (mixed >>> 32);
        int nameB = (int) (mixed << 32 >>> 56);
        int nameC = (int) (mixed << 40 >>> 40);
        try {
            return AccessFlags.toSource(method.getAccessFlags()) + " " + method.getReturnType().getJavaName() + " "
                    + method.getName(nameA, (byte) nameB, nameC) + TypeNames.formatParameters(method.getParameterTypes()) + ";";
        } catch (LoaderException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Prints the member header and returns early when getCodeAttributeAt yields null. Otherwise it
     * computes frames, walks the instructions with the code editor, and prints each offset, a
     * separator and the formatted instruction, followed by an indent. When k2 is not positive and
     * threshold is nonzero, it prints the stack and locals for that offset, or a fixed message
     * when no frame exists.
     */
    public void printInstruction(long k1, int k2, MethodWriter member) {
        try {
            // unpack the keys for the individual calls from the combined value
            long bits = (k1 << 32 | (long) k2 << 32 >>> 32) ^ key;
            long headerBits = bits ^ 0x971fa5b1dfeL;
            int headerHigh = (int) (headerBits >>> 48);
            long headerLow = headerBits << 16 >>> 16;
            long framesBits = bits ^ 0x3f50aa42c534L;
            int framesA = (int) (framesBits >>> 48);
            int framesB = (int) (framesBits << 16 >>> 48);
            int framesC = (int) (framesBits << 32 >>> 32);
            long codeBits = bits ^ 0x6566e99b31e8L;
            int codeA = (int) (codeBits >>> 32);
            int codeB = (int) (codeBits << 32 >>> 56);
            int codeC = (int) (codeBits << 40 >>> 40);
            long formatBits = bits ^ 0x5bb2a5406fe0L;
            int formatA = (int) (formatBits >>> 48);
            int formatB = (int) (formatBits << 16 >>> 32);
            int formatC = (int) (formatBits << 48 >>> 48);
            long stackBits = bits ^ 0x4d99164aa995L;
            int stackA = (int) (stackBits >>> 32);
            int stackB = (int) (stackBits << 32 >>> 48);
            int stackC = (int) (stackBits << 48 >>> 48);
            long localsBits = bits ^ 0x7b2996429395L;
            int localsA = (int) (localsBits >>> 32);
            int localsB = (int) (localsBits << 32 >>> 48);
            int localsC = (int) (localsBits << 48 >>> 48);
            long nextBits = bits ^ 0x4e3428d69b33L;
            int nextA = (int) (nextBits >>> 32);
            int nextB = (int) (nextBits << 32 >>> 48);
            int nextC = (int) (nextBits << 48 >>> 48);
            this.out.println("\n" + this.formatHeader((char) headerHigh, headerLow, member));
            int threshold = OperandStack.threshold();
            MemberInfo memberInfo = member.getMemberInfo();
            ConstantPool2 pool = memberInfo.getPool();
            CodeAttribute2 code = memberInfo.getCodeAttributeAt(codeA, (byte) codeB, codeC);
            if (code == null) {
                return;
            }
            OperandStack[] frames;
            try {
                frames = new FlowAnalyzer().computeFrames((char) framesA, member.getOwner(), (short) framesB, memberInfo, framesC);
            } catch (AttributeRegistry e) {
                throw new RuntimeException(e);
            }
            // The indent width is the digit count of the code length plus three: a length of 150
            // gives 3 digits and a 6-space indent, which lines the frame rows up under the
            // instruction text.
            int width = String.valueOf(code.getCodeLength()).length();
            CodeWriter2 iterator = code.codeEditor();
            while (true) {
                if (iterator.hasNext()) {
                    int offset;
                    try {
                        offset = iterator.next(nextA, (char) nextB, (char) nextC);
                    } catch (AttributeRegistry e) {
                        throw new RuntimeException(e);
                    }
                    this.out.println(offset + decryptString(12400, 0x7fe5342d885baebcL ^ bits)
                            + InstructionFormatter.format((short) formatA, iterator, offset, pool, formatB, (char) formatC));
                    this.printIndent(width + 3);
                    // frames is indexed by the instruction's bytecode offset returned from next.
                    OperandStack frame = frames[offset];
                    if (k2 > 0) {
                        if (threshold != 0) {
                            continue;
                        }
                    } else if (threshold != 0) {
                        if (frame == null) {
                            this.out.println(decryptString(17913, 0x50a66eff93685b36L ^ bits));
                        } else {
                            this.printStack(stackA, frame, stackB, (short) stackC);
                            this.printIndent(width + 3);
                            this.printLocals(localsA, frame, (short) localsB, (short) localsC);
                        }
                        continue;
                    }
                }
                if (k2 <= 0) {
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw CodeDumper.rethrow(thrown);
        }
    }

    /**
     * Prints a prefix, then stack entries from index 0 through topIndex joined by a fixed
     * separator, then "]". A topIndex of -1 prints no entries.
     */
    private void printStack(int k1, OperandStack frame, int k2, short k3) {
        try {
            // k1 fills bits 63-32, the low 16 bits of k2 fill bits 31-16 and those of k3 fill bits
            // 15-0; each shift pair drops sign extension from the narrower value.
            long bits = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ key;
            this.out.print(decryptString(27925, 0x30f86f6ad3d8d11dL ^ bits));
            int top = frame.topIndex();
            for (int index = 0; index <= top; index++) {
                if (index > 0) {
                    this.out.print(decryptString(32156, 0x74b019d449534193L ^ bits));
                }
                Cursor value = frame.getStackAt(index);
                this.out.print(value);
            }
            this.out.println("]");
        } catch (Throwable thrown) {
            throw CodeDumper.rethrow(thrown);
        }
    }

    /**
     * Prints localCount slots joined by a fixed separator, printing a fixed placeholder text for
     * null slots, then "]".
     */
    private void printLocals(int k1, OperandStack frame, short k2, short k3) {
        try {
            long bits = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ key;
            this.out.print(decryptString(9829, 0x11fb67d0ef11a068L ^ bits));
            int count = frame.localCount();
            for (int index = 0; index < count; index++) {
                if (index > 0) {
                    this.out.print(decryptString(1627, 0x4b034274d89f8057L ^ bits));
                }
                Cursor value = frame.getLocal(index);
                this.out.print(value == null ? decryptString(29786, 0x358ac340cba1f254L ^ bits) : value.toString());
            }
            this.out.println("]");
        } catch (Throwable thrown) {
            throw CodeDumper.rethrow(thrown);
        }
    }

    private void printIndent(int spaces) {
        while (spaces-- > 0) {
            this.out.print(' ');
        }
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 forms into chars: bytes below 192 map directly, lead
     * bytes below 224 take one continuation byte, and higher lead bytes take two. For example,
     * 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
     */
    private static String decodeUtf8(byte[] bytes) {
        int count = 0;
        int length = bytes.length;
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            int value = 0xFF & bytes[index];
            if (value < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                char high = (char) ((char) (value & 31) << 6);
                index++;
                chars[count++] = (char) (high | (char) (bytes[index] & 63));
            } else if (index < length - 2) {
                char high = (char) ((char) (value & 15) << 12);
                index++;
                char middle = (char) (high | (char) (bytes[index] & 63) << 6);
                index++;
                chars[count++] = (char) (middle | (char) (bytes[index] & 63));
            }
        }
        // count can be smaller than length, so only the filled prefix becomes the string.
        return new String(chars, 0, count);
    }

    /**
     * Picks slot id XOR the low 15 bits of key XOR 0x5023. On the first request for a slot, it
     * decrypts that entry with a DES key built from all 64 bits of key and caches the result;
     * later calls return the cached string.
     */
    private static String decryptString(int id, long key) {
        try {
            int i = id ^ (int) (key & 0x7fffL) ^ 0x5023;
            if (decrypted[i] == null) {
                Object[] ciphers;
                try {
                    // Each thread gets its own Cipher, because init and doFinal change a Cipher's
                    // state.
                    Long threadId = Thread.currentThread().getId();
                    ciphers = (Object[]) cache.get(threadId);
                    if (ciphers == null) {
                        ciphers = new Object[]{
                                Cipher.getInstance("DES/CBC/PKCS5Padding"),
                                SecretKeyFactory.getInstance("DES"),
                                new IvParameterSpec(new byte[8])
                        };
                        cache.put(threadId, ciphers);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("selrovo/db", e);
                }

                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int j = 1; j < 8; j++) {
                    keyBytes[j] = (byte) ((key << j * 8) >>> 56);
                }

                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) ciphers[1]).generateSecret(keySpec);
                ((Cipher) ciphers[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) ciphers[2]);
                byte[] encryptedBytes = strings[i].getBytes("ISO-8859-1");
                decrypted[i] = decodeUtf8(((Cipher) ciphers[0]).doFinal(encryptedBytes));
            }
            return decrypted[i];
        } catch (Throwable thrown) {
            throw CodeDumper.rethrow(thrown);
        }
    }

    /**
     * Throws any Throwable, checked or not, without declaring it: the cast to T is erased at run
     * time. The RuntimeException return type lets callers write "throw rethrow(...)" so the
     * compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
