/*
 * Runtime exception for malformed class data, carrying either a caller's message or a fixed prefix
 * followed by a wrapped exception's text. The prefix is produced once, when the class initializes.
 * A 64-bit value is turned into a DES key, a byte string is decrypted with it, and the result is
 * read as modified UTF-8 and interned. Any failure there is rethrown unchecked, so the class then
 * fails to initialize.
 */
package selrovo;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ClassFormatException extends RuntimeException {
   /**
    * The static block combines this with a constant to give the 64 bits of the DES key.
    */
   private static final long cipherKey = CachedBitKey.create(-7895361782045593536L, -2770094915552468627L, null).mix(168323460389469L);
   private static final String messagePrefix;

   public ClassFormatException(String message) {
      super(message);
   }

   /**
    * The three key arguments are not used; only exception.toString() follows the prefix.
    */
   public ClassFormatException(int keyHigh, int keyMiddle, byte keyLow, Exception exception) {
      super(messagePrefix + exception.toString());
   }

   /**
    * Decodes the one-, two- and three-byte forms of modified UTF-8; the char array gets one slot
    * per input byte, since each char takes at least one byte.
    */
   private static String decodeModifiedUtf8(byte[] data) {
      int count = 0;
      int length = data.length;
      char[] chars = new char[data.length];

      for(int i = 0; i < length; ++i) {
         int lead;
         // Lead bytes below 0xC0 map straight to a char, which also passes stray continuation
         // bytes through as themselves.
         if ((lead = 255 & data[i]) < 192) {
            chars[count++] = (char)lead;
         } else {
            char decoded;
            if (lead < 224) {
               // Two-byte form takes five payload bits from the lead and six from the next byte,
               // so 0xC3 0xA9 gives (3 << 6) | 0x29 = 233.
               decoded = (char)((char)(lead & 31) << 6);
               ++i;
               decoded = (char)(decoded | (char)(data[i] & 63));
               chars[count++] = decoded;
            } else if (i < length - 2) {
               decoded = (char)((char)(lead & 15) << 12);
               ++i;
               decoded = (char)(decoded | (char)(data[i] & 63) << 6);
               ++i;
               decoded = (char)(decoded | (char)(data[i] & 63));
               chars[count++] = decoded;
            }
         }
      }

      return new String(chars, 0, count);
   }

   static {
      try {
         long key = cipherKey ^ 0x34ad64ecf48aL;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         // The key long is laid out big-endian: byte i holds bits 63-8i down to 56-8i.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < keyBytes.length; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         SecretKey secretKey = keyFactory.generateSecret(keySpec);
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
         cipher.init(2, secretKey, iv);
         byte[] encrypted = "".getBytes("ISO-8859-1");
         byte[] decrypted = cipher.doFinal(encrypted);
         String prefix = decodeModifiedUtf8(decrypted);
         prefix = prefix.intern();
         messagePrefix = prefix;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * The unchecked cast lets a checked Throwable leave without a throws clause, and the
    * RuntimeException return type lets callers write throw rethrow(...) so the static block ends
    * in a throw.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
