/*
 * Reads type annotations in place. For each entry, the target_info and type_path ahead of the
 * annotation are skipped with a separate BytecodeReader over the same bytes. The annotation itself
 * is then read by readAnnotation, so the reference rewriting inherited from RemappingReader
 * applies to it. Returns the offset reached after the annotations handled.
 */
package selrovo;

import java.util.Map;

class OpcodeScanner extends RemappingReader {
   /**
    * Used only to skip the type-annotation headers; it reads the same data array as this reader.
    */
   BytecodeReader decoder;

   OpcodeScanner(byte[] data, ConstantPool2 pool, Map classMap) {
      super(data, pool, classMap);
      this.decoder = new BytecodeReader(data);
   }

   @Override
   int annotationList(short keyHigh, int keyMiddle, short keyLow, int offset, int count) throws Exception {
      // The three key parts are XORed with a constant and split again, and the results become
      // skipTargetInfo's key arguments.
      long key = 0x27e76ab305caL ^ ((long)keyHigh << 48 | (long)keyMiddle << 32 >>> 16 | (long)keyLow << 48 >>> 48);
      short decodedHigh = (short)((int)(key >>> 48));
      int decodedMiddle = (int)(key << 16 >>> 32);
      short decodedLow = (short)((int)(key << 48 >>> 48));
      Attribute2[] attributes = AttributeRegistry.getAttributes();
      int done = 0;

      while(done < count) {
         // The first byte of each entry is the target type, read unsigned.
         int targetType = this.data[offset] & 255;
         int next = this.decoder.skipTargetInfo(offset + 1, targetType, decodedHigh, decodedMiddle, (char)decodedLow);
         offset = this.decoder.skipTypePath(next);
         // Moving offset past the annotation and counting it happen only when keyHigh is
         // non-negative.
         if (keyHigh >= 0) {
            int end = this.readAnnotation(offset);
            // When the registry returns an array, the scan stops after at most one annotation and
            // returns the offset reached.
            if (attributes != null) {
               return end;
            }

            offset = end;
            ++done;
         }

         if (attributes != null) {
            break;
         }
      }

      return offset;
   }
}
