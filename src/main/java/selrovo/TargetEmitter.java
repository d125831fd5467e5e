/*
 * Emits a load of the target local at index ahead of each member call or field access, and returns
 * 2 and 1 respectively.
 */
package selrovo;

class TargetEmitter extends ExprVisitor {
   TypeInfo target;
   int index;

   TargetEmitter(TypeInfo target, int index) {
      this.target = target;
      this.index = index;
   }

   /**
    * Without ModeFlags set, a derived target is loaded as its base type; otherwise the target's
    * own type is used.
    */
   private void writeTarget(CodeWriter writer) {
      String[] flags = ModeFlags.getFlags();
      if (flags == null && this.target.isDerived()) {
         writer.loadAsBase(((DerivedType)this.target).baseType(), this.index);
         return;
      }

      writer.loadLocal(this.target, this.index);
   }

   @Override
   int emitCall(TypeInfo type, String name, CodeWriter writer, TypeInfo[] argTypes, BytecodeBuilder builder, int keyHigh, long keyLow) throws ProcessingException {
      // As in OffsetWriter, prepare(0) comes first, so the load falls between the call setup and
      // the invocation.
      writer.prepare(0);
      writeTarget(writer);
      writer.invokeMember(CodeWriter.OWNER, name, TypeUtil.descriptorOf(type));
      return 2;
   }

   @Override
   int emitField(TypeInfo type, long keyHigh, byte keyLow, String name, CodeWriter writer, BytecodeBuilder builder) throws ProcessingException {
      writeTarget(writer);
      writer.accessField(CodeWriter.OWNER, name, TypeUtil.descriptorOf(type));
      return 1;
   }
}
