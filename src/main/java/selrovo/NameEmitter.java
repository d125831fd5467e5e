package selrovo;

class NameEmitter extends AbstractEvaluator {
   private String name;

   NameEmitter(String name) {
      this.name = name;
   }

   @Override
   void applyContext(BytecodeBuilder builder) throws VisitException {
      builder.register(this.name);
   }

   @Override
   int visit(ConstantPool2 constants, int index, TypeInfo type, char priority, char pos) {
      long key = ((long)index << 32 | (long)priority << 48 >>> 32 | (long)pos << 48 >>> 48) ^ 0x6d2628e69e60L;
      long keyHigh = key >>> 16;
      int keyLow = (int)(key << 48 >>> 48);

      try {
         return this.dispatchValue(keyHigh, (char)keyLow, constants, type, BytecodeBuilder.create(this.name, new LocalTable()));
      } catch (VisitException e) {
         return 0;
      }
   }
}
