/*
 * A base type whose static factories create IndexTag, KeyTag and NameTag subclasses; the base
 * parse returns 0. describe and describeChar repack three key arguments into a new split of 64
 * bits. formatLabel and formatChar then put those bits back, mix in seed and a constant, and pass
 * the result as the hash that picks and decrypts an entry from a two-entry table. Each entry is
 * decrypted once and then served from cache.
 */
package selrovo;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Tag {
   public static Tag ofIndex(int index) {
      return new IndexTag(index);
   }

   public static Tag ofKey(long key) {
      return new KeyTag(key);
   }

   public static Tag ofName(String name) {
      return new NameTag(name);
   }

   /**
    * Package-private, so only code in this package can create a bare Tag or subclass it.
    */
   Tag() {
   }

   int parse(CodeWriter writer) throws ProcessingException {
      return 0;
   }

   String describe(int high, int mid, char low) {
      // high fills bits 63..32, the low 16 bits of mid fill 31..16 and low fills 15..0. After the
      // XOR the value is cut into a 32-bit part, an 8-bit part from bits 31..24 and a 24-bit part
      // from bits 23..0.
      long packed = ((long)high << 32 | (long)mid << 48 >>> 32 | (long)low << 48 >>> 48) ^ 0xc94f40649ecL;
      int first = (int)(packed >>> 32);
      int second = (int)(packed << 32 >>> 56);
      int third = (int)(packed << 40 >>> 40);
      return formatLabel(first, (byte)second, third);
   }

   static String formatLabel(int high, byte mid, int low) {
      // Puts the three parts back into exactly the 64-bit value describe cut up, so every argument
      // bit reaches the decryption hash.
      return decryptString(22361, 0x219c3ee4d2cf6aaeL ^ (((long)high << 32 | (long)mid << 56 >>> 32 | (long)low << 40 >>> 40) ^ seed));
   }

   String describeChar(char high, int mid, int low) {
      // The char fills bits 63..48, mid 47..16 and low 15..0, and formatChar reassembles the same
      // layout unchanged.
      long packed = ((long)high << 48 | (long)mid << 32 >>> 16 | (long)low << 48 >>> 48) ^ 0x64e857fb861aL;
      int second = (int)(packed << 16 >>> 32);
      short third = (short)((int)(packed << 48 >>> 48));
      return formatChar((char)((int)(packed >>> 48)), second, third);
   }

   static String formatChar(char high, int mid, short low) {
      return decryptString(23252, 0x36966464c6ace6a2L ^ (((long)high << 48 | (long)mid << 32 >>> 16 | (long)low << 48 >>> 48) ^ seed));
   }

   private static String decodeUtf8(byte[] array) {
      char[] chars = new char[array.length];
      int index = 0;
      int len = array.length;

      for(int i = 0; i < len; ++i) {
         char c;
         if ((c = (char)(255 & array[i])) < 192) {
            chars[index++] = c;
         } else if (c < 224) {
            c = (char)(c & 31);
            c = (char)(c << 6);
            ++i;
            c = (char)(c | (char)(array[i] & 63));
            chars[index++] = c;
         } else if (i < len - 2) {
            c = (char)(c & 15);
            c = (char)(c << 12);
            ++i;
            c = (char)(c | (char)(array[i] & 63) << 6);
            ++i;
            c = (char)(c | (char)(array[i] & 63));
            chars[index++] = c;
         }
      }

      return new String(chars, 0, index);
   }

   private static final long seed = CachedBitKey.create(-8308655372779569755L, 1193669518818933786L, null).derive(281389795088139L);
   private static final String[] strings;
   private static final String[] cache;
   private static final Map threadCiphers = new HashMap(13);

   private static String decryptString(int index, long hash) {
      try {
         // After both XORs the slot must fall inside the two-entry table; the slot then chooses
         // which cached entry is filled or returned.
         index ^= (int)(hash & 32767L);
         index ^= 0x2c22;
         if (cache[index] == null) {
            Object[] tlc;
            try {
               // Cipher objects are reused per thread id from a shared map, and a failure to
               // create them comes out as a RuntimeException.
               Long tid = Thread.currentThread().getId();
               tlc = (Object[])threadCiphers.get(tid);
               if (tlc == null) {
                  tlc = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                  threadCiphers.put(tid, tlc);
               }
            } catch (Exception e) {
               throw new RuntimeException("selrovo/a6", e);
            }

            byte[] data = new byte[8];
            // Key bytes come from hash most significant first: byte i takes bits 63-8i down to
            // 56-8i.
            data[0] = (byte)((int)(hash >>> 56));

            for(int i = 1; i < 8; ++i) {
               data[i] = (byte)((int)(hash << i * 8 >>> 56));
            }

            DESKeySpec spec = new DESKeySpec(data);
            SecretKey key = ((SecretKeyFactory)tlc[1]).generateSecret(spec);
            ((Cipher)tlc[0]).init(2, key, (IvParameterSpec)tlc[2]);
            data = strings[index].getBytes("ISO-8859-1");
            cache[index] = decodeUtf8(((Cipher)tlc[0]).doFinal(data));
         }

         return cache[index];
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Lets the caught Throwable out unchanged, checked or not, while callers still write throw.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   static {
      try {
         long key = seed ^ 0x68157b06d353L;
         Cipher des = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
         byte[] data = new byte[8];
         data[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            data[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         des.init(2, factory.generateSecret(new DESKeySpec(data)), new IvParameterSpec(new byte[8]));
         String[] decoded = new String[2];
         int count = 0;
         String val = "";
         int vallen = "".length();
         // The first segment is 40 chars long, the code of '('; later lengths are read from val.
         char np = '(';
         int pos = -1;

         // each segment is preceded by its length, except the first
         while(true) {
            ++pos;
            String plain = decodeUtf8(des.doFinal(val.substring(pos, pos + np).getBytes("ISO-8859-1"))).intern();
            decoded[count++] = plain;
            if ((pos += np) >= vallen) {
               break;
            }

            np = val.charAt(pos);
         }

         strings = decoded;
         cache = new String[2];
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }
}
