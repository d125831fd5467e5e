/*
 * Stores an attribute whose data starts with a row count byte followed by rows of
 * AnnotationInstance values; getRows parses that data through CodeParser, writeEntries rebuilds it
 * through ConstantWriter, copy re-encodes it against another constant pool, and the remap methods
 * walk it with a name map. The static block decrypts a small table of DES ciphertexts with a key
 * derived from seedKey, and decrypt turns entries of that table into plain strings on first use,
 * caching each result in plainCache and reusing one Cipher per thread id. toString relies on
 * decrypt for its row separator.
 */
package selrovo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CipherBackedText extends Attribute2 {
    public static final String openDelimiter;
    public static final String closeDelimiter;
    /**
     * Base value from which every local key in this class is derived by XOR with a constant.
     */
    private static final long seedKey = CachedBitKey.create(-3139511961173691735L, -3025215859386869483L, null).mix(26969947765676L);
    /**
     * Indexed by the index decrypt computes; plainCache is the parallel array of decrypted
     * results, null until first requested.
     */
    private static final String[] cipherTexts;
    private static final String[] plainCache;
    /**
     * Maps a Thread id to a three-slot array holding a Cipher, a SecretKeyFactory and an
     * IvParameterSpec, so each thread builds these once.
     */
    private static final Map threadCiphers = new HashMap(13);

    // Decrypts the packed cipher texts and resolves the delimiter strings.
    static {
        try {
            long key = seedKey ^ 0x132e6bba1684L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Splits the key big-endian: byte i is (key << 8i) >>> 56, so 0x0102030405060708L
            // gives bytes 01 through 08.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int shift = 1; shift < 8; shift++) {
                keyBytes[shift] = (byte) (int) (key << shift * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] texts = new String[3];
            int count = 0;
            String packed = "";
            int length = ""
                    .length();
            // The packed string holds records of a length char followed by that many chars; the
            // first record's length is given here, and each later length is read from packed at
            // the end of the previous record.
            char chunk = '\u0010';
            int offset = -1;
            while (true) {
                offset++;
                // ISO-8859-1 maps each char to exactly one byte, so the chars are the raw
                // ciphertext bytes.
                String text = decodeUtf8(cipher.doFinal(packed.substring(offset, offset + chunk).getBytes("ISO-8859-1"))).intern();
                texts[count++] = text;
                if ((offset += chunk) >= length) {
                    break;
                }
                chunk = packed.charAt(offset);
            }
            cipherTexts = texts;
            plainCache = new String[3];
            // Both delimiters need cipherTexts and plainCache to be assigned first.
            openDelimiter = decrypt(26210, 0x67a9e0fad8ab8de0L ^ key);
            closeDelimiter = decrypt(27365, 0x779294a6da98164L ^ key);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public CipherBackedText(ConstantPool2 pool, String name, byte[] data) {
        super(pool, name, data);
    }

    public CipherBackedText(ConstantPool2 pool, String name) {
        // A single zero byte reads as a row count of zero through getFirstByte.
        this(pool, name, new byte[]{0});
    }

    CipherBackedText(ConstantPool2 pool, int length, DataInputStream in) throws IOException {
        super(pool, length, in);
    }

    public int getFirstByte() {
        // Masking gives the unsigned value 0 to 255, the same byte writeEntries writes as the row
        // count.
        return this.info[0] & 255;
    }

    @Override
    public Attribute2 copy(ConstantPool2 pool, Map names, byte keyByte, int keyWord, int keyBits) {
        // The recorder reads this attribute's data against its own pool and rewrites constant
        // references into the target pool using names.
        BytecodeRecorder recorder = new BytecodeRecorder(this.info, this.constPool, pool, names);

        try {
            recorder.readParameterAnnotations();
            return new CipherBackedText(pool, this.getName(), recorder.finish());
        } catch (Exception e) {
            // Any failure surfaces as a RuntimeException carrying only the original exception's
            // toString text.
            throw new RuntimeException(e.toString());
        }
    }

    public AnnotationInstance[][] getRows() {
        try {
            return (new CodeParser(this.info, this.constPool)).parseParameterAnnotations();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    // Serializes the rows into a new byte array and stores it as this attribute's data.
    public void writeEntries(long keyHigh, int keyLow, AnnotationInstance[][] rows) {
        // Packs keyHigh into the upper 32 bits and keyLow, zero-extended, into the lower 32, then
        // XORs with the derived key; for mixed 0x1122334455667788 the fields below are keyWord
        // 0x11223344, keyByte 0x55 and keyBits 0x667788.
        long mixed = (keyHigh << 32 | (long) keyLow << 32 >>> 32) ^ seedKey ^ 0xbd0ce53f898L;
        int keyWord = (int) (mixed >>> 32);
        int keyByte = (int) (mixed << 32 >>> 56);
        int keyBits = (int) (mixed << 40 >>> 40);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Attribute2[] guard = AttributeRegistry.getAttributes();
        ConstantWriter writer = new ConstantWriter(output, this.constPool);

        try {
            int rowCount = rows.length;
            // The row count goes first, one byte, matching getFirstByte.
            writer.writeByte(rowCount);
            writing: {
                int row = 0;
                while (row < rowCount) {
                    AnnotationInstance[] annotations = rows[row];
                    writer.writeIndex(annotations.length);
                    // When the registry returns non-null, the labelled block is left before any
                    // annotation is written and before close, and whatever output holds so far is
                    // still stored below.
                    if (guard != null) {
                        break writing;
                    }

                    int index = 0;
                    while (index < annotations.length) {
                        try {
                            annotations[index].write(writer);
                        } catch (IOException e) {
                            throw wrap(e);
                        }
                        index++;
                    }

                    ++row;
                }

                writer.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Replaces this attribute's data together with the key parts split out above.
        this.setData(keyWord, output.toByteArray(), (byte) keyByte, keyBits);
    }

    @Override
    void renameMembers(String oldName, String newName) {
        // Delegates a single rename as a one-entry map.
        HashMap map = new HashMap();
        map.put(oldName, newName);
        this.remapMembers(map);
    }

    @Override
    void remapMembers(Map map) {
        // The reader walks the existing data with the map; nothing is rebuilt or stored afresh
        // here.
        RemappingReader reader = new RemappingReader(this.info, this.getConstPool(), map);

        try {
            reader.readParameterAnnotations();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    void remapAll(Map map) {
        // Renaming everything uses the same path as member renaming.
        this.remapMembers(map);
    }

    @Override
    public String toString() {
        // Annotations in a row are joined by single spaces and rows by a decrypted separator, with
        // none after the last row; rows [[a, b], [c]] become "a b", the separator, then "c".
        long key = seedKey ^ 0x51cdc9c19193L;
        AnnotationInstance[][] rows = this.getRows();
        StringBuilder builder = new StringBuilder();
        int row = 0;

        while (row < rows.length) {
            AnnotationInstance[] annotations = rows[row++];
            int column = 0;

            while (column < annotations.length) {
                try {
                    builder.append(annotations[column++].toString());
                    if (column != annotations.length) {
                        builder.append(" ");
                    }
                } catch (RuntimeException e) {
                    throw wrap(e);
                }
            }

            try {
                if (row != rows.length) {
                    builder.append(decrypt(987, 0xfcf10f4d50c6f4fL ^ key));
                }
            } catch (RuntimeException e) {
                throw wrap(e);
            }
        }

        return builder.toString();
    }

    /**
     * Returns its argument unchanged, so each rethrow keeps the original exception.
     */
    private static <T extends Exception> T wrap(T exception) {
        return exception;
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 forms; bytes below 192 are copied as chars, so 0xC3
     * 0xA9 gives (3 << 6) | 0x29 = 0xE9, and a three-byte lead with fewer than two bytes after it
     * is dropped.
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
            // The table index mixes id with the low 15 bits of key and a fixed constant, so
            // callers must pass the matching id and key pair.
            int index = id ^ (int) (key & 32767L) ^ 4367;
            // Only the first request for an index decrypts; later ones return the cached string.
            if (plainCache[index] == null) {
                Object[] state;
                try {
                    long threadId = Thread.currentThread().getId();
                    state = (Object[]) threadCiphers.get(threadId);
                    if (state == null) {
                        state = new Object[3];
                        state[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        state[1] = SecretKeyFactory.getInstance("DES");
                        state[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(threadId, state);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("selrovo/dG", e);
                }

                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) ((int) (key >>> 56));

                for (int shift = 1; shift < 8; ++shift) {
                    keyBytes[shift] = (byte) ((int) (key << shift * 8 >>> 56));
                }

                SecretKey secretKey = ((SecretKeyFactory) state[1]).generateSecret(new DESKeySpec(keyBytes));
                ((Cipher) state[0]).init(2, secretKey, (IvParameterSpec) state[2]);
                plainCache[index] = decodeUtf8(((Cipher) state[0]).doFinal(cipherTexts[index].getBytes("ISO-8859-1")));
            }

            return plainCache[index];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Generic erasure lets a checked Throwable be rethrown without being declared; the return type
     * lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
