/*
 * Checked exception whose message is either given directly or built by prefixing a decrypted table
 * string to details of a wrapped error. The static initializer decrypts two packed strings of
 * length-prefixed chunks into a five-entry table. decryptString decrypts one entry again on
 * demand, with a key built from constructor arguments and the seed, and caches the result. Cause
 * and message are kept in the class's own fields, and initCause overwrites the cause without
 * Throwable's single-call check. getCause and getDetail consult FlowGuard.getNames() before
 * choosing what to return.
 */
package selrovo;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ProcessingException extends Exception {
    /**
     * Held here instead of in Throwable, so the overridden initCause can replace it any number of
     * times.
     */
    private Throwable cause;
    /**
     * Set from the String constructors; stays null for the constructor that builds its text from a
     * cause.
     */
    private String message;
    private static final long seed = CachedBitKey.create(1186806003816565707L, -8491154600354183232L, null).mix(217966997304454L);
    private static final String[] strings;
    private static final String[] cache;
    /**
     * Per-thread Cipher, SecretKeyFactory and IV, keyed by thread id, reused by decryptString.
     */
    private static final Map threadCache = new HashMap(13);

    // Decrypts the packed string table with a key derived from the seed.
    static {
        try {
            long key = seed ^ 0x12f4de509f27L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] decoded = new String[5];
            int count = 0;
            String packed = "";
            int length = ""
                    .length();
            // The first packed string starts with a 24-char chunk. The char after each chunk gives
            // the next chunk's length.
            char chunkLength = '\u0018';
            int index = -1;
            outer: while (true) {
                index++;
                String chunk = packed.substring(index, index + chunkLength);
                int stage = -1;
                while (true) {
                    String value = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    // stage is -1 while the first packed string is read and 0 while the second is
                    // read. Only stage 0 finishing publishes the table.
                    switch (stage) {
                        case 0:
                            decoded[count++] = value;
                            if ((index += chunkLength) < length) {
                                chunkLength = packed.charAt(index);
                                break;
                            }
                            strings = decoded;
                            cache = new String[5];
                            break outer;
                        default:
                            decoded[count++] = value;
                            if ((index += chunkLength) < length) {
                                chunkLength = packed.charAt(index);
                                // continue outer resets stage to -1 and reads the next chunk of
                                // the first string.
                                continue outer;
                            }
                            // The first string is used up, so decoding switches to the second
                            // packed string, whose first chunk is 40 chars ('(').
                            packed = "";
                            length = ""
                                    .length();
                            chunkLength = '(';
                            index = -1;
                            break;
                    }
                    index++;
                    chunk = packed.substring(index, index + chunkLength);
                    stage = 0;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public ProcessingException(String msg) {
        super(msg);
        this.message = msg;
        // Clears the stored cause; this works because initCause here never refuses a second call.
        this.initCause(null);
    }

    @Override
    public Throwable getCause() {
        String[] guard = FlowGuard.getNames();
        try {
            // When FlowGuard.getNames() returns null, an exception whose cause is itself reports
            // no cause.
            if (guard == null && this.cause == this) {
                return null;
            }
        } catch (DecodeException e) {
            throw passThrough(e);
        }
        return this.cause;
    }

    @Override
    public synchronized Throwable initCause(Throwable cause) {
        this.cause = cause;
        return this;
    }

    public String getDetail() {
        String[] guard = FlowGuard.getNames();
        try {
            // Returns the stored message when it is set or the guard array is non-null; otherwise
            // it falls back to toString().
            if (guard != null || this.message != null) {
                return this.message;
            }
        } catch (DecodeException e) {
            throw passThrough(e);
        }
        return this.toString();
    }

    public ProcessingException(int keyHigh, int keyMid, byte keyLow, Throwable cause) {
        // Key: keyHigh in bits 32-63, the low 24 bits of keyMid in bits 8-31 and the low byte of
        // keyLow in bits 0-7, XORed with a constant and the seed. cause must be non-null because
        // its toString() becomes part of the message.
        super(decryptString(12494, 0x6b47d6c058a45f06L ^ ((long) keyHigh << 32 | (long) keyMid << 40 >>> 32 | (long) keyLow << 56 >>> 56) ^ seed) + cause.toString());
        // Left null, so getDetail falls back to toString() when the guard is null.
        this.message = null;
        this.initCause(cause);
    }

    public ProcessingException(String msg, Throwable cause) {
        // this(msg) first clears the cause, then it is replaced by the given one.
        this(msg);
        this.initCause(cause);
    }

    public ProcessingException(LoaderException error, char keyHigh, short keyMid, int keyLow) {
        // Key: keyHigh in bits 48-63, keyMid in bits 32-47, keyLow in bits 0-31; the loader
        // error's message is appended and the error becomes the cause.
        this(decryptString(9983, 0x42a3d98bc9e72ea5L ^ ((long) keyHigh << 48 | (long) keyMid << 48 >>> 16 | (long) keyLow << 32 >>> 32) ^ seed) + error.getMessage(), error);
    }

    public ProcessingException(short keyHigh, int keyMid, char keyLow, VisitException error) {
        // Key: keyHigh in bits 48-63, keyMid in bits 16-47, keyLow in bits 0-15; the visit error's
        // message is appended.
        this(decryptString(23161, 0x7ba0257e238a91ceL ^ ((long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48) ^ seed) + error.getMessage(), error);
    }

    public ProcessingException(int keyHigh, short keyMid, short keyLow, ClassNotFoundException error, String detail) {
        // Key: keyHigh in bits 32-63, keyMid in bits 16-31, keyLow in bits 0-15; the given detail
        // is appended instead of the error's message.
        this(decryptString(31187, 0x7615ee885fda08fcL ^ ((long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ seed) + detail, error);
    }

    public ProcessingException(char keyHigh, ClassFormatError error, String detail, int keyMid, char keyLow) {
        // Key: keyHigh in bits 48-63, keyMid in bits 16-47, keyLow in bits 0-15; the given detail
        // is appended and the format error becomes the cause.
        this(decryptString(21450, 0x8a4dbdc6d02840dL ^ ((long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48) ^ seed) + detail, error);
    }

    private static DecodeException passThrough(DecodeException e) {
        return e;
    }

    private static String decodeUtf8(byte[] bytes) {
        char[] chars = new char[bytes.length];
        int count = 0;
        int index = 0;

        do {
            if (index >= chars.length) {
                return new String(chars, 0, count);
            }

            int lead;
            if ((lead = 255 & bytes[index++]) < 192) {
                chars[count++] = (char) lead;
            } else if (lead < 224) {
                chars[count++] = (char) ((char) (lead & 31) << 6 | (char) ((char) bytes[index++] & 63));
            } else if (index <= chars.length - 2) {
                chars[count++] = (char) ((char) (lead & 15) << 12 | (char) ((char) bytes[index++] & 63) << 6 | (char) ((char) bytes[index++] & 63));
            }
        } while (true);
    }

    // Decrypts the table entry selected by the slot and key, caching the result.
    private static String decryptString(int slot, long key) {
        try {
            // Same index scheme as elsewhere with its own constant; the result must fall within
            // the 5-entry table.
            int index = slot ^ (int) (key & 0x7fffL) ^ 0x38ab;
            if (cache[index] == null) {
                Object[] state;
                try {
                    Long threadId = Thread.currentThread().getId();
                    state = (Object[]) threadCache.get(threadId);
                    if (state == null) {
                        state = new Object[3];
                        state[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        state[1] = SecretKeyFactory.getInstance("DES");
                        state[2] = new IvParameterSpec(new byte[8]);
                        threadCache.put(threadId, state);
                    }
                } catch (Exception e) {
                    // Crypto setup failures are wrapped with a fixed tag.
                    throw new RuntimeException("selrovo/c6", e);
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (int) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) state[1]).generateSecret(spec);
                ((Cipher) state[0]).init(2, secretKey, (IvParameterSpec) state[2]);
                byte[] bytes = strings[index].getBytes("ISO-8859-1");
                // The plaintext is stored so later requests for this index skip decryption.
                cache[index] = decodeUtf8(((Cipher) state[0]).doFinal(bytes));
            }
            return cache[index];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Throws the given throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
