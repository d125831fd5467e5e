/*
 * Emits a stored long offset as the pushed operand for member calls and field accesses, and adds
 * it to a constant pool only for LONG types. writeOp rejects any non-empty descriptor with an
 * exception carrying the tag string built once at class load.
 */
package selrovo;

class OffsetWriter extends ExprVisitor {
   long offset;
   private static final String tag;

   OffsetWriter(long offset) {
      this.offset = offset;
   }

   @Override
   void writeOp(short k1, int k2, String descriptor, char k3) throws ProcessingException {
      long key = (long)k1 << 48 | (long)k2 << 32 >>> 16 | (long)k3 << 48 >>> 48;
      if (!descriptor.equals("")) {
         throw new ProcessingException(tag);
      }
   }

   @Override
   int emitCall(TypeInfo type, String name, CodeWriter writer, TypeInfo[] argTypes, BytecodeBuilder builder, int keyHigh, long keyLow) throws ProcessingException {
      // The offset is pushed after prepare and before invokeMember, so it sits between the call
      // setup and the invocation; the method always reports 3.
      writer.prepare(0);
      writer.pushLong(this.offset);
      writer.invokeMember(CodeWriter.OWNER, name, TypeUtil.descriptorOf(type));
      return 3;
   }

   @Override
   int emitField(TypeInfo type, long keyHigh, byte keyLow, String name, CodeWriter writer, BytecodeBuilder builder) throws ProcessingException {
      // Unlike emitCall there is no prepare step; the offset goes directly before the field
      // access.
      writer.pushLong(this.offset);
      writer.accessField(CodeWriter.OWNER, name, TypeUtil.descriptorOf(type));
      return 2;
   }

   @Override
   int visit(ConstantPool2 pool, int keyHigh, TypeInfo type, char keyMid, char keyLow) {
      // Other types get 0 and leave the pool untouched.
      if (type == TypeInfo.LONG) {
         return pool.addLong(this.offset);
      } else {
         return 0;
      }
   }

   static {
      char[] chars = "".toCharArray();
      int index = 0;

      // each character is XORed with 48 and a key that repeats every seven positions
      do {
         int key;
         switch(index % 7) {
         case 0:
            key = 19;
            break;
         case 1:
            key = 63;
            break;
         case 2:
            key = 91;
            break;
         case 3:
            key = 73;
            break;
         case 4:
            key = 101;
            break;
         case 5:
            key = 65;
            break;
         default:
            key = 98;
         }

         chars[index] = (char)(chars[index] ^ (48 ^ key));
         index++;
      } while (index < chars.length);

      // The result is computed once at class load and reused by every writeOp failure.
      tag = (new String(chars)).intern();
   }
}
