/*
 * Emits bytecode that routes invocations and field reads to static members of
 * CodeWriter.HELPER_CLASS, with this emitter's name pushed as a constant. matchesOwner checks
 * whether a type's name equals a string decoded in the static initializer.
 */
package selrovo;

class OwnerMatchingEmitter extends ExprVisitor {
   String name;
   private static final String expectedOwner;

   OwnerMatchingEmitter(String name) {
      this.name = name;
   }

   @Override
   int writeInvoke(TypeInfo type, String methodName, CodeWriter code, TypeInfo[] types, BytecodeBuilder builder, int index, long key) throws ProcessingException {
      // Local 0 and the name are pushed before the static call, which matches the returned count
      // of 2.
      code.addLoadLocal(0);
      code.addLdc(this.name);
      code.addInvokeStatic(CodeWriter.HELPER_CLASS, methodName, TypeUtil.descriptorOf(type));
      return 2;
   }

   @Override
   int writeFieldRef(TypeInfo type, long key, byte keyPart, String fieldName, CodeWriter code, BytecodeBuilder builder) throws ProcessingException {
      code.addLdc(this.name);
      code.addGetStatic(CodeWriter.HELPER_CLASS, fieldName, TypeUtil.descriptorOf(type));
      return 1;
   }

   @Override
   int matchesOwner(ConstantPool2 pool, int keyHigh, TypeInfo type, char keyMid, char keyLow) {
      long key = (long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48;
      String[] strings = BaseType.getStrings();

      try {
         // The result is 1 only when the type name equals expectedOwner.
         int matches = type.getName2().equals(expectedOwner) ? 1 : 0;
         // When BaseType.getStrings() is non-null, the plain 0 or 1 is returned.
         if(strings != null) {
            return matches;
         } else if(matches == 0) {
            matches = 0;
            return matches;
         } else {
            // Otherwise a match adds the name to the constant pool and returns whatever addString
            // yields.
            return pool.addString(this.name);
         }
      } catch (DecodeException e) {
         throw passThrough(e);
      }
   }

   /**
    * Returns the exception unchanged so the caller can write throw passThrough(e).
    */
   private static DecodeException passThrough(DecodeException e) {
      return e;
   }

   static {
      char[] chars = "".toCharArray();
      int length = chars.length;
      int index = 0;

      // Each character is XORed with 49 combined with a mask chosen by its position modulo 7, and
      // the result is interned.
      do {
         int position = index % 7;
         int mask;
         if(position == 0) {
            mask = 112;
         } else if(position == 1) {
            mask = 72;
         } else if(position == 2) {
            mask = 114;
         } else if(position == 3) {
            mask = 40;
         } else if(position == 4) {
            mask = 14;
         } else if(position == 5) {
            mask = 105;
         } else {
            mask = 57;
         }

         chars[index] = (char)(chars[index] ^ (49 ^ mask));
         index++;
      } while(index < length);

      expectedOwner = new String(chars).intern();
   }
}
