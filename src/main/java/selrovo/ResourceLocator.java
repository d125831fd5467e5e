/*
 * Finds resources relative to an owner class by turning a dotted name into an absolute slash path
 * with a decrypted suffix. Suffixes come from a two-slot table decrypted at class load, decrypted
 * again on first use with a key built from the caller's arguments, and then cached per slot.
 * Cipher objects for that second step are kept per thread in keyCache.
 */
package selrovo;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ResourceLocator implements ResourceLoader {
   /**
    * Class whose resource lookup is used; the no-argument constructor sets it to Object.class.
    */
   private Class owner;
   private static final long seed = CachedBitKey.create(-2559640875456925668L, -8534412598771954459L, (Class)null).mix(263119563688435L);
   private static final String[] decoded;
   private static final String[] decodeCache;
   // Per-thread cipher state, keyed by thread id
   private static final Map keyCache = new HashMap(13);

   public ResourceLocator(Class owner) {
      this.owner = owner;
   }

   ResourceLocator() {
      this(Object.class);
   }

   /**
    * The << 32 >>> 32 stops sign extension from wiping keyHigh, so keyHigh 1 and keyLow -1 give
    * 0x00000001FFFFFFFF. A name such as a.b.C becomes /a/b/C followed by the suffix.
    */
   @Override
   public InputStream openStream(String name, long keyHigh, int keyLow) {
      long key = 0x463d5a58f0987a68L ^ (keyHigh << 32 | (long)keyLow << 32 >>> 32);
      String path = "/" + name.replace('.', '/') + decryptString(20214, key);
      return this.owner.getResourceAsStream(path);
   }

   /**
    * Packs keyHigh into bits 48-63, keyMid into 16-47 and keyLow into 0-15: 1, 2 and 3 give
    * 0x0001000000020003 before the XOR.
    */
   @Override
   public URL findResource(char keyHigh, int keyMid, short keyLow, String name) {
      long key = 0x463d5d623f2ad7f1L ^ ((long)keyHigh << 48 | (long)keyMid << 32 >>> 16 | (long)keyLow << 48 >>> 48);
      String path = "/" + name.replace('.', '/') + decryptString(20214, key);
      return this.owner.getResource(path);
   }

   /**
    * Nothing is held open, so there is nothing to release.
    */
   @Override
   public void close() {
   }

   @Override
   public String toString() {
      long key = seed ^ 0x21eee764e957L;
      return this.owner.getName() + decryptString(27880, 0x454c403d7721bc4fL ^ key);
   }

   static {
      // Reads length-prefixed chunks: the first is 16 chars at offset 0, and after each chunk the
      // char at the next offset gives the following length. So after a first chunk, a length char
      // n at 16 means the next chunk covers chars 17 to 16 + n. Each chunk is decrypted and
      // interned into a two-entry table.
      try {
         long key = seed ^ 0x419197704ae6L;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         // Spread the 64-bit key over eight bytes, most significant first
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int index = 1; index < 8; ++index) {
            keyBytes[index] = (byte)((int)(key << index * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         String[] strings = new String[2];
         int count = 0;
         String packed = "";
         int length = packed.length();
         char chunkLength = '\u0010';
         int offset = -1;

         while(true) {
            ++offset;
            String value = decodeUtf8(cipher.doFinal(packed.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
            strings[count++] = value;
            if ((offset += chunkLength) >= length) {
               break;
            }

            chunkLength = packed.charAt(offset);
         }

         decoded = strings;
         decodeCache = new String[2];
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Decodes as CodeParser.decodeUtf8 does; 0xC3 0xA9 becomes 0xE9.
    */
   private static String decodeUtf8(byte[] bytes) {
      int count = 0;
      int length;
      char[] chars = new char[length = bytes.length];

      for(int index = 0; index < length; ++index) {
         int lead = 255 & bytes[index];
         if (lead < 192) {
            chars[count++] = (char)lead;
         } else if (lead < 224) {
            char high = (char)((char)(lead & 31) << 6);
            char combined = (char)(high | (char)(bytes[++index] & 63));
            chars[count++] = combined;
         } else if (index < length - 2) {
            char high = (char)((char)(lead & 15) << 12);
            char middle = (char)(high | (char)(bytes[++index] & 63) << 6);
            char combined = (char)(middle | (char)(bytes[++index] & 63));
            chars[count++] = combined;
         }
      }

      return new String(chars, 0, count);
   }

   /**
    * The slot is id XOR the low 15 bits of key XOR 6875 and must fall in 0-1. The first call for a
    * slot decrypts its entry with a DES key from all eight bytes of key; later calls return the
    * cached text whatever key they pass.
    */
   private static String decryptString(int id, long key) {
      try {
         int index = id ^ (int)(key & 32767L) ^ 6875;
         if (decodeCache[index] == null) {
            Object[] state;
            try {
               // Cipher, key factory and zero IV are created once per thread id and reused, since
               // a Cipher carries state between init and doFinal.
               Long threadId = Thread.currentThread().getId();
               state = (Object[])keyCache.get(threadId);
               if (state == null) {
                  state = new Object[3];
                  state[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  state[1] = SecretKeyFactory.getInstance("DES");
                  state[2] = new IvParameterSpec(new byte[8]);
                  keyCache.put(threadId, state);
               }
            } catch (Exception e) {
               throw new RuntimeException("selrovo/eC", e);
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int position = 1; position < 8; ++position) {
               keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)state[1]).generateSecret(spec);
            ((Cipher)state[0]).init(2, secretKey, (IvParameterSpec)state[2]);
            byte[] encrypted = decoded[index].getBytes("ISO-8859-1");
            decodeCache[index] = decodeUtf8(((Cipher)state[0]).doFinal(encrypted));
         }

         return decodeCache[index];
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Throws any Throwable unchecked; callers write throw rethrow(x).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
