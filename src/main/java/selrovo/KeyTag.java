package selrovo;

/** A constant parameter holding a long, passed after the argument array to a generated method's handler. */
class KeyTag extends Tag {
   final long value;

   KeyTag(long value) {
      this.value = value;
   }

   @Override
   int parse(CodeWriter writer) throws ProcessingException {
      writer.pushLong(value);
      return 2;
   }

   /** The handler's descriptor; the arguments only carry keys. */
   @Override
   String describe(int k1, int k2, char k3) {
      return "([Ljava/lang/Object;J)Ljava/lang/Object;";
   }

   /** The constructor's descriptor; the arguments only carry keys. */
   @Override
   String describeChar(char k1, int k2, int k3) {
      return "([Ljava/lang/Object;J)V";
   }
}
