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

   public char currentChar() {
      return this.source.charAt(this.mark);
   }

   public boolean isDateCode() {
      char ch;
      return (ch = this.currentChar()) == 'D' || ch == 'J';
   }

   public int readToken(short salt, int arrayFlag, int objectFlag) {
      long key = ((long)salt << 48 | (long)arrayFlag << 32 >>> 16 | (long)objectFlag << 48 >>> 48) ^ seed;
      Attribute2[] attributes = AttributeTable.entries();
      int end = this.position;
      char current = this.source.charAt(end);
      char c = current;
      char expected = '(';
      boolean scanning = true;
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
         if (c == expected) {
            current = this.source.charAt(++end);
            if (attributes == null) {
               scanning = false;
               continue;
            }

            advance = arrayFlag > 0;
         }

         if (!advance) {
            int result = current;
            if (objectFlag > 0) {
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
               if (attributes != null) {
                  return result;
               }

               if (result <= 0) {
                  throw new IndexOutOfBoundsException(errorMessage);
               }
            }
         }

         if (advance) {
            ++end;
         }

         this.mark = this.position;
         int start = this.position;
         this.position = end;
         return start;
      }
   }

   private static IndexOutOfBoundsException wrap(IndexOutOfBoundsException e) {
      return e;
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

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private String source;
   private int position;
   private int mark;
   private boolean inGroup;
   private static final long seed = CachedBitKey.create(1712353390249726058L, -7069993121203341068L, null).derive(103920869632089L);
   private static final String errorMessage;

   static {
      try {
         long key = seed ^ 0x7b41ca3b1878L;
         Cipher des = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
         byte[] data = new byte[8];
         data[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            data[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         des.init(2, factory.generateSecret(new DESKeySpec(data)), new IvParameterSpec(new byte[8]));
         errorMessage = decodeUtf8(des.doFinal("".getBytes("ISO-8859-1"))).intern();
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }
}
