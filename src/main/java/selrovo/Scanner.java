/*
 * Walks a source string by offsets: position is where the next token starts and mark is where the
 * last returned token started. With no attribute table, readToken skips a '(' or ')' group marker,
 * then any '[' prefixes. It then takes one char, or a whole 'L...;' run when k3 is positive,
 * returns the token's start and moves position past it. currentChar and isDateCode read at mark,
 * so they look at the token most recently returned. errorMessage is decrypted once at class load
 * and is thrown when no ';' ends an object type.
 */
package selrovo;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Scanner {
   public Scanner(String source) {
      this.source = source;
      this.mark = 0;
      this.position = 0;
      this.inGroup = false;
   }

   public boolean hasMore() {
      try {
         return this.position < this.source.length();
      } catch (IndexOutOfBoundsException e) {
         throw wrap(e);
      }
   }

   public boolean isInGroup() {
      return this.inGroup;
   }

   /**
    * Reads at mark, the start of the last token returned by readToken, not at position.
    */
   public char currentChar() {
      return this.source.charAt(this.mark);
   }

   public boolean isDateCode() {
      char ch;
      return (ch = this.currentChar()) == 'D' || ch == 'J';
   }

   public int readToken(short k1, int k2, int k3) {
      long key = ((long)k1 << 48 | (long)k2 << 32 >>> 16 | (long)k3 << 48 >>> 48) ^ seed;
      Attribute2[] attributes = AttributeTable.entries();
      int end = this.position;
      char current = this.source.charAt(end);
      char c = current;
      char expected = '(';
      boolean scanning = true;
      // A leading '(' or ')' is consumed before the token starts: it sets or clears inGroup and
      // moves position past it.
      if (attributes == null) {
         if (c == '(') {
            ++this.position;
            current = this.source.charAt(++end);
            this.inGroup = true;
         }

         c = current;
         if (c == ')') {
            ++this.position;
            current = this.source.charAt(++end);
            this.inGroup = false;
         }

         scanning = false;
      }

      while(true) {
         if (!scanning) {
            c = current;
            expected = '[';
            scanning = true;
            continue;
         }

         boolean advance = false;
         // With no table, each '[' is consumed and the loop comes back here, so "[[I" steps past
         // both brackets before reading 'I'.
         if (c == expected) {
            current = this.source.charAt(++end);
            if (attributes == null) {
               scanning = false;
               continue;
            }

            advance = k2 > 0;
         }

         if (!advance) {
            int result = current;
            // Only a positive k3 moves end past the token. Otherwise end stays on the current char
            // and position does not move past it.
            if (k3 > 0) {
               int offset = 'L';
               if (attributes == null) {
                  if (current == 'L') {
                     // an object type runs up to and including the ';'
                     result = this.source.indexOf(';', end);
                     offset = 1;
                  } else {
                     advance = true;
                  }
               }

               if (!advance) {
                  end = result + offset;
                  result = end;
               }
            }

            if (!advance) {
               // When a table is present, the computed value is returned and position, mark and
               // inGroup stay as they were.
               if (attributes != null) {
                  return result;
               }

               // When no ';' follows, indexOf gives -1, so end and result become 0 and the error
               // is thrown.
               if (result <= 0) {
                  throw new IndexOutOfBoundsException(errorMessage);
               }
            }
         }

         if (advance) {
            ++end;
         }

         // Example with no table and positive k3 on "(I)V": the first call skips '(' and returns 1
         // with position at 2. The next call skips ')' and returns 3 for 'V'.
         this.mark = this.position;
         int start = this.position;
         this.position = end;
         return start;
      }
   }

   private static IndexOutOfBoundsException wrap(IndexOutOfBoundsException e) {
      return e;
   }

   private static String decodeUtf8(byte[] bytes) {
      char[] chars = new char[bytes.length];
      int count = 0;
      int length = bytes.length;

      for(int i = 0; i < length; ++i) {
         char c;
         if ((c = (char)(255 & bytes[i])) < 192) {
            chars[count++] = c;
         } else if (c < 224) {
            c = (char)(c & 31);
            c = (char)(c << 6);
            ++i;
            c = (char)(c | (char)(bytes[i] & 63));
            chars[count++] = c;
         } else if (i < length - 2) {
            c = (char)(c & 15);
            c = (char)(c << 12);
            ++i;
            c = (char)(c | (char)(bytes[i] & 63) << 6);
            ++i;
            c = (char)(c | (char)(bytes[i] & 63));
            chars[count++] = c;
         }
      }

      return new String(chars, 0, count);
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private String source;
   private int position;
   private int mark;
   /**
    * Set when a '(' is consumed and cleared when a ')' is.
    */
   private boolean inGroup;
   private static final long seed = CachedBitKey.create(1712353390249726058L, -7069993121203341068L, null).derive(103920869632089L);
   private static final String errorMessage;

   static {
      try {
         // The DES key is the eight bytes of this value, most significant first, used with an
         // all-zero IV in decrypt mode.
         long key = seed ^ 0x7b41ca3b1878L;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         errorMessage = decodeUtf8(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }
}
