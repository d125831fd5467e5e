/*
 * Rewrites class-name references inside the byte array as annotation data is parsed. For
 * annotation types, enum types and class values, it looks up the referenced name in pool and maps
 * it through classMap. If the name changes, the two-byte index is overwritten with the index of
 * the new name in the same pool. Each override patches first and then lets the superclass
 * continue.
 */
package selrovo;

import java.util.Map;

class RemappingReader extends BytecodeReader2 {
   ConstantPool2 pool;
   Map classMap;

   RemappingReader(byte[] data, ConstantPool2 pool, Map classMap) {
      super(data);
      this.pool = pool;
      this.classMap = classMap;
   }

   @Override
   int annotationBody(int offset, int typeIndex, int pairCount) throws Exception {
      // The callback's offset is four bytes past the start of the type index, so the index is
      // patched at offset - 4.
      this.patchReference(offset - 4, typeIndex);
      return super.annotationBody(offset, typeIndex, pairCount);
   }

   @Override
   void enumConstValue(int offset, int typeIndex, int nameIndex) throws Exception {
      // Skips the one-byte tag at offset to reach the type index that follows it.
      this.patchReference(offset + 1, typeIndex);
      super.enumConstValue(offset, typeIndex, nameIndex);
   }

   @Override
   void classInfoValue(int offset, int classIndex) throws Exception {
      this.patchReference(offset + 1, classIndex);
      super.classInfoValue(offset, classIndex);
   }

   /**
    * Lookup of the old name and of the new name both use pool, unlike the two pools of
    * BytecodeRecorder.
    */
   private void patchReference(int offset, int index) {
      int newIndex;
      resolved: {
         Attribute2[] attributes = AttributeRegistry.getAttributes();

         try {
            String name = this.pool.getString(index);
            String mapped = TypeUtil.remap(name, this.classMap);
            // newIndex briefly holds a flag, 1 when classMap leaves the name as it is.
            newIndex = name.equals(mapped) ? 1 : 0;
            if (attributes != null) {
               break resolved;
            }

            if (newIndex != 0) {
               // An unchanged name leaves the bytes untouched.
               return;
            }

            newIndex = this.pool.indexOf(mapped);
         } catch (DecodeException e) {
            throw unwrap(e);
         }
      }

      // Written big-endian over the old index, so index 300 becomes bytes 0x01 0x2C.
      ByteUtil.writeShort(newIndex, this.data, offset);
   }

   private static DecodeException unwrap(DecodeException exception) {
      return exception;
   }
}
