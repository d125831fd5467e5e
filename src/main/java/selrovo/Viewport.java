/*
 * Tracks three code offsets (pos, end, size) and a set of attributes fetched by name from a
 * CodeAttribute2, and moves all of them when code is shifted at some offset. process moves the
 * offsets and forwards the shift to the exception table and to each attribute, while adjust
 * forwards only the switch-related shift. The attribute names come from decryptString, which
 * decrypts entries that the static initializer loads into encodedStrings and caches the plain text
 * in decodedStrings.
 */
package selrovo;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class Viewport {
   /**
    * Like end and size, moved by process when the shift offset lies before it, or on it with flag
    * set.
    */
   int pos;
   ExceptionTable table;
   ClassSource source;
   CodeAttribute code;
   ObfuscatedLookupTable header;
   LocalVariableTableAttribute panelA;
   LocalVariableTableAttribute panelB;
   int end;
   int size;
   /**
    * Computed once; every salt and mask in this class is XORed with it, so changing it changes
    * every decrypted name and every mask passed on.
    */
   private static final long KEY = CachedBitKey.create(6739681340472735065L, 6325228017445232458L, null)
      .mix(165410601984553L);
   private static final String[] encodedStrings;
   private static final String[] decodedStrings;
   /**
    * Thread id to {Cipher, SecretKeyFactory, zero IV}, so each thread re-inits only its own
    * Cipher.
    */
   private static final Map threadCiphers = new HashMap(13);

   Viewport(int pos, long seed, int end, int size, short tag, ExceptionTable table, CodeAttribute2 codeAttr) {
      // Keeps the low 16 bits of tag and puts seed above them; for example tag -1 and seed 1 give
      // 0xFFFF | 0x10000 = 0x1FFFF.
      long salt = (long)tag << 48 >>> 48 | seed << 16;
      salt ^= KEY;
      this.pos = pos;
      this.end = end;
      this.size = size;
      this.table = table;
      // getAttribute may return null, and process checks most fields for null before use.
      this.header = (ObfuscatedLookupTable)codeAttr.getAttribute(decryptString(22903, salt ^ 0x1618d2aacca47c82L));
      this.panelA = (LocalVariableTableAttribute)codeAttr.getAttribute(decryptString(7985, salt ^ 0x6c56b76d1237bac7L));
      this.panelB = (LocalVariableTableAttribute)codeAttr.getAttribute(decryptString(32745, salt ^ 0x555d453da1b45a18L));
      this.source = (ClassSource)codeAttr.getAttribute(decryptString(8483, salt ^ 0x7e5f1a122efe84d4L));
      this.code = (CodeAttribute)codeAttr.getAttribute(decryptString(27324, salt ^ 0x5b1d61a417eecf48L));
   }

   void process(int offset, int delta, boolean flag) throws AttributeRegistry {
      long mask = KEY ^ 0x2c2b57bc91baL ^ 0x47e6d897f59L;
      // Which branch runs below depends only on whether this guard array is null.
      Attribute2[] guard = AttributeRegistry.currentGuard();
      if (guard == null) {
         // Example: pos 10, offset 10, delta 3 gives pos 13 with flag true and 10 with flag false;
         // offset 5 gives 13 either way.
         if (offset < this.pos || offset == this.pos && flag) {
            this.pos += delta;
         }

         if (offset < this.end || offset == this.end && flag) {
            this.end += delta;
         }

         if (offset < this.size || offset == this.size && flag) {
            this.size += delta;
         }
      } else if (offset == this.pos && flag) {
         // with a guard array present, size moves when the offset sits exactly on pos
         this.size += delta;
      }

      // The exception table is shifted in both branches.
      this.table.shiftOffsets(offset, delta, flag);
      if (guard == null) {
         if (this.header != null) {
            this.header.shiftStartPcs(offset, delta, flag);
         }

         if (this.panelA != null) {
            this.panelA.shiftRanges(offset, delta, flag);
         }

         if (this.panelB != null) {
            this.panelB.shiftRanges(offset, delta, flag);
         }

         if (this.source != null) {
            this.source.shiftOffsets(offset, delta, flag);
         }

         if (this.code != null) {
            // The mask derived from KEY is passed through unchanged.
            this.code.shiftOffsets(offset, delta, mask, flag);
         }
      } else {
         // with a guard array present, panelA's presence decides whether panelB is shifted
         if (this.panelA != null) {
            this.panelB.shiftRanges(offset, delta, flag);
         }

         this.code.shiftOffsets(offset, delta, mask, flag);
      }
   }

   void adjust(int offset, int delta) throws AttributeRegistry {
      long mask = KEY ^ 0x7f33b1bc96a4L ^ 0x4fe8de91b5c5L;
      // Splits mask into three fields; for mask 0x0000000112345678, high is 1, mid is 0x1234 and
      // low is 0x5678.
      int high = (int)(mask >>> 32);
      int mid = (int)(mask << 32 >>> 48);
      int low = (int)(mask << 48 >>> 48);
      if (this.source != null) {
         this.source.shiftForSwitch(offset, delta);
      }

      if (this.code != null) {
         this.code.shiftForSwitch(offset, delta, high, mid, low);
      }
   }

   /**
    * Decodes one-, two- and three-byte sequences; count can end below length, so the String is cut
    * to count chars.
    */
   private static String decodeUtf8(byte[] bytes) {
      int count = 0;
      int length = bytes.length;
      char[] chars = new char[length];

      for(int index = 0; index < length; ++index) {
         int value = 255 & bytes[index];
         if (value < 192) {
            chars[count++] = (char)value;
         } else if (value < 224) {
            // Example: bytes 0xC3 0xA9 give (3 << 6) | 0x29 = 0xE9.
            char decoded = (char)(((char)(value & 31) << 6) | (char)(bytes[++index] & 63));
            chars[count++] = decoded;
         } else if (index < length - 2) {
            char decoded = (char)(((char)(value & 15) << 12) | ((char)(bytes[++index] & 63) << 6) | (char)(bytes[++index] & 63));
            chars[count++] = decoded;
         }
      }

      return new String(chars, 0, count);
   }

   private static String decryptString(int index, long key) {
      try {
         // Recovers the array slot from the low 15 bits of key; each slot is decrypted once and
         // then served from decodedStrings.
         index ^= (int)(key & 32767L) ^ 16330;
         if (decodedStrings[index] == null) {
            Object[] params;
            try {
               Long threadId = Thread.currentThread().getId();
               params = (Object[])threadCiphers.get(threadId);
               if (params == null) {
                  params = new Object[3];
                  params[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  params[1] = SecretKeyFactory.getInstance("DES");
                  params[2] = new IvParameterSpec(new byte[8]);
                  threadCiphers.put(threadId, params);
               }
            } catch (Exception e) {
               throw new RuntimeException("selrovo/fN", e);
            }

            byte[] keyBytes = new byte[8];
            // Splits key big-endian: byte i holds bits 63-8i down to 56-8i, so 0x0102030405060708
            // becomes bytes 01 through 08.
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
               keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey key2 = ((SecretKeyFactory)params[1]).generateSecret(keySpec);
            ((Cipher)params[0]).init(2, key2, (IvParameterSpec)params[2]);
            // ISO-8859-1 turns each char back into the single byte it stood for.
            byte[] data = encodedStrings[index].getBytes("ISO-8859-1");
            decodedStrings[index] = decodeUtf8(((Cipher)params[0]).doFinal(data));
         }

         return decodedStrings[index];
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   /**
    * Rethrows any Throwable, checked ones included, without declaring it; the return type lets
    * callers write throw.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   static {
      try {
         // One fixed key decrypts every packed chunk here.
         long staticKey = KEY ^ 0x493a5ad15e0dL;
         Cipher cipherInstance = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(staticKey >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(staticKey << i * 8 >>> 56));
         }

         DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
         SecretKey key = skf.generateSecret(desKeySpec);
         IvParameterSpec ips = new IvParameterSpec(new byte[8]);
         cipherInstance.init(2, key, ips);
         // Five slots, matching decodedStrings, so decryptString's slot must fall in 0 to 4.
         String[] decoded = new String[5];
         int count = 0;
         String packed = "";
         int length = packed.length();
         // Each chunk's length is a char: the first is the value of a space, 32, and each later
         // one is read from the char just after the previous chunk.
         char chunkLength = ' ';
         int position = -1;

         outer:
         while(true) {
            ++position;
            String chunk = packed.substring(position, position + chunkLength);
            int stage = -1;

            while(true) {
               // Interned so equal names share one String instance.
               String value = decodeUtf8(cipherInstance.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
               switch(stage) {
               case 0:
                  decoded[count++] = value;
                  if ((position += chunkLength) < length) {
                     chunkLength = packed.charAt(position);
                     break;
                  }

                  // Publishes the encrypted entries and an empty cache of the same size in one
                  // step.
                  encodedStrings = decoded;
                  decodedStrings = new String[5];
                  break outer;
               default:
                  decoded[count++] = value;
                  if ((position += chunkLength) < length) {
                     chunkLength = packed.charAt(position);
                     continue outer;
                  }

                  // When the first packed string runs out, the loop moves on to a second one with
                  // stage 0, which ends the loop when that string runs out.
                  packed = "";
                  length = packed.length();
                  chunkLength = ' ';
                  position = -1;
                  break;
               }

               ++position;
               chunk = packed.substring(position, position + chunkLength);
               stage = 0;
            }
         }
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }
}
