/*
 * A singly linked list cell that holds a head value and a tail cell. Its helpers follow tail links
 * to count, index, replace, append and join lists, and they change cells in place instead of
 * copying them. The AbstractNode parent and next accessors map onto head and tail, so generic node
 * code sees the head as the parent and the tail as the next node. toString takes its fixed text
 * from decryptString, which decrypts an entry of the table built at class load the first time it
 * is asked for, then caches it.
 */
package selrovo;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConsCell extends AbstractNode {
   private AbstractNode head;
   private ConsCell tail;

   public ConsCell(AbstractNode head, ConsCell tail) {
      this.head = head;
      this.tail = tail;
   }

   public ConsCell(AbstractNode head) {
      this.head = head;
      this.tail = null;
   }

   public static ConsCell listOf(AbstractNode first, AbstractNode second, AbstractNode third) {
      return new ConsCell(first, new ConsCell(second, new ConsCell(third)));
   }

   @Override
   public AbstractNode getParent() {
      return this.head;
   }

   @Override
   public AbstractNode getNext() {
      return this.tail;
   }

   @Override
   public void setNext(AbstractNode tail) {
      // The cast lets only a ConsCell or null be stored as next; any other node type throws
      // ClassCastException.
      this.tail = (ConsCell)tail;
   }

   @Override
   public void setParent(AbstractNode head) {
      this.head = head;
   }

   public AbstractNode getHead() {
      return this.head;
   }

   public void setHead(AbstractNode head) {
      this.head = head;
   }

   public ConsCell getTail() {
      return this.tail;
   }

   public void setTail(ConsCell tail) {
      this.tail = tail;
   }

   @Override
   public void accept(short keyPart, EmptyVisitor visitor, long keyRest) throws VisitException {
      // keyPart fills the top 16 bits and keyRest the low 48 (the <<16>>>16 clears its top 16
      // bits). After the XOR the value is split into a 32-bit part and two 16-bit parts for the
      // visitor.
      long packed = ((long)keyPart << 48 | keyRest << 16 >>> 16) ^ 0x1defa554ae82L;
      int first = (int)(packed >>> 32);
      int second = (int)(packed << 32 >>> 48);
      int third = (int)(packed << 48 >>> 48);
      visitor.visitConsCell(this, first, second, (short)third);
   }

   @Override
   public String toString() {
      long key = seed ^ 0x6c69a0f0dfc1L;
      long packed = key ^ 0x61f7ff9a2157L;
      int high = (int)(packed >>> 32);
      int mid = (int)(packed << 32 >>> 48);
      int low = (int)(packed << 48 >>> 48);
      StringBuffer buf = new StringBuffer();
      int flag = AbstractNode.checkFlagValue();
      buf.append(decryptString(23614, 0x664d55cce149f35fL ^ key));
      buf.append(simpleName(high, mid, low));
      buf.append('>');

      ConsCell node = this;

      // With a nonzero flag, each pass writes a space and the head's text, then steps to the tail.
      // Reaching the null tail closes with ')', so after the prefix, name and '>' a two-cell list
      // of a and b gives " a b)".
      while(true) {
         if (node == null) {
            buf.append(')');
            break;
         }

         buf.append(' ');
         AbstractNode value = node.head;
         // a zero flag stops right after the first separator
         if (flag == 0) {
            break;
         }

         // A null head prints a placeholder from the string table instead of calling toString.
         String text = value != null ? value.toString() : decryptString(13616, 0x6fb72ccd69401a50L ^ key);
         buf.append(text);
         node = node.tail;
      }

      String result = buf.toString();
      // The shared flag goes up by one after each call made while Attribute2 is not active.
      if (!Attribute2.isActive()) {
         AbstractNode.setFlag(flag + 1);
      }

      return result;
   }

   public int length2() {
      return lengthOf(this);
   }

   /**
    * Counts cells by following tails until null: a null list gives 0 and a listOf list gives 3.
    * The tail chain must end in null, or the loop never returns.
    */
   public static int lengthOf(ConsCell list) {
      if (list == null) {
         return 0;
      } else {
         int n = 0;

         for(ConsCell p = list; p != null; ++n) {
            p = p.tail;
         }

         return n;
      }
   }

   /**
    * Steps position tails from this cell, so 0 or any negative position returns this cell. On a
    * three-cell list, 3 returns null and 4 throws NullPointerException when it reads the tail of
    * null.
    */
   public ConsCell nth(int position) {
      ConsCell n;
      for(n = this; position-- > 0; n = n.tail) {
      }

      return n;
   }

   /**
    * Compares by reference, not equals, and replaces only the first matching head. It returns
    * false and leaves the list unchanged when no head is that object.
    */
   public boolean substitute(AbstractNode replacement, AbstractNode original) {
      for(ConsCell n = this; n != null; n = n.tail) {
         if (n.head == original) {
            n.head = replacement;
            return true;
         }
      }

      return false;
   }

   public static ConsCell appendValue(ConsCell list, AbstractNode value) {
      return concat(list, new ConsCell(value));
   }

   /**
    * Links list2 onto the last cell of list1 and returns list1 itself, so both lists share list2's
    * cells afterwards; a null list1 returns list2.
    */
   public static ConsCell concat(ConsCell list1, ConsCell list2) {
      if (list1 == null) {
         return list2;
      } else {
         ConsCell p = list1;

         while(p.tail != null) {
            p = p.tail;
         }

         p.tail = list2;
         return list1;
      }
   }

   private static DecodeException unwrap2(DecodeException exception) {
      return exception;
   }

   /**
    * Decodes one-, two- and three-byte UTF-8 forms into chars; for example, 0xC3 0xA9 gives (0x03
    * << 6) | 0x29 = 0xE9. A lead byte of 0xE0 or above that falls in the last two positions is
    * skipped.
    */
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

   private static final long seed = CachedBitKey.create(-7843800685808982320L, 2062634372690430426L, null).derive(254526485299042L);
   private static final String[] strings;
   private static final String[] cache;
   private static final Map threadCiphers = new HashMap(13);

   /**
    * The table slot is index XORed with the low 15 bits of hash and a constant. On the first
    * request for a slot, strings[index] is decrypted under a DES key made from the eight bytes of
    * hash, most significant first, and the result is cached.
    */
   private static String decryptString(int index, long hash) {
      try {
         index ^= (int)(hash & 32767L);
         index ^= 0x6e88;
         if (cache[index] == null) {
            Object[] tlc;
            try {
               Long tid = Thread.currentThread().getId();
               tlc = (Object[])threadCiphers.get(tid);
               if (tlc == null) {
                  tlc = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                  threadCiphers.put(tid, tlc);
               }
            } catch (Exception e) {
               throw new RuntimeException("selrovo/a9", e);
            }

            byte[] data = new byte[8];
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
    * Casting to the type parameter lets a checked Throwable escape without a throws clause. The
    * return type only lets callers write throw rethrow(t), so the compiler sees that branch end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   static {
      try {
         // Builds the DES key from seed the same way decryptString builds one from a hash, then
         // decrypts each segment of val into one table entry.
         long key = seed ^ 0x4db6fae73be9L;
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
         char np = '\u0010';
         int pos = -1;

         // each segment is preceded by its length, except the first
         while(true) {
            // pos starts at -1, so the first step lands on 0, and before each later segment this
            // step skips its length char.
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
