package selrovo;

/**
 * Type checker paired with MethodCodeWriter: works out the type (the generator's state/pending/value) of
 * expressions and special-call forms without keeping code (the generator runs on a scratch writer).
 * NodeVisitor handlers use it in visitOperand.
 */
public class ProtocolHandler {
   private final MethodCodeWriter gen;

   /** The class and pool are the generator's own. */
   public ProtocolHandler(TypeInfo thisClass, ClassHolder holder, MethodCodeWriter gen) {
      this.gen = gen;
   }

   /** Type of the expression, left in the generator's state/pending/value. */
   public void check(AbstractNode expr) throws VisitException {
      gen.typeOf(expr);
   }

   /** Sets the result type. */
   public void visitTarget(short k1, short k2, int k3, TypeInfo type) throws VisitException {
      gen.writeArgumentPair((char) 0, (char) 0, type, 0);
   }

   /** Types of the arguments (the $-names expanded). */
   public void collectStates(ConsCell args, int[] states, char k1, short k2, int[] pendings, int k3, String[] values) throws VisitException {
      CodeWriter saved = gen.scratch();
      try {
         gen.collectStates((char) 0, (char) 0, args, states, pendings, 0, values);
      } finally {
         gen.writer = saved;
      }
   }

   /** A void result counts as a null Object. */
   public void enterWaitState(long k1, char k2) {
      if (gen.state == 344) {
         gen.state = 307;
         gen.pending = 0;
         gen.value = "java/lang/Object";
      }
   }

   /** Type of an invokespecial of the method with the descriptor on target with the arguments. */
   public void processElement(int k1, short k2, char k3, AbstractNode target, String className, String methodName, String descriptor, ConsCell args) throws VisitException {
      check(target);
      int n = gen.countSlots(args);
      collectStates(args, new int[n], (char) 0, (short) 0, new int[n], 0, new String[n]);
      gen.applyResultType(descriptor, false, false, 0, (char) 0, (short) 0);
      enterWaitState(0L, (char) 0);
   }
}
