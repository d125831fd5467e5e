/*
 * Emits a reference through CodeWriter whose text is a decrypted prefix followed by a type
 * descriptor, and returns a count built from the elements it emitted. The static block decrypts
 * stored chunks into encrypted with a key derived from KEY and sizes decrypted to match, so it
 * must run before any lookup. decrypt(int, long) then decrypts one entry a second time with a
 * per-call key and caches the result. emitCode and emitSimpleCall split their key arguments into
 * the parts needed by the writer and element calls, and choose a table entry by the values and
 * enabled fields.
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
 * values, enabled and classRef are not declared here and come from StringArrayBuilder; they decide
 * which entry is used and whether elements are emitted.
 */
class StringDecryptor extends StringArrayBuilder {

    /**
     * Passed unchanged to each writer.emit call.
     */
    String sourceName;
    private static final long KEY = CachedBitKey.create(5495388254183439975L, -8284988084204607038L, null).derive(194851069775796L);
    /**
     * Output of the first decryption stage; each entry is still ciphertext and is turned back into
     * bytes as ISO-8859-1 for the second stage.
     */
    private static final String[] encrypted;
    /**
     * Filled lazily; a null slot means the entry has not been decrypted yet.
     */
    private static final String[] decrypted;
    /**
     * Cipher objects for each thread, keyed by thread id: index 0 holds the Cipher, 1 the key
     * factory and 2 the zero IV.
     */
    private static final Map cipherCache = new HashMap<>(13);

    @Override
    int emitCode(TypeInfo type, String field, CodeWriter writer, TypeInfo[] params, BytecodeBuilder builder, int keyHigh, long keyLow) throws ProcessingException {
        // Split the combined key into the parts handed to the individual calls
        long key = (long) keyHigh << 32 | keyLow << 32 >>> 32;
        // decrypt(char, long) rebuilds prefixKey from the top 16 bits (prefixKeyHigh) and the low
        // 48 bits (prefixKeyLow). The other keys are split in the same way for their callees:
        // stackKey into bits 8 to 63 and a low byte; elementKey into 32, 24 and 8 bits; emitKey
        // into 8, 32 and 24 bits.
        long prefixKey = key ^ 0x53234892e6a0L;
        int prefixKeyHigh = (int) (prefixKey >>> 48);
        long prefixKeyLow = prefixKey << 16 >>> 16;
        long stackKey = key ^ 0x15d1f22a03b3L;
        long stackKeyHigh = stackKey >>> 8;
        int stackKeyLow = (int) (stackKey << 56 >>> 56);
        long elementKey = key ^ 0x7916201c5e34L;
        int elementKeyHigh = (int) (elementKey >>> 32);
        int elementKeyMid = (int) (elementKey << 32 >>> 40);
        int elementKeyLow = (int) (elementKey << 56 >>> 56);
        long emitKey = key ^ 0x1baa3c913ae7L;
        int emitKeyHigh = (int) (emitKey >>> 56);
        int emitKeyMid = (int) (emitKey << 8 >>> 32);
        int emitKeyLow = (int) (emitKey << 40 >>> 40);
        String[] flags = ControlFlags.get();
        writer.begin(0);
        writer.begin(0);
        int count;
        // The base count is 2. When values or the flags are set, the count of emitted array
        // elements is added.
        if (flags == null && values == null) {
            count = 2;
        } else {
            count = emitArrayElements(elementKeyHigh, writer, elementKeyMid, (byte) elementKeyLow) + 2;
        }
        // A non-null result from ControlFlags.get() replaces the count computed above with 1 if
        // enabled is set and 0 if it is not.
        if (flags != null) {
            count = enabled ? 1 : 0;
        } else if (enabled) {
            count += EncryptedStrings.computeStack(writer, params, 1, stackKeyHigh, (byte) stackKeyLow);
        }
        String descriptor = TypeUtil.descriptor(type);
        String text = decrypt((char) prefixKeyHigh, prefixKeyLow) + descriptor;
        writer.emit((byte) emitKeyHigh, emitKeyMid, classRef, emitKeyLow, sourceName, text);
        // The field is recorded with the same descriptor that was appended to the emitted text.
        writer.record(CodeWriter.REFERENCE, field, descriptor);
        return count;
    }

    private String decrypt(char keyHigh, long keyLow) {
        // XORing with KEY again makes the table key depend on both the caller's key and the class
        // constant.
        long key = ((long) keyHigh << 48 | keyLow << 16 >>> 16) ^ KEY;
        decrypt(5284, 0x15a2de699dc960a4L ^ key);
        // values and enabled together pick one of four entries; each index and constant pair has
        // to land on a valid slot of decrypted.
        if (values == null) {
            if (enabled) {
                return decrypt(25222, 0x3824c69a4861680L ^ key);
            }
            return decrypt(31985, 0x4db4ec8277d008f6L ^ key);
        }
        if (enabled) {
            return decrypt(15974, 0x364c10253660ca67L ^ key);
        }
        return decrypt(11170, 0x28b71b3c8cc4dfa7L ^ key);
    }

    @Override
    int emitSimpleCall(TypeInfo type, long keyHigh, byte keyLow, String name, CodeWriter writer, BytecodeBuilder builder) throws ProcessingException {
        // keyHigh supplies bits 8 to 63 and keyLow bits 0 to 7.
        long key = keyHigh << 8 | (long) keyLow << 56 >>> 56;
        long elementKey = key ^ 0x4f3aa2c5dd6aL;
        int elementKeyHigh = (int) (elementKey >>> 32);
        int elementKeyMid = (int) (elementKey << 32 >>> 40);
        int elementKeyLow = (int) (elementKey << 56 >>> 56);
        long emitKey = key ^ 0x2d86be48b9b9L;
        int emitKeyHigh = (int) (emitKey >>> 56);
        int emitKeyMid = (int) (emitKey << 8 >>> 32);
        int emitKeyLow = (int) (emitKey << 40 >>> 40);
        int count = 1;
        String prefix;
        // Without values, only the prefix and descriptor are emitted and count stays 1; with
        // values, the emitted elements are added.
        if (values == null) {
            prefix = decrypt(12337, 0x1ed1ecd33a54b54dL ^ key);
        } else {
            prefix = decrypt(9108, 0x2bf7fdfbc1f426e9L ^ key);
            count += emitArrayElements(elementKeyHigh, writer, elementKeyMid, (byte) elementKeyLow);
        }
        String descriptor = TypeUtil.descriptor(type);
        writer.emit((byte) emitKeyHigh, emitKeyMid, classRef, emitKeyLow, sourceName, prefix + descriptor);
        writer.register(CodeWriter.REFERENCE, name, descriptor);
        return count;
    }

    static {
        try {
            long keyBits = KEY ^ 0x1ec050e0f62eL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (keyBits << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The key bytes are keyBits from the most significant
            // byte down, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The encrypted table is stored as length-prefixed chunks split over two blocks
            String[] values = new String[7];
            int count = 0;
            String data = "";
            int dataLength = ""
                    .length();
            // Gives the first chunk's length. Each later length is the char stored directly after
            // the previous chunk.
            char chunkLength = '(';
            int offset = -1;
            outer: while (true) {
                // Starting at -1, this step reaches 0 for the first chunk and later skips the
                // length char.
                offset++;
                String chunk = data.substring(offset, offset + chunkLength);
                int stage = -1;
                while (true) {
                    // ISO-8859-1 maps each char to one byte; the decrypted bytes are decoded and
                    // interned.
                    String value = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    // Stage -1 means the first block is being read and stage 0 the second.
                    switch (stage) {
                        case 0:
                            values[count++] = value;
                            if ((offset += chunkLength) < dataLength) {
                                chunkLength = data.charAt(offset);
                                break;
                            }
                            // The second block is used up, so the table of seven strings is
                            // published and decrypted gets the same length.
                            encrypted = values;
                            decrypted = new String[7];
                            break outer;
                        default:
                            values[count++] = value;
                            if ((offset += chunkLength) < dataLength) {
                                chunkLength = data.charAt(offset);
                                continue outer;
                            }
                            // The first block is used up, so reading switches to the second block
                            // with its own starting length and continues with stage 0.
                            data = "";
                            dataLength = ""
                                    .length();
                            chunkLength = '@';
                            offset = -1;
                            break;
                    }
                    offset++;
                    chunk = data.substring(offset, offset + chunkLength);
                    stage = 0;
                }
            }
        } catch (Throwable t) {
            // Any failure is rethrown unchanged, checked or not, so class initialization fails
            // with it.
            throw sneakyThrow(t);
        }
    }

    private static String decodeUtf8(byte[] bytes) {
        int count = 0;
        int length;
        char[] chars = new char[length = bytes.length];
        for (int i = 0; i < length; i++) {
            int value;
            // Bytes below 192 become one char each, including 128 to 191, which are kept as they
            // are.
            if ((value = 0xff & bytes[i]) < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                char high = (char) ((char) (value & 0x1f) << 6);
                i++;
                char combined = (char) (high | (char) (bytes[i] & 0x3f));
                chars[count++] = combined;
            } else if (i < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                i++;
                char middle = (char) (high | (char) (bytes[i] & 0x3f) << 6);
                i++;
                char combined = (char) (middle | (char) (bytes[i] & 0x3f));
                chars[count++] = combined;
            }
        }
        // count can be smaller than length because each multi-byte sequence yields one char.
        return new String(chars, 0, count);
    }

    private static String decrypt(int index, long key) {
        try {
            // index and the low 15 bits of key pick the slot; for example, index 0xa21 with low
            // bits 0x3 gives 0xa22 ^ 0xa26 = 4.
            int slot = index ^ (int) (key & 0x7fffL) ^ 0xa26;
            if (decrypted[slot] == null) {
                Object[] entry;
                try {
                    // Each thread reuses its own Cipher, so concurrent decryptions do not share
                    // one cipher's state.
                    Long threadId = Thread.currentThread().getId();
                    entry = (Object[]) cipherCache.get(threadId);
                    if (entry == null) {
                        entry = new Object[3];
                        entry[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        entry[1] = SecretKeyFactory.getInstance("DES");
                        entry[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(threadId, entry);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("selrovo/e9", e);
                }
                byte[] keyBytes = new byte[8];
                // Same byte order as the static block, with the most significant byte first.
                keyBytes[0] = (byte) (int) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) entry[1]).generateSecret(spec);
                ((Cipher) entry[0]).init(2, secretKey, (IvParameterSpec) entry[2]);
                byte[] bytes = encrypted[slot].getBytes("ISO-8859-1");
                // Cached, so later calls for this slot skip the cipher.
                decrypted[slot] = decodeUtf8(((Cipher) entry[0]).doFinal(bytes));
            }
            return decrypted[slot];
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The unchecked cast to T lets a checked throwable escape without a throws clause; returning
     * RuntimeException lets callers write throw sneakyThrow(t) as a final statement.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
