package selrovo;

import java.util.Map;

class RemappingReader extends BytecodeReader2 {
   ConstantPool2 symbols;
   Map names;

   RemappingReader(byte[] code, ConstantPool2 symbols, Map names) {
      super(code);
      this.symbols = symbols;
      this.names = names;
   }

   @Override
   int skipN(int offset, int index, int value) throws Exception {
      this.patchReference(offset - 4, index);
      return super.skipN(offset, index, value);
   }

   @Override
   void visitJump(int offset, int typeIndex, int nameIndex) throws Exception {
      this.patchReference(offset + 1, typeIndex);
      super.visitJump(offset, typeIndex, nameIndex);
   }

   @Override
   void visitLoad(int offset, int index) throws Exception {
      this.patchReference(offset + 1, index);
      super.visitLoad(offset, index);
   }

   private void patchReference(int offset, int index) {
      int newIndex;
      resolved: {
         Attribute2[] attributes = AttributeRegistry.getAttributes();

         try {
            String name = this.symbols.getString(index);
            String mapped = TypeUtil.remap(name, this.names);
            newIndex = name.equals(mapped) ? 1 : 0;
            if (attributes != null) {
               break resolved;
            }

            if (newIndex != 0) {
               return;
            }

            newIndex = this.symbols.indexOf(mapped);
         } catch (DecodeException e) {
            throw unwrap(e);
         }
      }

      ByteUtil.writeShort(newIndex, this.data, offset);
   }

   private static DecodeException unwrap(DecodeException exception) {
      return exception;
   }
}
