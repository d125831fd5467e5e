package selrovo;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/** 
 *  Utility class converting JVM type descriptors to readable Java type names
 */
class DescriptorDecoder {
 
    private static final long seed = CachedBitKey.create( 506916152424095162L ,  6419263616115806879L ,  null).extract(162557146464391L) ; 
    
    
    /**
     *  Appended once per array dimension
     */
    private static final String arraySuffix;

    static {
        try {
            // the DES key is taken from the seed, most significant byte first
            long key = seed ^ 0x45c9f7853053L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            arraySuffix = decodeUtf8(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    
    private static String decodeUtf8(byte[] bytes) {
        int ap = 0;
        int max = bytes.length;
        char[] chars = new char[max];
        for (int i = 0; i < max; i++) {
            int c = bytes[i] & 0xFF;
            if (c < 0xC0)
                chars[ap++] = (char) c;
            else if (c < 0xE0)
                chars[ap++] = (char) (((c & 0x1F) << 6) | (bytes[++i] & 0x3F));
            else if (i < max - 2)
                chars[ap++] = (char) (((c & 0xF) << 12) | ((bytes[++i] & 0x3F) << 6) | (bytes[++i] & 0x3F));
        }
        return new String(chars, 0, ap);
    }
    
    
    /**
     *  Converts a descriptor to its readable form; a parameter list in
     *  parentheses becomes a comma separated list of type names
     * 
     *  @param desc - The descriptor
     *  @param encryptedclass - The upper half of the key
     *  @param encryptedname - The lower half of the key
     *  
     *  @return The readable form of the descriptor
     */
    static String describeMethod(String desc, int encryptedclass, long encryptedname) {
    	 long lng = seed ^ ( ((long)encryptedclass) << 32L | (encryptedname << 32L) >>> 32L ) ^ 0x2C7795BE88ACL; 
    	
    
         int ch = (int) (lng >>> 48L);
         long name = (lng << 16L) >>> 16L;                               

         StringBuffer sb = new StringBuffer();
         if( desc.charAt(0) == '(' ) {
             int i =1;
             sb.append('(');
             for(;;) {
            	 char charAt = desc.charAt(i);
                 if(charAt ==')') break;
                 
                 if(i>1) {
                    sb.append(','); 
                 }
                 i =appendType((char)ch, sb, i, name, desc);
             }
             sb.append(')');
         } else {
             appendType((char)ch, sb, 0, name, desc);                       
         }
         return sb.toString();          
     }
    
    
    /**
     *  Appends the readable form of the type starting at index i
     *  and returns the index after it
     */
    static int appendType(char ch, StringBuffer sb, int i, long type, String b) {
    	long lng = seed ^ ( ((long)ch) << 48L | (type << 16L) >>> 16L );     	
        char charAt0 = b.charAt(i);
        ControlFlag[] flags = AttributeRegistry.controlFlags();
       
        int arrayCount = 0;
        while (charAt0 == '[') {
             arrayCount++;
             i++;
             charAt0 = b.charAt(i);
             if (flags != null) {
                 // never ends for a negative key
                 while (type < 0L) {
                 }
                 break;
             }
         }
                 
         if( flags == null && charAt0 == 'L') {  
             i++;
             for( ; ; i++) {                               
                  charAt0 = b.charAt(i);
            	  if( (charAt0 != ';') | (ch <0)  ) {
            		  
                                                          
                          if(charAt0 == '/') charAt0 = '.';   
                          sb.append(charAt0);
                  } else {
                      break;
                  }         
             }     
        } else {
        	
            sb.append( FieldDescriptor.forDescriptor(charAt0).getJavaName());      
        }
          

        
        while (arrayCount-- > 0) {
            sb.append(arraySuffix);
            if (flags != null) break;
        }
 
        
        return i + 1;
    }        

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
