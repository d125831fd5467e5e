/*
 * Pairs a Printable value with a marker char that controls how the value is rendered. The
 * constructor with a value alone uses ' ', the no-argument one uses '*' with no value, and
 * ofAppend and ofRemove use '+' and '-'. toString and appendList both read the marker, with
 * toString taking its prefixes from a two-entry table of DES ciphertexts that decrypt turns into
 * plain strings and caches, reusing one Cipher per thread id.
 */
package selrovo;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NameTag2 {
    /**
     * Null when the marker is '*', and appendList then writes only the marker.
     */
    Printable value;
    // ' ' for a plain value, '*' without a value, '+' or '-' from the factories below
    char marker;
    /**
     * Base value from which every local key in this class is derived by XOR with a constant.
     */
    private static final long seedKey = CachedBitKey.create(-3808040565297900889L, -7003804011405893947L, null).mix(38514826041840L);
    private static final String[] cipherTexts;
    private static final String[] plainCache;
    private static final Map threadCiphers = new HashMap(13);

    // Decrypts the packed cipher texts.
    static {
        try {
            long key = seedKey ^ 0x506c7192a28cL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int shift = 1; shift < 8; shift++) {
                keyBytes[shift] = (byte) (int) (key << shift * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] texts = new String[2];
            int count = 0;
            String packed = "";
            int length = ""
                    .length();
            // Length of the first packed record; later lengths are read from the packed string
            // itself.
            char chunk = ' ';
            int offset = -1;
            while (true) {
                offset++;
                // ISO-8859-1 turns each char into one ciphertext byte before DES decryption.
                String text = decodeUtf8(cipher.doFinal(packed.substring(offset, offset + chunk).getBytes("ISO-8859-1"))).intern();
                texts[count++] = text;
                if ((offset += chunk) >= length) {
                    break;
                }
                chunk = packed.charAt(offset);
            }
            cipherTexts = texts;
            plainCache = new String[2];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Accepts any marker char, while the public constructors and factories only supply ' ', '*',
     * '+' or '-'.
     */
    NameTag2(Printable value, char marker) {
        this.value = value;
        this.marker = marker;
    }

    public NameTag2(Printable value) {
        this(value, ' ');
    }

    public NameTag2() {
        this((Printable)null, '*');
    }

    public static NameTag2 ofAppend(Printable value) {
        return new NameTag2(value, '+');
    }

    public static NameTag2 ofRemove(Printable value) {
        return new NameTag2(value, '-');
    }

    public char getMarker() {
        return this.marker;
    }

    /**
     * True for '*', '+' and '-', the markers appendList writes before the value.
     */
    public boolean isNotSpace() {
        try {
            return this.marker != ' ';
        } catch (DecodeException e) {
            throw wrap(e);
        }
    }

    public Printable getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        // With a null registry result, '*' gives "?", ' ' gives the plain value text, '+' gets the
        // first decrypted prefix and any other marker the second; otherwise ' ' gets the first
        // prefix and every other marker the second.
        long key = seedKey ^ 0xc9211abc1bcL;
        Attribute2[] guard = AttributeRegistry.getAttributes();

        try {
            if (guard == null && this.marker == '*') {
                return "?";
            }

            // The value text is computed before the remaining marker checks, so every path below
            // needs a non-null value.
            String text = this.value.toString();
            char expected;

            if (guard != null) {
                expected = ' ';
            } else {
                if (this.marker == ' ') {
                    return text;
                }

                expected = '+';
            }

            if (this.marker == expected) {
                return (new StringBuilder(decrypt(24092, 0x5f2806b62d1a5366L ^ key))).append(text).toString();
            }

            return (new StringBuilder(decrypt(15972, 0x38061e169380b31fL ^ key))).append(text).toString();
        } catch (DecodeException e) {
            throw wrap(e);
        }
    }

    /**
     * Writes the tags between '<' and '>' with no separator, each prefixed by its marker unless
     * that marker is ' '; an empty array gives "<>" and a lone no-value tag gives "<*>".
     */
    static void appendList(StringBuffer buffer, NameTag2[] tags) {
        Attribute2[] guard = AttributeRegistry.getAttributes();
        buffer.append('<');
        int index = 0;

        while (index < tags.length) {
            NameTag2 tag = tags[index];
            Printable tagValue;

            try {
                if (guard != null) {
                    // When the registry returns non-null, this returns right after '<', leaving
                    // the list unclosed.
                    return;
                }

                if (tag.isNotSpace()) {
                    buffer.append(tag.marker);
                }

                tagValue = tag.getValue();
            } catch (DecodeException e) {
                throw wrap(e);
            }

            if (tagValue != null) {
                tag.getValue().appendTo(buffer);
            }

            ++index;
            if (guard != null) {
                break;
            }
        }

        buffer.append('>');
    }

    /**
     * Returns its argument unchanged, so each rethrow keeps the original exception.
     */
    private static DecodeException wrap(DecodeException exception) {
        return exception;
    }

    /**
     * Same decoding as elsewhere: bytes below 192 copy directly, and two- and three-byte leads
     * combine their six-bit continuation bytes into one char.
     */
    private static String decodeUtf8(byte[] bytes) {
        int count = 0;
        int length;
        char[] chars = new char[length = bytes.length];

        for (int index = 0; index < length; ++index) {
            int value;
            if ((value = 255 & bytes[index]) < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                char high = (char) ((char) (value & 31) << 6);
                index++;
                char combined = (char) (high | (char) (bytes[index] & 63));
                chars[count++] = combined;
            } else if (index < length - 2) {
                char high = (char) ((char) (value & 15) << 12);
                index++;
                char middle = (char) (high | (char) (bytes[index] & 63) << 6);
                index++;
                char combined = (char) (middle | (char) (bytes[index] & 63));
                chars[count++] = combined;
            }
        }

        return new String(chars, 0, count);
    }

    // Decrypts and caches the string selected by the id and key.
    private static String decrypt(int id, long key) {
        try {
            // Mixes id with the low 15 bits of key and a fixed constant to select one of the two
            // table entries.
            int index = id ^ (int) (key & 32767L) ^ 12783;
            if (plainCache[index] == null) {
                Object[] state;
                try {
                    long threadId = Thread.currentThread().getId();
                    // Each thread builds its cipher objects once and reuses them on later misses.
                    state = (Object[]) threadCiphers.get(threadId);
                    if (state == null) {
                        state = new Object[3];
                        state[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        state[1] = SecretKeyFactory.getInstance("DES");
                        state[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(threadId, state);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("selrovo/dH", e);
                }

                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) ((int) (key >>> 56));

                for (int shift = 1; shift < 8; ++shift) {
                    keyBytes[shift] = (byte) ((int) (key << shift * 8 >>> 56));
                }

                SecretKey secretKey = ((SecretKeyFactory) state[1]).generateSecret(new DESKeySpec(keyBytes));
                ((Cipher) state[0]).init(2, secretKey, (IvParameterSpec) state[2]);
                // Decrypts with a key rebuilt big-endian from the long, then caches the decoded
                // string so this runs once per index.
                plainCache[index] = decodeUtf8(((Cipher) state[0]).doFinal(cipherTexts[index].getBytes("ISO-8859-1")));
            }

            return plainCache[index];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Erasure lets a checked Throwable escape undeclared; the return type only lets callers write
     * throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
