/*
 * Emits a member call whose reserved argument space comes from counting the first count argument
 * types, then invokes the named member; field emission writes nothing and returns 0.
 */
package selrovo;

class CountEmitter extends ExprVisitor {
   int count;

   @Override
   int emitCall(TypeInfo type, String name, CodeWriter writer, TypeInfo[] argTypes, BytecodeBuilder builder, int keyHigh, long keyLow) throws ProcessingException {
      // The key is mixed with a fixed constant and split into 16, 32 and 16 bit parts that are
      // passed to reserveSlots.
      long key = ((long)keyHigh << 32 | keyLow << 32 >>> 32) ^ 0x3c4d8462e98eL;
      int reserveHigh = (int)(key >>> 48);
      int reserveMid = (int)(key << 16 >>> 32);
      int reserveLow = (int)(key << 48 >>> 48);

      if (argTypes == null) {
         return 0;
      }

      if (keyHigh < 0) {
         return this.count;
      }

      // Since count serves as the end index for countMatching, this guard keeps it from reading
      // past argTypes.
      if (this.count >= argTypes.length) {
         return 0;
      }

      writer.prepare(0);
      int result = writer.reserveSlots(countMatching(this.count, argTypes, false), (short)reserveHigh, reserveMid, type, (short)reserveLow) + 1;
      writer.invokeMember(CodeWriter.OWNER, name, TypeUtil.descriptorOf(type));
      return result;
   }

   /**
    * Without ModeFlags, the total starts at 1 (0 with includeLarge) and adds two per LONG or
    * DOUBLE and one for any other type, so [int, long] with end 2 gives 1+1+2 = 4; with ModeFlags
    * set, the start flips and the loop stops after one type.
    */
   static int countMatching(int end, TypeInfo[] types, boolean includeLarge) {
      TypeInfo longType = TypeInfo.LONG;
      String[] flags = ModeFlags.getFlags();
      TypeInfo doubleType = TypeInfo.DOUBLE;
      int total;
      if (flags == null) {
         total = includeLarge ? 0 : 1;
      } else {
         total = includeLarge ? 1 : 0;
      }

      for(int i = 0; i < end; i++) {
         TypeInfo current = types[i];
         if (flags == null && (current == longType || current == doubleType)) {
            total += 2;
         } else {
            total++;
         }

         if (flags != null) {
            break;
         }
      }

      return total;
   }

   @Override
   int emitField(TypeInfo type, long keyHigh, byte keyLow, String name, CodeWriter writer, BytecodeBuilder builder) throws ProcessingException {
      return 0;
   }
}
