/*
 * Represents a pool entry of tag 8 that points at text elsewhere in the pool through a 16-bit
 * index. It is read from and written to a stream as that index, and it is hashed and compared by
 * the index. It is merged into another ConstantPool2 by looking up the referenced text in the
 * source pool and adding it again, so the returned index belongs to the target pool.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

class StringRefEntry extends AbstractNode2 {
   static final int TAG = 8;
   /**
    * Index of the referenced text in the owning pool; it is read unsigned (0 to 65535) and written
    * back with writeShort, which keeps only the low 16 bits.
    */
   int stringIndex;
   private static final String label;

   public StringRefEntry(int stringIndex, int index) {
      super(index);
      this.stringIndex = stringIndex;
   }

   public StringRefEntry(DataInputStream in, int index) throws IOException {
      super(index);
      this.stringIndex = in.readUnsignedShort();
   }

   @Override
   public int hashCode() {
      return this.stringIndex;
   }

   @Override
   public boolean equals(Object other) {
      // When getMarkers returns non-null, the labeled break skips the false assignment, so any
      // StringRefEntry compares equal; otherwise the two indexes decide, and null or another type
      // gives false.
      FlowMarker[] markers = FlowControl.getMarkers();

      try {
         boolean result;
         done: {
            if (other instanceof StringRefEntry) {
               result = true;
               if (markers != null) {
                  break done;
               }

               if (result) {
                  return this.stringIndex == ((StringRefEntry)other).stringIndex;
               }
            }

            result = false;
         }

         return result;
      } catch (DecodeException e) {
         throw e;
      }
   }

   @Override
   public int getSize() {
      // Returns the same value as TAG, 8.
      return TAG;
   }

   @Override
   public int merge(ConstantPool2 source, ConstantPool2 target, Map mapping) {
      // The index is only meaningful in the source pool, so the text it names is fetched there and
      // added to target; the result is its index in target.
      return target.addString(source.getUtf8(this.stringIndex));
   }

   @Override
   public void write(DataOutputStream out) throws IOException {
      // Layout is one tag byte followed by a two-byte big-endian index, three bytes in all.
      out.writeByte(TAG);
      out.writeShort(this.stringIndex);
   }

   @Override
   public void print(int seedHigh, char seedMid, PrintWriter writer, int seedLow) {
      writer.print(label);
      writer.println(this.stringIndex);
   }

   static {
      char[] chars = "".toCharArray();
      int i = 0;

      // Each character is XOR-ed with a position-dependent key.
      do {
         int key;
         switch (i % 7) {
            case 0:
               key = 105;
               break;
            case 1:
               key = 55;
               break;
            case 2:
               key = 67;
               break;
            case 3:
               key = 4;
               break;
            case 4:
               key = 4;
               break;
            case 5:
               key = 64;
               break;
            default:
               key = 48;
               break;
         }

         // The mask is 25 XOR the key for this position; for example, position 8 uses 8 % 7 = 1,
         // key 55 and mask 46.
         chars[i] = (char)(chars[i] ^ (25 ^ key));
         ++i;
      } while (i < chars.length);

      // print writes this shared label before the index.
      label = new String(chars).intern();
   }
}
