package selrovo;

/** A constant parameter holding an int, passed after the argument array to a generated method's handler. */
class IndexTag extends Tag {
   final int value;

   IndexTag(int value) {
      this.value = value;
   }

   @Override
   int parse(CodeWriter writer) throws ProcessingException {
      writer.pushInt(value);
      return 1;
   }

   /** The handler's descriptor; the arguments only carry keys. */
   @Override
   String describe(int k1, int k2, char k3) {
      return "([Ljava/lang/Object;I)Ljava/lang/Object;";
   }

   /** The constructor's descriptor; the arguments only carry keys. */
   @Override
   String describeChar(char k1, int k2, int k3) {
      return "([Ljava/lang/Object;I)V";
   }
}
