package selrovo;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * A node holding an integer tag
 */
public class TaggedValue extends AbstractNode {

	/**
	 * The tag's identifier
	 */
	protected int tag;
	
	private static final long seed = CachedBitKey.create( 7834666194518953757L ,  5474042016447401256L ,  null).extract(86868385855144L) ; 
 
	private static final String prefix;

	static {
		try {
			// the DES key is taken from the seed, most significant byte first
			long key = seed ^ 0x758990f04d54L;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (key >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (key << i * 8 >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			prefix = decodeUtf8(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	
	/**
	 * Constructs the node with the given tag
	 * 
	 * @param newTag - the new tag identifier
	 */
	public TaggedValue(int newTag) {
		tag = newTag;
	}
	
	/**
	 * Getter for the tag identifier
	 * 
	 * @return - the tag's identifier value
	 */
	public int getTag() {
		return tag;
	}
	
	/**
	 * Returns the prefix followed by the tag
	 */
	 @Override
	 public String toString() {    
        long key = (seed ^ 0x29033cc447baL);    
    	return prefix + tag;
	 }
	
	/**
	 * Accepts the given visitor and calls its
	 * visit method for this node
	 * 
	 * @param visitor - The visitor to accept
	 */
	@Override
	public void accept(short keyHigh, EmptyVisitor visitor, long keyLow) throws VisitException {
		
	
        long packed = (((long)keyHigh) <<48) | ((keyLow << 16) >>> 16);
        long key = packed ^ 0x593571318EC0L;
        
		visitor.visitTaggedValue(key >>> 16,  ( short) ((key << 48) >>> 48), this);
	}
    
   
    private static String decodeUtf8(byte[] data) {
        int pos = 0;
        int max = data.length;
        char[] chars = new char[max];
        for (int i = 0; i < max; i++) {
            int c = data[i] & 0xFF;   
            if (c < 0xC0)
                chars[pos++] = (char) c;
            else if (c < 0xE0)
                chars[pos++] = (char) (((c & 0x1F) << 6) | (data[++i] & 0x3F));
            else if (i < max - 2)
                chars[pos++] = (char) (((c & 0xF) << 12) | ((data[++i] & 0x3F) << 6) | (data[++i] & 0x3F));                
        }
        return new String(chars, 0, pos);
    }         

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
