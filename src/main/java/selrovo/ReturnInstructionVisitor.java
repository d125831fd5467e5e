/*
 * Rewrites return instructions in method code into a jump. A value-returning opcode first stores
 * its operand into a local slot, then a goto to a fixed target offset is emitted in place of the
 * return. Opcodes are matched by their JVM numbers 172 to 177 (ireturn, lreturn, freturn, dreturn,
 * areturn, return). Anything else raises a RuntimeException whose message is built in the static
 * block.
 */
package selrovo;

class ReturnInstructionVisitor extends AbstractVisitor {
   /**
    * Local variable slot that receives the value a return would have produced.
    */
   int resultSlot;
   /**
    * Code offset the emitted goto jumps to.
    */
   int targetOffset;
   private static final String tag;

   /**
    * operands[0] is the jump target and operands[1] the result slot, so the array needs at least
    * two entries.
    */
   ReturnInstructionVisitor(MethodVisitorBase visitor, int[] operands) {
      super(visitor);
      this.targetOffset = operands[0];
      this.resultSlot = operands[1];
   }

   @Override
   protected boolean visitInstruction(int keyHigh, CodeWriter writer, long keyLow, int opcode) {
      long key = 0L ^ (long)keyHigh << 32 | keyLow << 32 >>> 32;
      Attribute2[] attributes = VisitException.getAttributes();

      try {
         // returns become a jump to the target offset; valued returns store their result first
         switch(opcode) {
         // Plain return has no value to save and goes straight to the goto, unless keyLow is
         // negative, in which case nothing is written.
         case 177:
            if (keyLow < 0L) {
               return true;
            }

            // When the registry array is non-null, the break is skipped and control falls into the
            // next case.
            if (attributes == null) {
               break;
            }
         case 176:
            // 176 is areturn: the reference on the stack is stored into resultSlot.
            writer.storeReference(this.resultSlot);
            // A non-positive keyLow returns right after the store, so no goto follows.
            if (keyLow <= 0L) {
               return true;
            }

            if (attributes == null) {
               break;
            }
         case 172:
            // 172 is ireturn; the cases below store long (173), double (175) and float (174) the
            // same way.
            writer.storeInt(this.resultSlot);
            if (keyLow < 0L) {
               return true;
            }

            if (attributes == null) {
               break;
            }
         case 173:
            writer.storeLong(this.resultSlot);
            if (keyLow <= 0L) {
               return true;
            }

            if (attributes == null) {
               break;
            }
         case 175:
            writer.storeDouble(this.resultSlot);
            // From here on, the early exit tests keyHigh instead of keyLow.
            if (keyHigh < 0) {
               return true;
            }

            if (attributes == null) {
               break;
            }
         case 174:
            writer.storeFloat(this.resultSlot);
            if (keyHigh < 0) {
               return true;
            }

            if (attributes == null) {
               break;
            }
         default:
            // Any opcode other than the six returns fails here.
            throw new RuntimeException(tag);
         }
      } catch (RuntimeException e) {
         throw unwrap(e);
      }

      // 167 is goto, followed by a signed 16-bit relative offset.
      writer.writeByte(167);
      // The offset comes from the writer's position after the opcode byte, plus three: target 10
      // at position 20 gives 10 - 20 + 3 = -7.
      writer.writeShort(this.targetOffset - writer.getPosition() + 3);
      return true;
   }

   /**
    * Returns its argument unchanged, so the catch above rethrows the same exception.
    */
   private static RuntimeException unwrap(RuntimeException exception) {
      return exception;
   }

   static {
      // XOR-decodes the string constant
      char[] chars = "".toCharArray();
      int length = chars.length;
      int index = 0;
      // With two or more chars the first pass only checks for the end; after that, passes
      // alternate between transforming one char and checking.
      boolean decode = length <= 1;

      while(true) {
         if (decode) {
            int mask;
            switch(index % 7) {
            case 0:
               mask = 125;
               break;
            case 1:
               mask = 112;
               break;
            case 2:
               mask = 126;
               break;
            case 3:
               mask = 86;
               break;
            case 4:
               mask = 110;
               break;
            case 5:
               mask = 57;
               break;
            default:
               mask = 116;
            }

            // The mask is combined with 9 before the XOR, so position 3 uses 86 ^ 9 = 95.
            chars[index] = (char)(chars[index] ^ (9 ^ mask));
            ++index;
            decode = false;
            continue;
         }

         if (length <= index) {
            tag = (new String(chars)).intern();
            break;
         }

         decode = true;
      }

   }
}
