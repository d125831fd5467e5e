/*
 * Refers to one constant-pool entry through a link: it keeps the link's source node and target
 * index and resolves the string only when lookup is called. The static initializer DES-decrypts a
 * packed constant into emptyValue. lookup returns that value instead of the pool string when
 * OperandStack.threshold() is nonzero and the index is 0.
 */
package selrovo;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EntryReference
{
    //source node
    private GraphNode source;

    //index into the node's table
    private int index;


    /**
     * Base key mixed with a constant to derive the DES key for emptyValue.
     */
    private static final long key=CachedBitKey.create(6075773934281648321L,1300930579036548071L,null).mix(162961311875825L);

    private static final String emptyValue;

    static {
        try {
            final long encKey = key ^ 0x671d92cf5d7dL;
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            final byte[] keyBytes = new byte[8];
            // Key bytes are taken most significant first, byte i being (encKey << 8*i) >>> 56.
            keyBytes[0] = (byte) (encKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (encKey << i * 8 >>> 56);
            }
            final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            final SecretKey desKey = keyFactory.generateSecret(desKeySpec);
            final IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, desKey, ivSpec);
            final String packed = "";
            final byte[] encrypted = packed.getBytes("ISO-8859-1");
            final byte[] plain = cipher.doFinal(encrypted);
            final String decoded = decodeModifiedUtf8(plain);
            emptyValue = decoded.intern();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    EntryReference(Link link)
    {
        // The cast expects the link's source to be a GraphNode; any other type throws
        // ClassCastException.
        source = (GraphNode)link.getSource();

        // Only the target's index is copied, so later changes to that target's index are not seen
        // here.
        index = link.getTarget().index;
    }

    public GraphNode getSource()
    {
        return source;
    }

    public String lookup(final long k1, final short k2) {
        final long packedKey = (k1 << 16 | (long) k2 << 48 >>> 48) ^ key;
        // The string comes from the pool of source.owner, read at call time, so pool changes made
        // after construction show up.
        return (OperandStack.threshold() == 0 || this.index != 0) ? this.source.owner.pool().stringAt(this.index) : emptyValue;
    }

    /**
     * Static access to a reference's source node.
     */
    static GraphNode sourceOf(final EntryReference reference) {
        return reference.source;
    }

    private static DecodeException identity(DecodeException exception) {
        return exception;
    }

    // Decodes the modified UTF-8 form of the decrypted bytes
    private static String decodeModifiedUtf8(byte[] bytes) {
        String result = null;
        int length = bytes.length;
        char[] chars = new char[length];
        int count = 0;
        int i = 0;
        while (i < length) {
            int value = 0xff & bytes[i];
            // Values below 0xC0 are single chars, 0xC0-0xDF two-byte leads, higher values
            // three-byte leads; a three-byte lead with fewer than two bytes after it is skipped.
            if (value < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                char decoded = (char) ((char) (value & 31) << 6);
                ++i;
                decoded |= (char) (bytes[i] & 63);
                chars[count++] = decoded;
            } else if (i < length - 2) {
                char high = (char) ((char) (value & 15) << 12);
                ++i;
                high |= (char) ((char) (bytes[i] & 63) << 6);
                ++i;
                high |= (char) (bytes[i] & 63);
                chars[count++] = high;
            }

            // Moves past the last byte the branch above consumed.
            ++i;
        }
        result = new String(chars, 0, count);
        return result;
    }

    // Rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
