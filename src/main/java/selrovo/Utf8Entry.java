/*
 * Represents a pool entry of tag 1 that holds a string. It is read and written in the stream's
 * modified UTF-8 form, hashed and compared by its text, and merged into another ConstantPool2 by
 * adding the same text there.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

class Utf8Entry extends AbstractNode2 {
   static final int TAG = 1;
   /**
    * Must not be null, because hashCode calls a method on it.
    */
   String value;
   private static final String label;

   public Utf8Entry(String value, int index) {
      super(index);
      this.value = value;
   }

   public Utf8Entry(DataInputStream in, int index) throws IOException {
      super(index);
      // readUTF reads a two-byte length and then that many bytes of modified UTF-8.
      this.value = in.readUTF();
   }

   @Override
   public int hashCode() {
      return this.value.hashCode();
   }

   @Override
   public boolean equals(Object other) {
      // When getMarkers returns non-null, the labeled break skips the false assignment, so any
      // Utf8Entry compares equal; otherwise the texts decide.
      FlowMarker[] markers = FlowControl.getMarkers();

      try {
         boolean result;
         done: {
            if (other instanceof Utf8Entry) {
               result = true;
               if (markers != null) {
                  break done;
               }

               if (result) {
                  return ((Utf8Entry)other).value.equals(this.value);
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
      // Returns the same value as TAG, 1.
      return TAG;
   }

   @Override
   public int merge(ConstantPool2 source, ConstantPool2 target, Map mapping) {
      // Text needs no index translation, so it is added to target unchanged, and the result is its
      // index there.
      return target.addUtf8(this.value);
   }

   @Override
   public void write(DataOutputStream out) throws IOException {
      out.writeByte(TAG);
      // writeUTF throws UTFDataFormatException when the encoded text exceeds 65535 bytes.
      out.writeUTF(this.value);
   }

   @Override
   public void print(int seedHigh, char seedMid, PrintWriter writer, int seedLow) {
      writer.print(label);
      writer.print(this.value);
      // println("") ends the line after the value.
      writer.println("");
   }

   static {
      char[] chars = "".toCharArray();
      int i = 0;

      // Each character is XOR-ed with a position-dependent key.
      do {
         int key;
         switch (i % 7) {
            case 0:
               key = 66;
               break;
            case 1:
               key = 109;
               break;
            case 2:
               key = 66;
               break;
            case 3:
               key = 28;
               break;
            case 4:
               key = 16;
               break;
            case 5:
               key = 3;
               break;
            default:
               key = 5;
               break;
         }

         // The mask is 89 XOR the key for this position; for example, position 3 uses key 28 and
         // mask 69.
         chars[i] = (char)(chars[i] ^ (89 ^ key));
         ++i;
      } while (i < chars.length);

      label = new String(chars).intern();
   }
}
