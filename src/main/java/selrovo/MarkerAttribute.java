/*
 * Attribute of type 6 that carries a string value and contributes no constants to a pool. Copying
 * rebuilds the value from a key split across two arguments, while describe returns one label built
 * in the static block by XORing each character with a mask picked by its position modulo seven.
 */
package selrovo;

import java.util.HashSet;

public class MarkerAttribute extends Attribute4 {
   private static final String label;

   MarkerAttribute(String value) {
      // -1 is passed as the first superclass argument for every instance.
      super(-1, value);
   }

   @Override
   public Attribute4 copy(long keyHigh, int keyLow) {
      // keyHigh fills the top 32 bits and the low 32 bits of keyLow fill the rest; after the XOR,
      // the long is split into two 16-bit chars and an int for getValue.
      long key = 0x63dd00254273L ^ (keyHigh << 32 | (long)keyLow << 32 >>> 32);
      String value = this.getValue((char)((int)(key >>> 48)), (char)((int)(key << 16 >>> 48)), (int)(key << 32 >>> 32));
      return new MarkerAttribute(value);
   }

   @Override
   public int getType() {
      return 6;
   }

   @Override
   public int addConstants(short keyHigh, ConstantPool2 pool, int keyMid, short keyLow) {
      // Nothing is added, so the pool is left as it was and zero is returned.
      return 0;
   }

   @Override
   String describe(char keyHigh, int keyMiddle, HashSet seen, short keyLow) {
      long key = (long)keyHigh << 48 | (long)keyMiddle << 32 >>> 16 | (long)keyLow << 48 >>> 48;
      // All arguments, including the seen set, are ignored and the same label is returned.
      return label;
   }

   static {
      // XOR-decodes the string constant
      char[] chars = "".toCharArray();
      int length = chars.length;
      int index = 0;
      // The flag alternates: a pass with decode false checks for the end and sets it, and the next
      // pass transforms one char and clears it; with two or more chars the first pass only checks
      // for the end.
      boolean decode = length <= 1;

      while(true) {
         if (decode) {
            int mask;
            switch(index % 7) {
            case 0:
               mask = 39;
               break;
            case 1:
               mask = 32;
               break;
            case 2:
               mask = 19;
               break;
            case 3:
               mask = 36;
               break;
            case 4:
               mask = 101;
               break;
            case 5:
               mask = 58;
               break;
            default:
               mask = 59;
            }

            // The mask is combined with 2 before the XOR, so position 8 (8 % 7 = 1) uses 32 ^ 2 =
            // 34.
            chars[index] = (char)(chars[index] ^ (2 ^ mask));
            ++index;
            decode = false;
            continue;
         }

         if (length <= index) {
            // Interning makes every use share one String instance for the label.
            label = (new String(chars)).intern();
            break;
         }

         decode = true;
      }

   }
}
