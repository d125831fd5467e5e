/*
 * Follows annotation data through the parsing callbacks of BytecodeReader2 and, before handing
 * each callback on to the superclass, writes the same element to a ConstantWriter. Constant-pool
 * indices in the output are translated from pool to newPool through classMap. A caller builds the
 * recorder, drives the parse, then calls finish to get the recorded bytes. Owner names are only
 * looked up in newPool, while descriptors are copied into it, so the target pool fills as the walk
 * proceeds.
 */
package selrovo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

class BytecodeRecorder extends BytecodeReader2 {
   /**
    * Buffer the writer fills; finish returns its contents.
    */
   ByteArrayOutputStream output;
   ConstantWriter writer;
   ConstantPool2 pool;
   /**
    * Target pool whose indices appear in the recorded bytes; pool is the one the input indices
    * refer to.
    */
   ConstantPool2 newPool;
   Map classMap;

   BytecodeRecorder(byte[] code, ConstantPool2 pool, ConstantPool2 newPool, Map classMap) {
      this(code, pool, newPool, classMap, true);
   }

   /**
    * With record false no writer is created; the four-argument constructor always passes true.
    */
   BytecodeRecorder(byte[] code, ConstantPool2 pool, ConstantPool2 newPool, Map classMap, boolean record) {
      super(code);
      Attribute2[] flag = AttributeRegistry.getAttributes();

      try {
         this.output = new ByteArrayOutputStream();
         if (flag != null) {
            return;
         }

         if (record) {
            this.writer = new ConstantWriter(this.output, newPool);
         }
      } catch (DecodeException e) {
         throw unwrap(e);
      }

      this.pool = pool;
      this.newPool = newPool;
      this.classMap = classMap;
   }

   /**
    * The writer is closed before the buffer is read, so call this only once parsing is done.
    */
   byte[] finish() throws IOException {
      this.writer.close();
      return this.output.toByteArray();
   }

   @Override
   void parameterList(int value, int position) throws Exception {
      this.writer.writeByte(value);
      super.parameterList(value, position);
   }

   @Override
   int annotationList(short keyHigh, int keyMiddle, short keyLow, int offset, int count) throws Exception {
      // Packing the three parts into one long and splitting it again returns the same values,
      // since the key is XORed with zero and each part is read back from the bit range it was put
      // into.
      long key = 0L ^ ((long)keyHigh << 48 | (long)keyMiddle << 32 >>> 16 | (long)keyLow << 48 >>> 48);
      keyHigh = (short)((int)(key >>> 48));
      keyMiddle = (int)(key << 16 >>> 32);
      keyLow = (short)((int)(key << 48 >>> 48));
      // The count is written first, ahead of the entries the superclass then reports.
      this.writer.writeIndex(count);
      return super.annotationList(keyHigh, keyMiddle, keyLow, offset, count);
   }

   @Override
   int annotationBody(int offset, int index, int value) throws Exception {
      // The annotation type is a class name and goes through name remapping, while value is
      // written as it came.
      this.writer.writeShortPair(this.mapOwnerName(index), value);
      return super.annotationBody(offset, index, value);
   }

   @Override
   int memberValuePair(int offset, int index) throws Exception {
      // Element names are copied into the new pool rather than remapped.
      this.writer.writeRef(this.mapDescriptor(index));
      return super.memberValuePair(offset, index);
   }

   @Override
   void constValue(int keyHigh, char keyMiddle, int value, char keyLow, int index) throws Exception {
      // Same round trip as in annotationList: keyHigh sits in the top 32 bits, keyMiddle in bits
      // 16 to 31, keyLow in the low 16, and all three come back unchanged.
      long key = 0L ^ ((long)keyHigh << 32 | (long)keyMiddle << 48 >>> 32 | (long)keyLow << 48 >>> 48);
      keyHigh = (int)(key >>> 32);
      keyMiddle = (char)((int)(key << 32 >>> 48));
      keyLow = (char)((int)(key << 48 >>> 48));
      // value is written first, with the copied constant index after it.
      this.writer.writeByteShort(value, this.mapDescriptor(index));
      super.constValue(keyHigh, keyMiddle, value, keyLow, index);
   }

   @Override
   void enumConstValue(int offset, int typeIndex, int nameIndex) throws Exception {
      // The enum's type name is remapped, while its constant name is copied unchanged.
      this.writer.writeEnumValue(this.mapOwnerName(typeIndex), this.mapDescriptor(nameIndex));
      super.enumConstValue(offset, typeIndex, nameIndex);
   }

   @Override
   void classInfoValue(int offset, int index) throws Exception {
      this.writer.writeClassValue(this.mapOwnerName(index));
      super.classInfoValue(offset, index);
   }

   @Override
   int nestedAnnotation(int offset) throws Exception {
      this.writer.writeAnnotationStart();
      return super.nestedAnnotation(offset);
   }

   @Override
   int arrayValue(int offset, int count) throws Exception {
      this.writer.writeArrayStart(count);
      return super.arrayValue(offset, count);
   }

   /**
    * Returns whatever index copyEntry reports for the entry in newPool.
    */
   int mapDescriptor(int index) {
      return this.pool.copyEntry(index, this.newPool, this.classMap);
   }

   int mapOwnerName(int index) {
      // The remapped name is only looked up in newPool; this method does not add it.
      String name = TypeUtil.remap(this.pool.getString(index), this.classMap);
      return this.newPool.indexOf(name);
   }

   /**
    * Returns its argument unchanged, so the catch above rethrows the same exception.
    */
   private static DecodeException unwrap(DecodeException exception) {
      return exception;
   }
}
