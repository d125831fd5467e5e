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
        int count = 0;
        int length = bytes.length;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            int value = bytes[i] & 0xFF;
            if (value < 0xC0)
                chars[count++] = (char) value;
            else if (value < 0xE0)
                chars[count++] = (char) (((value & 0x1F) << 6) | (bytes[++i] & 0x3F));
            else if (i < length - 2)
                chars[count++] = (char) (((value & 0xF) << 12) | ((bytes[++i] & 0x3F) << 6) | (bytes[++i] & 0x3F));
        }
        return new String(chars, 0, count);
    }
    
    
    /**
     *  Converts a descriptor to its readable form; a parameter list in
     *  parentheses becomes a comma separated list of type names
     * 
     *  @param descriptor - The descriptor
     *  @param k1 - The upper half of the key
     *  @param k2 - The lower half of the key
     *  
     *  @return The readable form of the descriptor
     */
    static String describeMethod(String descriptor, int k1, long k2) {
    	 long key = seed ^ ( ((long)k1) << 32L | (k2 << 32L) >>> 32L ) ^ 0x2C7795BE88ACL; 
    	
    
         int keyHigh = (int) (key >>> 48L);
         long keyLow = (key << 16L) >>> 16L;                               

         StringBuffer sb = new StringBuffer();
         if( descriptor.charAt(0) == '(' ) {
             int pos =1;
             sb.append('(');
             for(;;) {
            	 char c = descriptor.charAt(pos);
                 if(c ==')') break;
                 
                 if(pos>1) {
                    sb.append(','); 
                 }
                 pos =appendType((char)keyHigh, sb, pos, keyLow, descriptor);
             }
             sb.append(')');
         } else {
             appendType((char)keyHigh, sb, 0, keyLow, descriptor);                       
         }
         return sb.toString();          
     }
    
    
    /**
     *  Appends the readable form of the type starting at index pos
     *  and returns the index after it
     */
    static int appendType(char k1, StringBuffer sb, int pos, long k2, String descriptor) {
    	long key = seed ^ ( ((long)k1) << 48L | (k2 << 16L) >>> 16L );     	
        char c = descriptor.charAt(pos);
        ControlFlag[] flags = AttributeRegistry.controlFlags();
       
        int arrayCount = 0;
        while (c == '[') {
             arrayCount++;
             pos++;
             c = descriptor.charAt(pos);
             if (flags != null) {
                 // never ends for a negative key
                 while (k2 < 0L) {
                 }
                 break;
             }
         }
                 
         if( flags == null && c == 'L') {  
             pos++;
             for( ; ; pos++) {                               
                  c = descriptor.charAt(pos);
            	  if( (c != ';') | (k1 <0)  ) {
            		  
                                                          
                          if(c == '/') c = '.';   
                          sb.append(c);
                  } else {
                      break;
                  }         
             }     
        } else {
        	
            sb.append( FieldDescriptor.forDescriptor(c).getJavaName());      
        }
          

        
        while (arrayCount-- > 0) {
            sb.append(arraySuffix);
            if (flags != null) break;
        }
 
        
        return pos + 1;
    }        

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
