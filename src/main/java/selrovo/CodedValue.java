/*
 * An expression tree node built from cons cells that carries an integer code. A unary node keeps
 * its operand as the head; a binary node keeps the left operand as head and the right operand as
 * head of the next cell. Visitors receive the node through accept, with the key split into three
 * parts. formatValue turns the code into text: a decimal number, a single character, an operator
 * token from typeNames or a decrypted string. simpleName puts another decrypted string in front of
 * that text, and all decrypted strings come from a static table built at class load and cached
 * after first use.
 */
package selrovo;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CodedValue extends ConsCell implements ClassLookup {
    /**
     * formatValue distinguishes character codes below 128, operator tokens 350 to 371, and values
     * such as 128 and 323.
     */
    protected int code;
    /**
     * Base for the table key and for the lookup key that formatValue derives on each call.
     */
    private static final long seed3 = CachedBitKey.create(-6528501784892163278L, 6668172419786565862L, null).derive(46947894718384L);
    /** The text of the operator tokens 350 to 371. */
    static final String[] typeNames = {"!=", "%=", "&=", "*=", "+=", "-=", "/=", "<=", "==", ">=", "^=", "|=",
        "++", "--", "<<", "<<=", ">>", ">>=", "||", "&&", ">>>", ">>>="};
    private static final String[] strings2;
    private static final String[] cache2;
    private static final Map threadCache = new HashMap(13);

    CodedValue(int code, AbstractNode head, ConsCell tail) {
        super(head, tail);
        this.code = code;
    }

    CodedValue(int code, AbstractNode head) {
        super(head);
        this.code = code;
    }

    /**
     * The right operand goes into a new one-element ConsCell chained after the left one, which is
     * where getChildType reads it back.
     */
    public static CodedValue ofTwo(int code, AbstractNode left, AbstractNode right) {
        return new CodedValue(code, left, new ConsCell(right));
    }

    public static CodedValue ofSingle(int code, AbstractNode operand) {
        return new CodedValue(code, operand);
    }

    public int getCode() {
        return this.code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public AbstractNode getParent2() {
        return getParent();
    }

    public void setParent2(AbstractNode node) {
        setParent(node);
    }

    /**
     * Reads the head of the next cell, so it needs a node built with a tail, as ofTwo builds it.
     */
    public AbstractNode getChildType() {
        return getNext().getParent();
    }

    public void setChildType(AbstractNode node) {
        getNext().setParent(node);
    }

    @Override
    public void accept(short keyPart, EmptyVisitor visitor, long key) throws VisitException {
        // keyPart fills the top 16 bits and key's low 48 bits fill the rest before the XOR. The
        // result is split into its top 16, middle 32 and low 16 bits for the visitor.
        long visitKey = ((long) keyPart << 48 | key << 16 >>> 16) ^ 0xbb32a4ecf51L;
        visitor.visitCodedValue(this, (char) (int) (visitKey >>> 48), (int) (visitKey << 16 >>> 32), (short) (int) (visitKey << 48 >>> 48));
    }

    public String formatValue(long key, int keyPart) {
        // key supplies the high 32 bits and keyPart the low 32. This rebuilds the long that
        // simpleName split in two, before the XOR with seed3.
        long lookupKey = (key << 32 | (long) keyPart << 32 >>> 32) ^ seed3;
        int flowFlag = AbstractNode.checkFlagValue();
        int typeCode = this.code;
        // With the flag at zero only code 128 gets the decrypted string; every other code, even
        // one below 128, prints as its decimal number.
        if (flowFlag == 0) {
            if (typeCode == 128) {
                return lookupString(9894, 0x7cae76a22bec7fb6L ^ lookupKey);
            }
            return String.valueOf(typeCode);
        }
        // Codes below 128 print as that character, so 43 gives "+".
        if (typeCode < 128) {
            return String.valueOf((char) typeCode);
        }
        // Codes 350 to 371 index typeNames from zero, so 354 gives "+=".
        if (typeCode >= 350 && typeCode <= 371) {
            return typeNames[typeCode - 350];
        }
        try {
            // Code 323 gets the same decrypted string that code 128 gets in the zero-flag branch;
            // any other code prints in decimal.
            if (typeCode == 323) {
                return lookupString(9894, 0x7cae76a22bec7fb6L ^ lookupKey);
            }
            return String.valueOf(typeCode);
        } catch (DecodeException e) {
            throw e;
        }
    }

    @Override
    protected String simpleName(int high, int middle, int low) {
        // high fills bits 32 to 63, middle's low 16 bits fill bits 16 to 31, and low's low 16 bits
        // fill bits 0 to 15.
        long packed = (long) high << 32 | (long) middle << 48 >>> 32 | (long) low << 48 >>> 48;
        long formatKey = packed ^ 0x272de2b4c2ceL;
        // A fixed decrypted string comes first, followed by this node's code text; formatKey is
        // handed over as its high and low 32 bits.
        return lookupString(21814, 0x7d5eba88735ac2faL ^ packed) + formatValue(formatKey >>> 32, (int) ((formatKey << 32) >>> 32));
    }

    // Decodes UTF-8 style bytes into a string
    private static String decode(byte[] bs) {
        // Bytes below 192 pass through as chars. Two- and three-byte forms are built from the lead
        // byte's low 5 or 4 bits and 6 bits of each following byte. A three-byte lead with fewer
        // than two bytes after it is dropped.
        int count = 0;
        int length;
        char[] cs = new char[length = bs.length];
        for (int pos = 0; pos < length; pos++) {
            int value;
            if ((value = 0xff & bs[pos]) < 192) {
                cs[count++] = (char) value;
            } else if (value < 224) {
                char high = (char) ((char) (value & 0x1f) << 6);
                pos++;
                char combined = (char) (high | (char) (bs[pos] & 0x3f));
                cs[count++] = combined;
            } else if (pos < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                pos++;
                char middle = (char) (high | (char) (bs[pos] & 0x3f) << 6);
                pos++;
                char combined = (char) (middle | (char) (bs[pos] & 0x3f));
                cs[count++] = combined;
            }
        }
        return new String(cs, 0, count);
    }

    /**
     * The slot is token XOR the seed's low 15 bits XOR a constant. The full 64-bit seed, high byte
     * first, becomes the DES key for it. The first result for a slot is cached in cache2 and
     * returned from then on.
     */
    private static String lookupString(int token, long seed) {
        try {
            int index = token ^ (int) (seed & 0x7fffL) ^ 0x7773;
            if (cache2[index] == null) {
                Object[] objs;
                try {
                    // Each thread keeps its own cipher, key factory and IV, keyed by thread id,
                    // because a Cipher holds state between init and doFinal.
                    Long threadId = Thread.currentThread().getId();
                    objs = (Object[]) threadCache.get(threadId);
                    if (objs == null) {
                        objs = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                        threadCache.put(threadId, objs);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("selrovo/bm", e);
                }
                byte[] bV = new byte[8];
                bV[0] = (byte) ((int) (seed >>> 56));
                for (int n = 1; n < 8; n++) {
                    bV[n] = (byte) ((int) ((seed << (n * 8)) >>> 56));
                }
                DESKeySpec dks = new DESKeySpec(bV);
                SecretKey sk = ((SecretKeyFactory) objs[1]).generateSecret(dks);
                ((Cipher) objs[0]).init(2, sk, (IvParameterSpec) objs[2]);
                // Each char of the stored entry is one byte of ciphertext under ISO-8859-1.
                byte[] bb = strings2[index].getBytes("ISO-8859-1");
                cache2[index] = decode(((Cipher) objs[0]).doFinal(bb));
            }
            return cache2[index];
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The unchecked generic cast lets any Throwable, checked or not, leave lookupString and the
     * static initializer without a throws clause.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        try {
            // The table key uses a different constant from the per-call keys, so it decrypts the
            // packed text and not individual slots.
            long k = seed3 ^ 0x40f7888ad02eL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (k >>> 56));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((int) ((k << (i * 8)) >>> 56));
            }
            SecretKey desKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2, desKey, new IvParameterSpec(new byte[8]));
            String[] strings = new String[2];
            int count = 0;
            String packed = "";
            int packedLength = ""
                    .length();
            // The first chunk is 24 chars long; the length of each later chunk is the char right
            // after the previous chunk.
            char q = '\u0018';
            int pos = -1;
            // each encrypted chunk is followed by the length of the next one
            while (true) {
                pos++;
                String itr = decode(cipher.doFinal(packed.substring(pos, pos + q).getBytes("ISO-8859-1"))).intern();
                strings[count++] = itr;
                // Ends when the position past this chunk reaches the length of the packed text.
                if ((pos += q) >= packedLength) {
                    break;
                }
                q = packed.charAt(pos);
            }
            // cache2 gets as many slots as strings2, so an index names the same string in both.
            strings2 = strings;
            cache2 = new String[2];
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }
}
