/*
 * Evaluator bound to a source string: it registers that string on a builder as context, and visits
 * by dispatching through a fresh builder created from it with an empty LocalTable.
 */
package selrovo;

class NameEmitter extends AbstractEvaluator {
   private String source;

   NameEmitter(String source) {
      this.source = source;
   }

   @Override
   void applyContext(BytecodeBuilder builder) throws VisitException {
      builder.register(this.source);
   }

   @Override
   int visit(ConstantPool2 pool, int k1, TypeInfo type, char k2, char k3) {
      long key = ((long)k1 << 32 | (long)k2 << 48 >>> 32 | (long)k3 << 48 >>> 48) ^ 0x6d2628e69e60L;
      long keyHigh = key >>> 16;
      int keyLow = (int)(key << 48 >>> 48);

      try {
         return this.dispatchValue(keyHigh, (char)keyLow, pool, type, BytecodeBuilder.create(this.source, new LocalTable()));
      } catch (VisitException e) {
         return 0;
      }
   }
}
