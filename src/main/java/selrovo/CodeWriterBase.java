/*
 * Compiles an expression or statement tree into JVM bytecode by visiting each node. Each node
 * writes its instructions to writer and then records the type of what it left on the stack in
 * state, pending and value, so the parent node reads that type to choose conversions, opcodes and
 * errors. When a subtree's type is needed before its code is written, typeOf probes it on a
 * throwaway writer. Jumps are written with empty offsets and patched once their target is known;
 * targets holds the enclosing break and continue destinations and cleanups the enclosing finally
 * or monitorexit actions, both kept as stacks with the innermost last. New locals are taken past
 * the writer's max locals and never reused.
 */
package selrovo;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Code generator of the snippet compiler: visits the AST and emits bytecode through CodeWriter.
 * The type of the value last pushed is kept in state (sort token: 307 class, 324 int, 344 void, 412 null...),
 * pending (array dimensions) and value (class name, internal form). MethodCodeWriter adds the $-names on top.
 */
public class CodeWriterBase extends EmptyVisitor {
   /**
    * The output writer; typeOf swaps a scratch writer in for a while, so a node's code goes to
    * whichever writer is current when it is visited.
    */
   public CodeWriter writer;
   protected TypeInfo thisClass;
   protected TypeResolver resolver;
   protected ProtocolHandler checker;
   /**
    * Sort of the last pushed value; with pending above 0 it is the element sort of an array, and
    * 344 means nothing was pushed, which pop relies on.
    */
   public int state;
   public int pending;
   /**
    * Set only when the sort is 307, since setType clears it otherwise; this includes arrays of
    * that class, e.g. "java/lang/String" for a String[][].
    */
   public String value;
   /**
    * True when slot 0 holds no receiver; this, super, bare instance fields and instance calls
    * through a bare name are then rejected.
    */
   public boolean isStatic;
   /** The method being compiled (calls in its body find it), or null. */
   public MemberInfo thisMethod;
   /**
    * Enclosing break and continue destinations, innermost last; break and continue search it from
    * the end.
    */
   private final ArrayList<Target> targets = new ArrayList<>();
   /**
    * Enclosing finally or monitorexit actions, innermost last; each Target records how many were
    * open when it was entered, so a jump out of it runs only the ones opened inside.
    */
   private final ArrayList<Cleanup> cleanups = new ArrayList<>();
   /**
    * Set by a labeled loop statement and taken, then cleared, by the next enter(2), so it belongs
    * only to the loop directly under the label.
    */
   private String label; // of the loop compiled next

   public CodeWriterBase(CodeWriter writer, TypeInfo thisClass, ClassHolder holder) {
      this.writer = writer;
      this.thisClass = thisClass;
      // Class, field and method lookups all go through this resolver, built once over the holder.
      this.resolver = new TypeResolver(holder);
   }

   public void register(ProtocolHandler checker) { this.checker = checker; }

   public int getMaxLocals() { return writer.getMaxLocals(); }

   public void setMaxLocals(int n) { writer.setMaxLocals(n); }

   /** Internal name of the class the code is written into. */
   public String getSignature() { return TypeResolver.toInternalName(thisClass.getName2()); }

   /** A reference value (class or null). */
   public static boolean isBranchState(int s) { return s == 307 || s == 412; }

   /**
    * Only a scalar long or double takes two stack words; an array of them is a one-word reference,
    * hence the dims test.
    */
   public boolean isWide(int s, int dims) { return dims == 0 && (s == 326 || s == 312); }

   // ---- types ----

   private static boolean isNumeric(int s) { return s == 324 || s == 303 || s == 306 || s == 334 || s == 326 || s == 317 || s == 312; }

   /** 0 int, 1 long, 2 float, 3 double. */
   private static int kind(int s) { return s == 326 ? 1 : s == 317 ? 2 : s == 312 ? 3 : 0; }

   /**
    * Binary numeric promotion picks the wider of the two kinds and widens every int-like sort to
    * int, e.g. byte and short give 324 and int and float give 317. Passing the same sort twice
    * gives unary promotion.
    */
   private static int promote(int a, int b) {
      int k = Math.max(kind(a), kind(b));
      return k == 1 ? 326 : k == 2 ? 317 : k == 3 ? 312 : 324;
   }

   private static char typeChar(int s) {
      switch (s) {
         case 301: return 'Z';
         case 303: return 'B';
         case 306: return 'C';
         case 334: return 'S';
         case 324: return 'I';
         case 326: return 'J';
         case 317: return 'F';
         case 312: return 'D';
         case 344: return 'V';
         default: return 'L';
      }
   }

   /**
    * Builds a field descriptor, e.g. sort 324 with 2 dims gives "[[I" and sort 307 with 1 dim and
    * "java/lang/String" gives "[Ljava/lang/String;". A reference sort without a class name falls
    * back to java/lang/Object.
    */
   static String descriptorOf(int s, int dims, String className) {
      StringBuilder b = new StringBuilder();
      for (int i = 0; i < dims; i++)
         b.append('[');
      char c = typeChar(s);
      if (c == 'L')
         b.append('L').append(className == null ? "java/lang/Object" : className).append(';');
      else
         b.append(c);
      return b.toString();
   }

   private void setType(int s, int dims, String className) {
      state = s;
      pending = dims;
      value = s == 307 ? className : null;
   }

   /** Sets the type from a field or return descriptor. */
   private void setTypeFromDesc(String desc) throws VisitException {
      // Counts the leading '[' as dimensions; the class name is the text between the 'L' and the
      // final ';', e.g. "[Ljava/lang/String;" gives 1 dimension of java/lang/String.
      int dims = 0;
      while (desc.charAt(dims) == '[')
         dims++;
      char c = desc.charAt(dims);
      setType(TypeResolver.typeSortOf(c, (byte) 0, 0L), dims, c == 'L' ? desc.substring(dims + 1, desc.length() - 1) : null);
   }

   private String currentDesc() { return descriptorOf(state, pending, value); }

   private TypeInfo classNamed(String internalName) throws VisitException {
      return resolver.resolveClassName(0L, (byte) 0, TypeResolver.toBinaryName(internalName));
   }

   /** Type of the expression, left in state/pending/value; the code is written to a scratch writer and dropped. */
   protected void typeOf(AbstractNode node) throws VisitException {
      // The scratch writer starts from the current max locals, so locals taken while probing leave
      // the real writer untouched; the finally block restores it even when visiting throws.
      CodeWriter saved = scratch();
      try {
         node.accept((short) 0, this, 0L);
      } finally {
         writer = saved;
      }
   }

   /** The constant pool of the class the code is written into. */
   private ConstantPool2 pool() { return thisClass.lookup((short) 0, 0, (short) 0).getConstantPool(); }

   /** Swaps in a scratch writer (on the real pool, whose indexes the code may name); returns the real one. */
   CodeWriter scratch() {
      CodeWriter saved = writer;
      writer = new CodeWriter(pool(), 0, saved.getMaxLocals());
      return saved;
   }

   // ---- conversions ----

   /** Numeric conversion of the value on top of the stack. */
   public void convert(int from, int to) {
      // Returns early for equal sorts and for non-numeric sorts, so boolean and reference values
      // are never converted; dimensions are checked by the callers.
      if (from == to || !isNumeric(from) || !isNumeric(to))
         return;
      int f = kind(from);
      int t = kind(to);
      // Between kinds this picks a conversion opcode from 133 (i2l) to 144 (d2f): 133, plus three
      // per source kind, plus the target kind, less one when the target kind is above the source,
      // since no opcode converts a kind to itself. E.g. long to float gives 133 + 3 + 2 - 1 = 137,
      // which is l2f.
      if (f != t)
         writer.insn(133 + f * 3 + t - (t > f ? 1 : 0));
      // An int-kind result is then narrowed with i2b, i2c or i2s unless the source already fits,
      // e.g. long to byte writes l2i then i2b, while byte to short writes nothing.
      if (t == 0) {
         if (to == 303 && (from != 303 || f != 0))
            writer.insn(145);
         else if (to == 306 && (from != 306 || f != 0))
            writer.insn(146);
         else if (to == 334 && (f != 0 || (from != 334 && from != 303)))
            writer.insn(147);
      }
   }

   /** Converts the value under the top one (the top one is of type top). */
   private void convertUnder(int from, int to, int top) {
      // The value to convert sits under the top one, so it is brought to the top, converted and
      // put back beneath it. The swap and dup forms used need the converted value to be two words
      // exactly when the top one is, which holds when the promoted type is passed as both to and
      // top, or when the conversion is to int under an int.
      if (from == to || !isNumeric(from) || !isNumeric(to))
         return;
      if (!isWide(top, 0)) {
         // a long under a float: dup_x2, pop, then the converted value is one word
         writer.insn(isWide(from, 0) ? 91 : 95);
         if (isWide(from, 0))
            writer.insn(87);
         convert(from, to);
         writer.insn(95);
      } else {
         // The top value is two words: dup2_x1 or dup2_x2 copies it under the value and pop2
         // removes the original. After the conversion, dup2_x2 and pop2 move it back over the
         // value, which is now two words.
         writer.insn(isWide(from, 0) ? 94 : 93);
         writer.insn(88);
         convert(from, to);
         writer.insn(94);
         writer.insn(88);
      }
   }

   private void pop() {
      // Drops a statement's result: pop2 for a scalar long or double, nothing for void and pop
      // otherwise.
      if (isWide(state, pending))
         writer.insn(88);
      else if (state != 344)
         writer.insn(87);
   }

   // ---- locals ----

   private static int loadOp(int s, int dims) {
      // Arrays and references load with aload; every other int-like sort, boolean included, uses
      // iload.
      if (dims > 0 || isBranchState(s))
         return 25;
      return s == 326 ? 22 : s == 317 ? 23 : s == 312 ? 24 : 21;
   }

   private static int arrayLoadOp(int s, int dims) {
      // Boolean and byte arrays share baload. Adding 33 to any result gives the matching store
      // opcode (e.g. iaload 46 becomes iastore 79), which the assignment code relies on.
      if (dims > 0 || isBranchState(s))
         return 50;
      switch (s) {
         case 301: case 303: return 51;
         case 306: return 52;
         case 334: return 53;
         case 326: return 47;
         case 317: return 48;
         case 312: return 49;
         default: return 46;
      }
   }

   @Override
   public void visitLocalVariable(LocalVariable v) throws VisitException {
      // The local's own accessors give its sort (getOwner), its dimensions (getKind) and its class
      // name (getName).
      writer.local(loadOp(v.getOwner(), v.getKind()), v.getSlot());
      setType(v.getOwner(), v.getKind(), v.getName());
   }

   // ---- literals ----

   @Override
   public void visitLongValue(LongValue node) throws VisitException {
      // Type 403 is pushed as a long; any other value is truncated to int and typed as char for
      // 401 and as int otherwise.
      if (node.getType() == 403) {
         writer.pushLong(node.getValue());
         setType(326, 0, null);
      } else {
         writer.pushInt((int) node.getValue());
         setType(node.getType() == 401 ? 306 : 324, 0, null);
      }
   }

   @Override
   public void visitNumericValue(NumericValue node) throws VisitException {
      // Type 404 is narrowed to float; every other value stays double.
      if (node.getType() == 404) {
         writer.pushFloat((float) node.getValue());
         setType(317, 0, null);
      } else {
         writer.pushDouble(node.getValue());
         setType(312, 0, null);
      }
   }

   @Override
   public void visitStringLiteral(StringLiteral node) throws VisitException {
      writer.loadConstant(node.getValue());
      setType(307, 0, "java/lang/String");
   }

   @Override
   public void visitTaggedValue(long k1, short k2, TaggedValue node) throws VisitException {
      // Tags 410 and 411 push the booleans 1 and 0 and tag 412 pushes null with its own sort. Tags
      // 339 and 336 both load slot 0 and differ only in the class recorded: this class for 339,
      // and for 336 the name from TypeResolver.requireMethod.
      switch (node.getTag()) {
         case 410:
         case 411:
            writer.pushInt(node.getTag() == 410 ? 1 : 0);
            setType(301, 0, null);
            return;
         case 412:
            writer.insn(1);
            setType(412, 0, null);
            return;
         case 339:
         case 336:
            if (isStatic)
               throw new VisitException("not available in a static method: " + node);
            writer.loadLocal(0);
            setType(307, 0, node.getTag() == 339 ? getSignature() : TypeResolver.toInternalName(TypeResolver.requireMethod(0, thisClass, 0).getName2()));
            return;
         default:
            throw new VisitException("bad expression: " + node);
      }
   }

   // ---- names and fields ----

   @Override
   public void visitNameNode(NameNode node) throws VisitException {
      handleNamedNode((char) 0, 0, node, (char) 0);
   }

   /** An identifier that is no local: a field of this class. */
   public void handleNamedNode(char k1, int k2, NameNode node, char k3) throws VisitException {
      String[] f = fieldOf(node);
      // A field marked static is read with getstatic; otherwise getfield reads it from the
      // receiver that fieldOf pushed, or from slot 0, which it loaded.
      writer.fieldInsn(f[3] != null ? 178 : 180, f[0], f[1], f[2]);
      setTypeFromDesc(f[2]);
   }

   private FieldInfo findField(TypeInfo type, String name) {
      try {
         // A LoaderException from the lookup counts as no field of that name, and the callers
         // treat null as a miss.
         return type.getMethod(name, 0L, 0);
      } catch (LoaderException e) {
         return null;
      }
   }

   /** Dotted name of a NameNode or a '.' chain of them, else null. */
   private static String dottedName(AbstractNode n) {
      if (n instanceof NameNode)
         return ((NameNode) n).getName();
      // Only a two-operand '.' node counts, and its right side must be a plain name, e.g.
      // java.lang.Math becomes "java.lang.Math", while a[0].b gives null.
      if (n instanceof CodedValue && !(n instanceof TargetVisitor) && ((CodedValue) n).getCode() == 46 && ((CodedValue) n).getTail() != null) {
         String left = dottedName(((CodedValue) n).getParent2());
         AbstractNode right = ((CodedValue) n).getChildType();
         return left != null && right instanceof NameNode ? left + "." + ((NameNode) right).getName() : null;
      }
      return null;
   }

   /** The class a name expression denotes, or null when it is a value. */
   private TypeInfo classOf(AbstractNode n) {
      String name = dottedName(n);
      if (name == null)
         return null;
      int dot = name.indexOf('.');
      // A name whose first segment is a field of this class is a value even when a class of that
      // name exists, so fields shadow classes.
      if (findField(thisClass, dot < 0 ? name : name.substring(0, dot)) != null)
         return null;
      // A VisitException or RuntimeException while resolving makes the name a value, which is then
      // compiled as an expression.
      try {
         return resolver.resolveClassName(0L, (byte) 0, name);
      } catch (VisitException e) {
         return null;
      } catch (RuntimeException e) {
         return null;
      }
   }

   /**
    * Resolves a field target and pushes its receiver for an instance field.
    * Returns {owner, name, descriptor, non-null if static}.
    */
   private String[] fieldOf(AbstractNode target) throws VisitException {
      TypeInfo type;
      String name;
      boolean pushed;
      // A bare name is a field of this class, and no receiver has been pushed yet.
      if (target instanceof NameNode) {
         type = thisClass;
         name = ((NameNode) target).getName();
         pushed = false;
      } else if (target instanceof CodedValue && ((CodedValue) target).getCode() == 46) {
         CodedValue member = (CodedValue) target;
         name = memberName(member);
         // A class-qualified member (classOf not null) pushes nothing; otherwise the left side is
         // compiled and must leave a plain class reference, whose class is searched.
         type = classOf(member.getParent2());
         pushed = type == null;
         if (pushed) {
            member.getParent2().accept((short) 0, this, 0L);
            if (state != 307 || pending != 0)
               throw new VisitException("no field " + name + " in " + currentDesc());
            type = classNamed(value);
         }
      } else
         throw new VisitException("not a field: " + target);
      FieldInfo f = findField(type, name);
      if (f == null)
         throw new VisitException("no field " + name + " in " + type.getName2());
      // Modifier bit 8 is ACC_STATIC.
      boolean fieldStatic = (f.getModifiers() & 8) != 0;
      // A receiver was computed but the field is static, so pop discards it; any side effects of
      // computing it are kept.
      if (pushed && fieldStatic)
         writer.insn(87);
      else if (!pushed && !fieldStatic) {
         // A non-static field can be reached without a receiver only through a bare name in a
         // non-static method, where slot 0 is loaded as the receiver.
         if (isStatic || target != null && !(target instanceof NameNode))
            throw new VisitException("not a static field: " + name);
         writer.loadLocal(0);
      }
      return new String[] { TypeResolver.toInternalName(f.getDeclaringType().getName2()), name, f.getOwner().getDescriptor(), fieldStatic ? "static" : null };
   }

   private static String memberName(CodedValue member) throws VisitException {
      AbstractNode right = member.getChildType();
      if (!(right instanceof NameNode))
         throw new VisitException("bad member: " + member);
      return ((NameNode) right).getName();
   }

   private void memberRead(CodedValue node) throws VisitException {
      // x.length is the array length only when x is not a class name and probing its type shows an
      // array. The probe's code is dropped, then x is compiled again for real before arraylength.
      if ("length".equals(memberName(node)) && classOf(node.getParent2()) == null) {
         typeOf(node.getParent2());
         if (pending > 0) {
            node.getParent2().accept((short) 0, this, 0L);
            writer.insn(190);
            setType(324, 0, null);
            return;
         }
      }
      String[] f = fieldOf(node);
      writer.fieldInsn(f[3] != null ? 178 : 180, f[0], f[1], f[2]);
      setTypeFromDesc(f[2]);
   }

   // ---- operators ----

   private static int baseOp(int op) {
      switch (op) {
         case 351: return '%';
         case 352: return '&';
         case 353: return '*';
         case 354: case 362: return '+';
         case 355: case 363: return '-';
         case 356: return '/';
         case 360: return '^';
         case 361: return '|';
         case 365: return 364;
         case 367: return 366;
         case 371: return 370;
         default: return 0;
      }
   }

   /**
    * The compound operators are exactly those that baseOp maps to a nonzero base, so a new
    * compound token needs an entry there.
    */
   private static boolean isAssign(int op) { return op == '=' || baseOp(op) != 0; }

   private static boolean isCondition(int op) {
      return op == 358 || op == 350 || op == '<' || op == '>' || op == 357 || op == 359 || op == 368 || op == 369;
   }

   private static boolean isStatementCode(int op) {
      return op == 320 || op == 346 || op == 318 || op == 340 || op == 302 || op == 309 || op == 311 || op == 337
            || op == 338 || op == 343 || op == ':';
   }

   @Override
   public void visitCodedValue(CodedValue node, char k1, int k2, short k3) throws VisitException {
      int op = node.getCode();
      // The order matters: statement codes come first, then assignments, then one-operand nodes
      // (those without a tail). A code with both unary and binary forms, such as 328, is therefore
      // told apart by the tail.
      if (isStatementCode(op)) {
         statement(node, op);
         return;
      }
      if (isAssign(op)) {
         assignment(node, true);
         return;
      }
      AbstractNode left = node.getParent2();
      if (node.getTail() == null) {
         unary(op, left);
         return;
      }
      AbstractNode right = node.getChildType();
      switch (op) {
         case 46:
            memberRead(node);
            return;
         // Element read: the array is pushed, then the int index, then the load for one dimension
         // less, e.g. an element of an int[][] is an int[] read with aaload.
         case 65:
            left.accept((short) 0, this, 0L);
            int s = state, d = pending;
            String c = value;
            if (d == 0)
               throw new VisitException("not an array: " + left);
            index(right);
            writer.insn(arrayLoadOp(s, d - 1));
            setType(s, d - 1, c);
            return;
         case 328:
            newObject(node);
            return;
         case '?':
            conditional(left, (CodedValue) right);
            return;
         case '{':
            arrayInit((TypedNode) left, (ConsCell) right);
            return;
         default:
            if (isCondition(op)) {
               booleanValue(node);
               return;
            }
            binary(op, left, right);
      }
   }

   private void index(AbstractNode n) throws VisitException {
      n.accept((short) 0, this, 0L);
      // Indexes and sizes must be a scalar byte, char, short or int; long, float, double, boolean
      // and references are rejected.
      if (pending != 0 || !isNumeric(state) || kind(state) != 0)
         throw new VisitException("bad array index: " + n);
   }

   private void unary(int op, AbstractNode operand) throws VisitException {
      if (op == 328) {
         newArray((TypedNode) operand);
         return;
      }
      if (op == '!') {
         // ! goes through branchIf, which inverts the operand's jump, and yields 0 or 1 instead of
         // doing arithmetic.
         booleanValue(CodedValue.ofSingle('!', operand));
         return;
      }
      operand.accept((short) 0, this, 0L);
      if (pending != 0 || !isNumeric(state))
         throw new VisitException("bad operand of " + (char) op + ": " + operand);
      // Unary promotion turns byte, short and char into int first, so -b on a byte yields an int.
      int s = promote(state, state);
      convert(state, s);
      if (op == '-')
         writer.insn(116 + kind(s));
      else if (op == '~') {
         // ~ is an xor with all ones: -1L and lxor for a long, iconst_m1 and ixor for an int.
         // Float and double operands are rejected.
         if (s == 326) {
            writer.pushLong(-1L);
            writer.insn(131);
         } else if (s == 324) {
            writer.insn(2);
            writer.insn(130);
         } else
            throw new VisitException("bad operand of ~: " + operand);
      } else if (op != '+')
         throw new VisitException("bad operator: " + op);
      setType(s, 0, null);
   }

   private boolean isString() { return state == 307 && pending == 0 && "java/lang/String".equals(value); }

   private void toStringValue() {
      // byte, short and int use String.valueOf(int), while char keeps valueOf(char) so it prints
      // as a character. Other scalars use their own descriptor letter, and arrays, references and
      // null use valueOf(Object).
      String d = pending == 0 && !isBranchState(state) ? (isNumeric(state) && kind(state) == 0 && state != 306 ? "I" : String.valueOf(typeChar(state))) : "Ljava/lang/Object;";
      writer.invokeInsn(184, "java/lang/String", "valueOf", "(" + d + ")Ljava/lang/String;");
      setType(307, 0, "java/lang/String");
   }

   private void binary(int op, AbstractNode left, AbstractNode right) throws VisitException {
      left.accept((short) 0, this, 0L);
      // + becomes concatenation when either side is a String. The right side's type is probed
      // first because the left value is already on the stack and must become a String before the
      // right one is pushed.
      if (op == '+') {
         boolean leftString = isString();
         int ls = state, ld = pending;
         String lv = value;
         if (!leftString) {
            typeOf(right);
            boolean rightString = isString();
            // Restores the left operand's type, which probing the right side overwrote.
            setType(ls, ld, lv);
            if (!rightString)
               leftString = false;
            else
               leftString = true;
         }
         if (leftString) {
            // Both operands pass through String.valueOf before concat, so a null reference on
            // either side becomes "null".
            toStringValue();
            right.accept((short) 0, this, 0L);
            toStringValue();
            writer.invokeInsn(182, "java/lang/String", "concat", "(Ljava/lang/String;)Ljava/lang/String;");
            setType(307, 0, "java/lang/String");
            return;
         }
      }
      int ls = state;
      if (pending != 0 || !(isNumeric(ls) || ls == 301))
         throw new VisitException("bad operand of " + op + ": " + left);
      right.accept((short) 0, this, 0L);
      int rs = state;
      if (pending != 0 || !(isNumeric(rs) || rs == 301))
         throw new VisitException("bad operand of " + op + ": " + right);
      boolean logical = op == '&' || op == '|' || op == '^';
      // On two booleans, &, | and ^ become the non-short-circuit iand, ior and ixor; mixing a
      // boolean with a number is an error.
      if (logical && ls == 301 && rs == 301) {
         writer.insn(op == '&' ? 126 : op == '|' ? 128 : 130);
         setType(301, 0, null);
         return;
      }
      if (ls == 301 || rs == 301)
         throw new VisitException("bad boolean operand of " + op);
      // A shift promotes its left operand alone and narrows the right one to int, because the JVM
      // shift count is an int. E.g. int << long writes l2i then ishl, and long << int writes lshl
      // (121).
      if (op == 364 || op == 366 || op == 370) {
         int res = promote(ls, ls);
         if (kind(rs) != 0)
            convert(rs, 324);
         convertUnder(ls, res, 324);
         writer.insn((op == 364 ? 120 : op == 366 ? 122 : 124) + (res == 326 ? 1 : 0));
         setType(res, 0, null);
         return;
      }
      // The right operand is on top and is converted in place, the left one under it through
      // convertUnder, e.g. int + double writes i2d under the double, then dadd.
      int res = promote(ls, rs);
      convert(rs, res);
      convertUnder(ls, res, res);
      int base;
      switch (op) {
         case '+': base = 96; break;
         case '-': base = 100; break;
         case '*': base = 104; break;
         case '/': base = 108; break;
         case '%': base = 112; break;
         default:
            // &, | and ^ on numbers exist only for int and long, so float and double operands are
            // rejected.
            if (!logical || kind(res) > 1)
               throw new VisitException("bad operator: " + op);
            writer.insn((op == '&' ? 126 : op == '|' ? 128 : 130) + kind(res));
            setType(res, 0, null);
            return;
      }
      // The arithmetic opcodes run in int, long, float, double order, so the kind is added to the
      // int form, e.g. 96 + 3 = 99, which is dadd.
      writer.insn(base + kind(res));
      setType(res, 0, null);
   }

   // ---- conditions ----

   private static int compareIndex(int op) {
      // The indexes follow the if_icmp opcode order eq, ne, lt, ge, gt, le, so an xor with 1 turns
      // each test into its negation: eq and ne, lt and ge, gt and le swap.
      switch (op) {
         case 358: return 0;
         case 350: return 1;
         case '<': return 2;
         case 359: return 3;
         case '>': return 4;
         default: return 5;
      }
   }

   /** Emits a jump (recorded in fixups) taken when the condition is when, falling through otherwise. */
   private void branchIf(AbstractNode cond, boolean when, ArrayList<Integer> fixups) throws VisitException {
      if (cond instanceof CodedValue && !(cond instanceof TargetVisitor)) {
         CodedValue c = (CodedValue) cond;
         int op = c.getCode();
         // A prefix ! writes no code of its own; the operand's jump is written with the condition
         // inverted.
         if (op == '!' && c.getTail() == null) {
            branchIf(c.getParent2(), !when, fixups);
            return;
         }
         if ((op == 369 || op == 368) && c.getTail() != null) {
            boolean and = op == 369;
            // When one operand decides the jump (an and jumping on false, or an or jumping on
            // true), both operands jump to the same target. Otherwise the left is tested for the
            // opposite outcome and jumps past the right test, e.g. for a && b jumping when true, a
            // false skips past b's test and b true jumps to the target.
            if (and != when) {
               branchIf(c.getParent2(), when, fixups);
               branchIf(c.getChildType(), when, fixups);
            } else {
               ArrayList<Integer> skip = new ArrayList<>();
               branchIf(c.getParent2(), !when, skip);
               branchIf(c.getChildType(), when, fixups);
               for (int pos : skip)
                  writer.patchBranch(pos);
            }
            return;
         }
         if (isCondition(op) && c.getTail() != null) {
            int idx = compareIndex(op);
            // lt and le use fcmpg or dcmpg, where NaN yields 1, and the others fcmpl or dcmpl,
            // where NaN yields -1. This is chosen before the negation, so every ordered comparison
            // with NaN is false and ne is true.
            boolean greater = idx == 2 || idx == 5;
            if (!when)
               idx ^= 1;
            c.getParent2().accept((short) 0, this, 0L);
            int ls = state, ld = pending;
            c.getChildType().accept((short) 0, this, 0L);
            int rs = state, rd = pending;
            // Numeric operands are promoted and compared: int-kind values directly with if_icmp,
            // long with lcmp, and float or double with their compare opcode, followed by a test of
            // the result against zero.
            if (ld == 0 && rd == 0 && isNumeric(ls) && isNumeric(rs)) {
               int res = promote(ls, rs);
               convert(rs, res);
               convertUnder(ls, res, res);
               int k = kind(res);
               if (k == 0) {
                  fixups.add(writer.branch(159 + idx));
               } else {
                  writer.insn(k == 1 ? 148 : (k == 2 ? 149 : 151) + (greater ? 1 : 0));
                  fixups.add(writer.branch(153 + idx));
               }
            } else if (idx < 2 && ld == 0 && rd == 0 && ls == 301 && rs == 301) {
               // Two booleans may only be compared for equality, as ints.
               fixups.add(writer.branch(159 + idx));
            } else if (idx < 2 && (ld > 0 || isBranchState(ls)) && (rd > 0 || isBranchState(rs))) {
               // References, arrays and null may only be compared for identity, with if_acmpeq or
               // if_acmpne.
               fixups.add(writer.branch(165 + idx));
            } else
               throw new VisitException("bad comparison: " + cond);
            return;
         }
      }
      // Any other condition is computed as a boolean value and tested against zero: ifne jumps
      // when it is true, ifeq when it is false.
      cond.accept((short) 0, this, 0L);
      if (state != 301 || pending != 0)
         throw new VisitException("not a boolean: " + cond);
      fixups.add(writer.branch(when ? 154 : 153));
   }

   private void booleanValue(AbstractNode cond) throws VisitException {
      ArrayList<Integer> fixups = new ArrayList<>();
      branchIf(cond, true, fixups);
      // The jumps taken when true lead to iconst_1; falling through gives iconst_0 and a goto over
      // it. The writer counts both pushes though only one runs, hence the growStack(-1).
      writer.insn(3);
      int end = writer.branch(167);
      for (int pos : fixups)
         writer.patchBranch(pos);
      writer.insn(4);
      writer.growStack(-1);
      writer.patchBranch(end);
      setType(301, 0, null);
   }

   private void conditional(AbstractNode cond, CodedValue choices) throws VisitException {
      AbstractNode a = choices.getParent2();
      AbstractNode b = choices.getChildType();
      // The second branch's type is probed first, so the first branch can be converted to the
      // promoted type before the goto that skips the second, e.g. c ? 1 : 2.0 converts the 1 with
      // i2d.
      typeOf(b);
      int bs = state, bd = pending;
      String bv = value;
      ArrayList<Integer> elseJumps = new ArrayList<>();
      branchIf(cond, false, elseJumps);
      a.accept((short) 0, this, 0L);
      int as = state, ad = pending;
      String av = value;
      boolean numeric = ad == 0 && bd == 0 && isNumeric(as) && isNumeric(bs);
      int res = numeric ? promote(as, bs) : as;
      if (numeric)
         convert(as, res);
      int size = isWide(res, ad) ? 2 : 1;
      int end = writer.branch(167);
      for (int pos : elseJumps)
         writer.patchBranch(pos);
      b.accept((short) 0, this, 0L);
      if (numeric)
         convert(bs, res);
      // Both branches' pushes were counted but only one runs, so the size of one result is taken
      // back.
      writer.growStack(-size);
      writer.patchBranch(end);
      // A null first branch takes the second branch's type, so c ? null : s is typed as s's class.
      if (numeric)
         setType(res, 0, null);
      else if (as == 412)
         setType(bs, bd, bv);
      else
         setType(as, ad, av);
   }

   // ---- assignment ----

   private void assignment(CodedValue node, boolean valueNeeded) throws VisitException {
      int op = node.getCode();
      AbstractNode left = node.getParent2();
      AbstractNode right;
      if (op == 362 || op == 363) {
         // prefix: ofSingle(op, target); postfix: ofTwo(op, null, target)
         boolean postfix = left == null;
         if (postfix)
            left = node.getChildType();
         // The step is an int 1 (visitLongValue pushes type 402 as an int), which valueOf converts
         // to the target's type.
         right = new LongValue(1, 402);
         op = op == 362 ? 354 : 355;
         // Prefix forms, and postfix forms whose value goes unused, compile as += 1 or -= 1; only
         // a postfix whose value is used must keep the old value.
         if (postfix && valueNeeded) {
            postIncrement(op, left, right);
            return;
         }
      } else
         right = node.getChildType();
      if (left instanceof LocalVariable) {
         LocalVariable v = (LocalVariable) left;
         // For a compound operator, binary loads the local as its left operand, e.g. i += 2 writes
         // iload, iconst_2, iadd, istore.
         valueOf(op, left, right, v.getOwner(), v.getKind());
         // dup or dup2 before the store leaves the stored value as the expression's result.
         if (valueNeeded)
            writer.insn(isWide(v.getOwner(), v.getKind()) ? 92 : 89);
         writer.local(loadOp(v.getOwner(), v.getKind()) + 33, v.getSlot());
         if (valueNeeded)
            setType(v.getOwner(), v.getKind(), v.getName());
         else
            setType(344, 0, null);
      } else if (left instanceof CodedValue && !(left instanceof TargetVisitor) && ((CodedValue) left).getCode() == 65) {
         CodedValue element = (CodedValue) left;
         element.getParent2().accept((short) 0, this, 0L);
         int s = state, d = pending;
         String c = value;
         if (d == 0)
            throw new VisitException("not an array: " + element.getParent2());
         index(element.getChildType());
         if (op != '=') { // the old element: array and index are evaluated once
            // dup2 copies the array and index, so the element is read and then written through the
            // same pair.
            writer.insn(92);
            writer.insn(arrayLoadOp(s, d - 1));
            setType(s, d - 1, c);
         }
         valueOf(op, ON_STACK, right, s, d - 1);
         // dup_x2 or dup2_x2 puts a copy of the value beneath the array and index, so it remains
         // after the store consumes those three.
         if (valueNeeded)
            writer.insn(isWide(s, d - 1) ? 94 : 91);
         // Adding 33 turns the element load opcode into its store opcode.
         writer.insn(arrayLoadOp(s, d - 1) + 33);
         if (valueNeeded)
            setType(s, d - 1, c);
         else
            setType(344, 0, null);
      } else
         handleCodedValue(node, op, left, right, (char) 0, valueNeeded, 0, (char) 0);
   }

   /** x++ / x-- as a value: the old value is left on the stack. */
   private void postIncrement(int op, AbstractNode target, AbstractNode one) throws VisitException {
      if (target instanceof LocalVariable) {
         LocalVariable v = (LocalVariable) target;
         visitLocalVariable(v);
         int s = state;
         if (pending != 0 || !isNumeric(s))
            throw new VisitException("bad operand of ++/--: " + v.getVariable());
         // The old value is duplicated first and stays on the stack as the result. The copy is
         // incremented in the promoted type and narrowed back before the store, e.g. a byte
         // holding 127 stores -128 (iadd then i2b) and yields 127.
         writer.insn(isWide(s, 0) ? 92 : 89);
         int res = promote(s, 324);
         convert(s, res);
         if (res == 326)
            writer.pushLong(1L);
         else if (res == 317)
            writer.pushFloat(1f);
         else if (res == 312)
            writer.pushDouble(1d);
         else
            writer.pushInt(1);
         writer.insn((op == 354 ? 96 : 100) + kind(res));
         convert(res, s);
         writer.local(loadOp(s, 0) + 33, v.getSlot());
         setType(s, 0, null);
         return;
      }
      // other targets: the new value, then the step taken back
      assignment(CodedValue.ofTwo(op, target, one), true);
      int s = state;
      // E.g. for a byte field holding 127, the assignment leaves the new value -128; subtracting 1
      // gives -129 as an int, and narrowing back to byte yields 127, the old value.
      binary(op == 354 ? '-' : '+', ON_STACK, one);
      convert(state, s);
      setType(s, 0, null);
   }

   /** An operand already on the stack (its type in state): writes no code. */
   private static final AbstractNode ON_STACK = new LongValue(0, 402) {
      @Override
      public void accept(short k1, EmptyVisitor visitor, long k2) {}
   };

   /** Pushes the value to store (for a compound operator: left op right), converted to the target type. */
   private void valueOf(int op, AbstractNode left, AbstractNode right, int targetState, int targetDims) throws VisitException {
      if (op == '=')
         right.accept((short) 0, this, 0L);
      else
         binary(baseOp(op), left, right);
      // Narrows the way Java compound assignment does: for int i, i += 1.5 computes in double and
      // writes d2i before the store. Plain assignment is converted the same way, so an int stored
      // into a long local is widened.
      if (targetDims == 0 && isNumeric(targetState) && pending == 0)
         convert(state, targetState);
   }

   /** Assignment to a field (a name of this class or a '.' member). */
   protected void handleCodedValue(CodedValue node, int op, AbstractNode left, AbstractNode right, char k1, boolean valueNeeded, int k2, char k3) throws VisitException {
      String[] f = fieldOf(left);
      boolean fieldStatic = f[3] != null;
      if (op != '=') { // the old value: the receiver is evaluated once
         // dup keeps the receiver for the putfield once getfield has consumed the copy.
         if (!fieldStatic)
            writer.insn(89);
         writer.fieldInsn(fieldStatic ? 178 : 180, f[0], f[1], f[2]);
      }
      setTypeFromDesc(f[2]);
      int s = state, d = pending;
      String c = value;
      valueOf(op, ON_STACK, right, s, d);
      // The copy of the result goes beneath the receiver when there is one: dup_x1 or dup2_x1 for
      // instance fields, dup or dup2 for static ones.
      if (valueNeeded)
         writer.insn(isWide(s, d) ? (fieldStatic ? 92 : 93) : (fieldStatic ? 89 : 90));
      writer.fieldInsn(fieldStatic ? 179 : 181, f[0], f[1], f[2]);
      if (valueNeeded)
         setType(s, d, c);
      else
         setType(344, 0, null);
   }

   // ---- casts, instanceof, new ----

   @Override
   public void visitTypedNode(TypedNode node) throws VisitException {
      handleTypedNode((char) 0, node, 0, (char) 0);
   }

   /** Cast. */
   public void handleTypedNode(char k1, TypedNode node, int k2, char k3) throws VisitException {
      node.getExpression().accept((short) 0, this, 0L);
      int t = node.getType();
      int d = node.getDimensions();
      // A cast to a primitive scalar accepts a numeric value, or one of the same sort such as
      // boolean to boolean, and converts it; any other cast is a checkcast of a reference or array
      // value.
      if (t != 307 && d == 0) {
         if (pending != 0 || !(isNumeric(state) || state == t))
            throw new VisitException("bad cast: " + node.getExpression());
         convert(state, t);
         setType(t, 0, null);
      } else {
         if (pending == 0 && !isBranchState(state))
            throw new VisitException("bad cast: " + node.getExpression());
         String c = resolver.describeType(node.getTypeName());
         // checkcast names a class by its internal name but an array by its descriptor.
         writer.checkCast(d == 0 ? c : descriptorOf(t, d, c));
         setType(t, d, c);
      }
   }

   @Override
   public void visitNameDescriptor(char k1, NameDescriptor node, long k2) throws VisitException {
      node.getExpression().accept((short) 0, this, 0L);
      int d = node.getDimensions();
      String c = resolver.describeType(node.getTypeName());
      // The array form of the class entry is the descriptor, e.g. "[I" for int[].
      writer.instanceOf(d == 0 ? c : descriptorOf(node.getType(), d, c));
      setType(301, 0, null);
   }

   private void newObject(CodedValue node) throws VisitException {
      TypeInfo type = resolver.resolveType(0L, 0, (ConsCell) node.getParent2());
      String c = TypeResolver.toInternalName(type.getName2());
      writer.newObject(c);
      // new, then dup: the constructor consumes one reference together with its arguments, and the
      // other remains as the expression's value.
      writer.insn(89);
      ConsCell args = (ConsCell) node.getChildType();
      // callArgs pushes the arguments before the overload is chosen; the chosen method's
      // descriptor is written in the <init> reference.
      MethodMatch m = callArgs(type, "<init>", args);
      writer.invokeInsn(183, c, "<init>", m.method.getDescriptor());
      setType(307, 0, c);
   }

   /** { elements }: the array of their number, each element stored in turn. */
   private void arrayInit(TypedNode type, ConsCell elements) throws VisitException {
      int t = type.getType(), d = type.getDimensions();
      // The only size is the element count, e.g. { 1, 2, 3 } creates an array of 3, then stores
      // indexes 0, 1 and 2 with dup, index, value, store.
      ConsCell size = new ConsCell(new LongValue(ConsCell.lengthOf(elements), 402));
      newArray(t == 307 ? new TypedNode(type.getTypeName(), d, size) : new TypedNode(t, d, size));
      String c = value;
      for (int i = 0; elements != null; elements = elements.getTail(), i++) {
         writer.insn(89);
         writer.pushInt(i);
         // Each element is converted to the component type, so { 1, 2 } for a long[] writes i2l.
         valueOf('=', null, elements.getHead(), t, d - 1);
         writer.insn(arrayLoadOp(t, d - 1) + 33);
      }
      setType(t, d, c);
   }

   private void newArray(TypedNode node) throws VisitException {
      ConsCell sizes = (ConsCell) node.getExpression();
      // Each given size is pushed as an int. There may be fewer sizes than dimensions, e.g. new
      // int[2][] has one size and two dimensions.
      for (ConsCell size = sizes; size != null; size = size.getTail())
         index(size.getHead());
      int t = node.getType();
      int d = node.getDimensions();
      int n = ConsCell.lengthOf(sizes);
      String c = resolver.describeType(node.getTypeName());
      // Two or more sizes use multianewarray with the full array descriptor; it pops the n sizes
      // and pushes one array.
      if (n > 1) {
         writer.insn(197); // multianewarray
         writer.writeShort(pool().addClass(descriptorOf(t, d, c)));
         writer.writeByte(n);
         writer.growStack(1 - n);
      } else if (d == 1 && t != 307) {
         writer.insn(188);
         // The newarray type code is this string's index plus 4, the JVM numbering from T_BOOLEAN
         // 4 to T_LONG 11, e.g. int gives 10.
         writer.writeByte("ZCFDBSIJ".indexOf(typeChar(t)) + 4);
      } else
         writer.newArray(d == 1 ? c : descriptorOf(t, d - 1, c));
      setType(t, d, c);
   }

   // ---- calls ----

   @Override
   public void visitTargetVisitor(short k1, int k2, TargetVisitor node, short k3) throws VisitException {
      handleTarget(k1, k2, node, k3);
   }

   /** Number of argument values of the list. */
   public int countSlots(ConsCell args) {
      // Counts list elements, not stack slots, so a long argument counts once.
      int n = 0;
      for (; args != null; args = args.getTail())
         n++;
      return n;
   }

   /** Pushes the arguments, recording each one's sort, dimensions and class name. */
   public void collectStates(char k1, char k2, ConsCell args, int[] states, int[] pendings, int k3, String[] values) throws VisitException {
      for (int i = 0; args != null; args = args.getTail(), i++) {
         args.getHead().accept((short) 0, this, 0L);
         states[i] = state;
         pendings[i] = pending;
         values[i] = value;
      }
   }

   private MethodMatch callArgs(TypeInfo type, String name, ConsCell args) throws VisitException {
      int n = countSlots(args);
      int[] states = new int[n];
      int[] pendings = new int[n];
      String[] values = new String[n];
      collectStates((char) 0, (char) 0, args, states, pendings, 0, values);
      // The overload is chosen from the sorts, dimensions and class names of the pushed arguments.
      MethodMatch m = resolver.findMethod(0L, type, thisClass, (short) 0, thisMethod, name, states, pendings, values);
      if (m == null)
         throw new VisitException("no method " + name + " in " + type.getName2());
      return m;
   }

   /** Method call. */
   public void handleTarget(short k1, int k2, TargetVisitor node, short k3) throws VisitException {
      AbstractNode target = node.getParent2();
      ConsCell args = (ConsCell) node.getChildType();
      TypeInfo type;
      String name;
      String owner;
      boolean pushed = false;
      boolean special = false;
      // A this(...) or super(...) target pushes slot 0 and names the class; the constructor is
      // called with invokespecial and the expression is void.
      if (target instanceof TaggedValue) {
         // this(...) / super(...)
         target.accept((short) 0, this, 0L);
         owner = value;
         type = classNamed(owner);
         MethodMatch m = callArgs(type, "<init>", args);
         writer.invokeInsn(183, owner, "<init>", m.method.getDescriptor());
         setType(344, 0, null);
         return;
      }
      if (target instanceof NameNode) {
         name = ((NameNode) target).getName();
         type = thisClass;
         owner = getSignature();
         // In a non-static method the receiver is pushed before it is known whether the method is
         // static; applyResultType removes it after a static call.
         if (!isStatic) {
            writer.loadLocal(0);
            pushed = true;
         }
      } else if (target instanceof CodedValue && ((CodedValue) target).getCode() == 46) {
         CodedValue member = (CodedValue) target;
         name = memberName(member);
         AbstractNode on = member.getParent2();
         // super.m(...) pushes slot 0 and forces invokespecial, so the named class's method is
         // called without virtual dispatch.
         if (on instanceof TaggedValue && ((TaggedValue) on).getTag() == 336) {
            on.accept((short) 0, this, 0L);
            owner = value;
            type = classNamed(owner);
            pushed = special = true;
         } else if ((type = classOf(on)) != null) {
            owner = TypeResolver.toInternalName(type.getName2());
         } else {
            on.accept((short) 0, this, 0L);
            // Methods called on arrays are looked up in java/lang/Object.
            if (pending > 0)
               owner = "java/lang/Object";
            else if (state == 307)
               owner = value;
            else
               throw new VisitException("no method " + name + " in " + currentDesc());
            type = classNamed(owner);
            pushed = true;
         }
      } else
         throw new VisitException("bad method call: " + target);
      MethodMatch m = callArgs(type, name, args);
      String desc = m.method.getDescriptor();
      int flags = m.method.getAccessFlags();
      // Access flag 8 is ACC_STATIC; flag 2, tested below, is ACC_PRIVATE.
      boolean methodStatic = (flags & 8) != 0;
      // A call with no receiver pushed, such as a bare name in a static method, must reach a
      // static method.
      if (!methodStatic && !pushed)
         throw new VisitException("not a static method: " + name);
      // invokestatic for static methods, invokespecial for super calls and private methods,
      // invokeinterface when type.supports(...) is true, and invokevirtual otherwise.
      int op = methodStatic ? 184 : special || (flags & 2) != 0 ? 183 : type.supports(0, 0, (short) 0) ? 185 : 182;
      writer.invokeInsn(op, owner, name, desc);
      // The receiver is popped only when it was pushed and the method turned out static.
      applyResultType(desc, methodStatic, pushed && methodStatic, 0, (char) 0, (short) 0);
   }

   /** Sets the type from the return part of the method descriptor; pops a target left under the result of a static call. */
   public void applyResultType(String desc, boolean isStatic, boolean popTarget, int k1, char k2, short k3) throws VisitException {
      setTypeFromDesc(desc.substring(desc.indexOf(')') + 1));
      if (isStatic && popTarget) {
         // The unwanted receiver is one word beneath the result: dup2_x1, pop2, pop moves a
         // two-word result below it and drops it, swap, pop does the same for one word, and with a
         // void result only the receiver is left to pop.
         if (isWide(state, pending)) {
            writer.insn(93);
            writer.insn(88);
            writer.insn(87);
         } else if (state == 344)
            writer.insn(87);
         else {
            writer.insn(95);
            writer.insn(87);
         }
      }
   }

   // ---- statements ----

   public void emitExpression(AbstractNode node, short k1, long k2) throws VisitException {
      node.accept(k1, this, k2);
   }

   /** Block: each element is a statement. */
   @Override
   public void visitConsCell(ConsCell list, int k1, int k2, short k3) throws VisitException {
      // Each element goes through emitStatement, so the results of expression statements are
      // popped.
      for (; list != null; list = list.getTail())
         emitStatement(list.getHead());
      setType(344, 0, null);
   }

   protected void emitStatement(AbstractNode s) throws VisitException {
      // A bare local variable as a statement writes no code.
      if (s == null || s instanceof LocalVariable)
         return;
      if (s instanceof CodedValue && !(s instanceof TargetVisitor)) {
         int op = ((CodedValue) s).getCode();
         // Assignments and ++ or -- as statements skip the dup of the result, so no pop is needed
         // afterwards.
         if (isAssign(op) || op == 362 || op == 363) {
            assignment((CodedValue) s, false);
            return;
         }
      }
      s.accept((short) 0, this, 0L);
      // Other statements leave a value of the recorded type, which is dropped; nested statements
      // record void, so nothing is written for them.
      pop();
      setType(344, 0, null);
   }

   @Override
   public void visitReturnNode(ReturnNode node) throws VisitException {
      handleBody(node);
   }

   protected void handleBody(ReturnNode node) throws VisitException {
      writeDescriptor(node.getExpression(), 0, (short) 0, (char) 0);
   }

   /** Return of the expression (null: return void), converted to the method's return type ($r) when it is known. */
   public void writeDescriptor(AbstractNode expr, int k1, short k2, char k3) throws VisitException {
      int op = 177;
      if (expr != null) {
         emitExpression(expr, (short) 0, 0L);
         // The cast requires this to be a MethodCodeWriter; its receiverType, when set, is the
         // type the value is returned as.
         TypeInfo r = ((MethodCodeWriter) this).receiverType;
         int s = state, d = pending;
         if (r != null)
            setTypeFromDesc(TypeUtil.descriptorOf(r));
         // Only scalar values are converted, e.g. returning an int where the return type is long
         // writes i2l before lreturn.
         if (d == 0 && pending == 0)
            convert(s, state);
         // The opcode follows the converted type: areturn for references and arrays, lreturn,
         // freturn, dreturn, plain return for void, and ireturn for every int-like sort, boolean
         // included.
         op = pending > 0 || isBranchState(state) ? 176 : state == 326 ? 173 : state == 317 ? 174 : state == 312 ? 175 : state == 344 ? 177 : 172;
      }
      if (!cleanups.isEmpty()) { // the value is kept in a local while the finally blocks run
         // The store opcode is the return opcode less 118 and the load is less 151, e.g. lreturn
         // 173 gives lstore 55 and lload 22 on a new two-slot local.
         int slot = op == 177 ? -1 : newLocal(op == 173 || op == 175 ? 2 : 1);
         if (slot >= 0)
            writer.local(op - 118, slot);
         // unwind(0) runs every enclosing cleanup, innermost first, between the store and the
         // reload.
         unwind(0);
         if (slot >= 0)
            writer.local(op - 151, slot);
      }
      writer.insn(op);
      setType(344, 0, null);
   }

   private void statement(CodedValue node, int op) throws VisitException {
      AbstractNode first = node.getParent2();
      ConsCell rest = node.getTail();
      switch (op) {
         case 320: {
            ArrayList<Integer> elseJumps = new ArrayList<>();
            // The jumps taken when the condition is false go to the else branch, or past the then
            // branch when there is none.
            branchIf(first, false, elseJumps);
            emitStatement(rest.getHead());
            ConsCell elseCell = rest.getTail();
            if (elseCell != null && elseCell.getHead() != null) {
               // No goto over the else branch is written when BytecodeBuilder.returns is true for
               // the then branch.
               int end = BytecodeBuilder.returns(rest.getHead()) ? -1 : writer.branch(167);
               for (int pos : elseJumps)
                  writer.patchBranch(pos);
               emitStatement(elseCell.getHead());
               if (end >= 0)
                  writer.patchBranch(end);
            } else
               for (int pos : elseJumps)
                  writer.patchBranch(pos);
            break;
         }
         case 346:
            loop(first, null, rest.getHead());
            break;
         // The initializer list runs once before the loop; the remaining cells are the condition,
         // the update and the body, in that order.
         case 318: {
            emitBlockOrStatement(first);
            ConsCell update = rest.getTail();
            ConsCell body = update.getTail();
            loop(rest.getHead(), update.getHead(), body.getHead());
            break;
         }
         case 311: { // do body while (cond): continue goes to the condition
            Target t = enter(2);
            int start = writer.getPosition();
            emitStatement(first);
            // The condition is written only if the body can complete normally or contains a
            // continue; the continues land on it, and a condition that BytecodeBuilder.isTrue
            // accepts becomes a plain goto back to the start.
            if (!BytecodeBuilder.returns(first) || !t.continues.isEmpty()) {
               for (int pos : t.continues)
                  writer.patchBranch(pos);
               ArrayList<Integer> again = new ArrayList<>();
               if (BytecodeBuilder.isTrue(rest.getHead()))
                  again.add(writer.branch(167));
               else
                  branchIf(rest.getHead(), true, again);
               for (int pos : again)
                  writer.patchBranch(pos, start);
            }
            leave(t);
            break;
         }
         case 337:
            switchStatement(first, (ConsCell) rest.getHead());
            break;
         case 343:
            tryStatement(first, rest.getTail(), rest.getHead());
            break;
         case 338: { // synchronized (lock) block: the lock is kept in a local for monitorexit at each way out
            first.accept((short) 0, this, 0L);
            if (pending == 0 && !isBranchState(state))
               throw new VisitException("not an object: " + first);
            // The lock is kept in a new local and also stays on the stack for monitorenter; the
            // cleanup given to tryStatement is that slot number, which run turns into aload and
            // monitorexit.
            int slot = newLocal(1);
            writer.insn(89);
            writer.storeLocal(slot);
            writer.insn(194);
            tryStatement(rest.getHead(), null, slot);
            break;
         }
         case ':': { // a labeled loop takes the label for break and continue; other statements for break
            AbstractNode s = rest.getHead();
            int code = s instanceof CodedValue ? ((CodedValue) s).getCode() : 0;
            if (code == 346 || code == 318 || code == 311) {
               // The label is taken by that loop's enter(2), so it serves both break and continue.
               label = ((NameNode) first).getName();
               emitStatement(s);
            } else {
               // A labeled statement that is not a loop gets a kind 0 target, which only a break
               // naming it can reach.
               Target t = new Target(((NameNode) first).getName(), 0, cleanups.size());
               targets.add(t);
               emitStatement(s);
               leave(t);
            }
            break;
         }
         case 340:
            // The thrown value is pushed, then athrow is written.
            first.accept((short) 0, this, 0L);
            writer.insn(191);
            break;
         default: { // break, continue: the finally blocks on the way run first
            String name = first == null ? null : ((NameNode) first).getName();
            Target t = null;
            // A labeled jump takes the innermost target with that label. An unlabeled break takes
            // the innermost switch or loop, and an unlabeled continue the innermost loop.
            for (int i = targets.size() - 1; i >= 0 && t == null; i--)
               if (name != null ? name.equals(targets.get(i).label) : targets.get(i).kind >= (op == 302 ? 1 : 2))
                  t = targets.get(i);
            // A continue naming a label that is not on a loop is rejected.
            if (t == null || op == 309 && t.kind != 2)
               throw new VisitException((op == 302 ? "break" : "continue") + (name != null ? " to no loop " + name : " outside a loop"));
            // The cleanups opened inside the target run before the goto, which leave or the loop
            // patches later.
            unwind(t.depth);
            (op == 302 ? t.breaks : t.continues).add(writer.branch(167));
         }
      }
      setType(344, 0, null);
   }

   private void emitBlockOrStatement(AbstractNode s) throws VisitException {
      // A plain ConsCell (not a subclass) is a list of statements written inline, as for a for
      // initializer with several parts.
      if (s != null && s.getClass() == ConsCell.class)
         for (ConsCell c = (ConsCell) s; c != null; c = c.getTail())
            emitStatement(c.getHead());
      else
         emitStatement(s);
   }

   /** while (cond) { body; update } */
   private void loop(AbstractNode cond, AbstractNode update, AbstractNode body) throws VisitException {
      Target t = enter(2);
      int start = writer.getPosition();
      ArrayList<Integer> exits = new ArrayList<>();
      // A missing condition, or one that BytecodeBuilder.isTrue accepts, writes no exit test, so
      // the loop ends only through break, return or an exception.
      if (cond != null && !BytecodeBuilder.isTrue(cond))
         branchIf(cond, false, exits);
      emitStatement(body);
      if (!BytecodeBuilder.returns(body) || !t.continues.isEmpty()) { // else the update and the jump back are never reached
         for (int pos : t.continues)
            writer.patchBranch(pos);
         emitBlockOrStatement(update);
         // The backward goto is patched to the loop start, which gives a negative offset.
         writer.patchBranch(writer.branch(167), start);
      }
      // The exit jumps are patched after the loop, at the same position where leave then patches
      // the breaks.
      for (int pos : exits)
         writer.patchBranch(pos);
      leave(t);
   }

   /** A statement that break leaves (kind 0 a labeled statement, 1 a switch, 2 a loop, which continue goes on with). */
   private static final class Target {
      final String label;
      final int kind;
      final int depth; // the cleanups outside it
      final ArrayList<Integer> breaks = new ArrayList<>();
      final ArrayList<Integer> continues = new ArrayList<>();

      Target(String label, int kind, int depth) {
         this.label = label;
         this.kind = kind;
         this.depth = depth;
      }
   }

   /** What leaving a try block with finally runs: the finally block, or (synchronized) monitorexit of the lock in a local. */
   private static final class Cleanup {
      final Object action;
      final ArrayList<Integer> gaps = new ArrayList<>(); // start and end of each copy: its handler does not cover them

      Cleanup(Object action) {
         this.action = action;
      }
   }

   private Target enter(int kind) {
      // Only loops take the pending label, and switches get none; the label is cleared so that it
      // does not reach a later loop.
      Target t = new Target(kind == 2 ? label : null, kind, cleanups.size());
      label = null;
      targets.add(t);
      return t;
   }

   private void leave(Target t) {
      // The breaks are patched to the current position, so leave must be called right after the
      // statement's last instruction.
      targets.remove(t);
      for (int pos : t.breaks)
         writer.patchBranch(pos);
   }

   private int newLocal(int size) {
      // E.g. with max locals 3, a long takes slots 3 and 4 and max locals becomes 5.
      int slot = getMaxLocals();
      setMaxLocals(slot + size);
      return slot;
   }

   /** Runs the cleanups from the innermost down to depth, each outside itself; a copy is a gap for it and those inside it. */
   private void unwind(int depth) throws VisitException {
      // Each cleanup runs with only the cleanups outside it open, so a break or return inside a
      // finally block does not run that block again; the full list is restored afterwards. E.g.
      // with [A, B] open and depth 0, B runs with [A] open, then A with none.
      ArrayList<Cleanup> all = new ArrayList<>(cleanups);
      for (int i = all.size() - 1; i >= depth; i--) {
         cleanups.subList(i, cleanups.size()).clear();
         int from = writer.getPosition();
         run(all.get(i).action);
         // The copy's range is recorded as a gap in this cleanup and in every one inside it, so
         // their any-exception handlers do not cover code that is itself a cleanup.
         for (int j = i; j < all.size(); j++) {
            all.get(j).gaps.add(from);
            all.get(j).gaps.add(writer.getPosition());
         }
      }
      cleanups.clear();
      cleanups.addAll(all);
   }

   private void run(Object cleanup) throws VisitException {
      if (cleanup instanceof Integer) {
         // An Integer cleanup is the slot holding a synchronized lock: aload, then monitorexit.
         writer.loadLocal((Integer) cleanup);
         writer.insn(195);
      } else
         emitStatement((AbstractNode) cleanup);
   }

   /** Adds handler entries for from..to less the gaps of f (if any); false if the range is empty. */
   private boolean protect(int from, int to, Cleanup f, int handler, int type) {
      boolean added = false;
      // The gaps are start and end pairs at increasing positions, and the range is split around
      // each. E.g. from 10 to 50 with a gap from 20 to 30 adds 10 to 20 and 30 to 50; gaps before
      // from or past to are passed over.
      for (int i = 0; ; i += 2) {
         int end = f != null && i < f.gaps.size() ? Math.min(f.gaps.get(i), to) : to;
         if (end > from) {
            writer.getHandlers().add(from, end, handler, type);
            added = true;
         }
         if (end >= to)
            return added;
         from = Math.max(from, f.gaps.get(i + 1));
      }
   }

   /**
    * try block with catch clauses (each a CodedValue 305 of its local and block) and a cleanup (a finally block, or the
    * local of a synchronized block's lock; null if none), which runs at each way out and in a handler of any exception.
    */
   private void tryStatement(AbstractNode block, ConsCell catches, Object cleanup) throws VisitException {
      // f is pushed before the block is written, so jumps out of the block run it.
      Cleanup f = cleanup == null ? null : new Cleanup(cleanup);
      if (f != null)
         cleanups.add(f);
      int start = writer.getPosition();
      emitStatement(block);
      int end = writer.getPosition();
      ArrayList<Integer> exits = new ArrayList<>();
      exit(block, f, exits);
      // Catch clauses are written only when the try block produced code, since an empty range
      // cannot be protected.
      for (; catches != null && end > start; catches = catches.getTail()) {
         CodedValue c = (CodedValue) catches.getHead();
         LocalVariable v = (LocalVariable) c.getParent2();
         // Each catch handler starts here and covers the try block less the copies of the cleanup;
         // its type is the class named by the catch local.
         protect(start, end, f, writer.getPosition(), pool().addClass(v.getName()));
         // A handler is entered with the exception on the stack, which the writer cannot see, so
         // it is counted here before the store.
         writer.growStack(1); // the exception
         writer.storeLocal(v.getSlot());
         emitStatement(c.getChildType());
         exit(c.getChildType(), f, exits);
      }
      if (f != null) {
         // f is removed first, so its own copy in the handler below is not unwound into itself.
         cleanups.remove(f);
         // The any-exception handler covers the try block and the catch clauses less the copies of
         // the cleanup; it stores the exception in a new local, runs the cleanup and rethrows with
         // athrow.
         if (protect(start, writer.getPosition(), f, writer.getPosition(), 0)) {
            int slot = newLocal(1);
            writer.growStack(1);
            writer.storeLocal(slot);
            run(f.action);
            writer.loadLocal(slot);
            writer.insn(191);
         }
      }
      // The normal exits of the try block and the catch clauses jump past the handler.
      for (int pos : exits)
         writer.patchBranch(pos);
   }

   /** After a block that can complete normally: the cleanup f (if any), then a jump to the end of the try statement. */
   private void exit(AbstractNode block, Cleanup f, ArrayList<Integer> exits) throws VisitException {
      if (BytecodeBuilder.returns(block))
         return;
      // Only the innermost cleanup, f, which is last in the list, runs here; outer ones run when
      // their own statements are left.
      if (f != null)
         unwind(cleanups.size() - 1);
      exits.add(writer.branch(167));
   }

   /** switch: tableswitch or lookupswitch on the int value, then the statement groups in order; break goes to the end. */
   private void switchStatement(AbstractNode selector, ConsCell groups) throws VisitException {
      selector.accept((short) 0, this, 0L);
      if (pending != 0 || !isNumeric(state) || kind(state) != 0)
         throw new VisitException("bad switch value: " + selector);
      // Maps each case value to the index of its group; a second default or a repeated value is
      // rejected.
      TreeMap<Integer, Integer> keys = new TreeMap<>(); // case value: group
      int n = 0, dflt = -1;
      for (ConsCell g = groups; g != null; g = g.getTail(), n++)
         for (ConsCell l = (ConsCell) ((CodedValue) g.getHead()).getParent2(); l != null; l = l.getTail()) {
            AbstractNode k = l.getHead();
            if (k instanceof TaggedValue ? dflt >= 0 : keys.put((int) ((LongValue) k).getValue(), n) != null)
               throw new VisitException("duplicate case label: " + (k instanceof TaggedValue ? "default" : k));
            if (k instanceof TaggedValue)
               dflt = n;
         }
      // The bounds are long, so hi - lo + 1 cannot overflow, e.g. for the keys Integer.MIN_VALUE
      // and Integer.MAX_VALUE.
      long lo = keys.isEmpty() ? 0 : keys.firstKey(), hi = keys.isEmpty() ? -1 : keys.lastKey();
      // Compares sizes in words: tableswitch wins when 4 + range + 9 is at most 3 + 5 × count.
      // E.g. keys 1, 2 and 3 give 16 ≤ 18, a table, while keys 1 and 100 give 113 > 13, a lookup.
      // No keys at all gives a lookupswitch with no pairs.
      boolean table = !keys.isEmpty() && 4 + (hi - lo + 1) + 3 * 3 <= 3 + 2 * keys.size() + 3 * keys.size();
      int pc = writer.getPosition();
      writer.insn(table ? 170 : 171);
      // The padding makes the operands start at a multiple of 4 from the start of this writer's
      // code.
      while (writer.getPosition() % 4 != 0)
         writer.writeByte(0);
      // All offsets are written as zero and patched once the groups are placed; they are relative
      // to pc, the switch opcode.
      int at = writer.getPosition();
      writer.writeInt(0); // the default
      if (table) {
         writer.writeInt((int) lo);
         writer.writeInt((int) hi);
         for (long k = lo; k <= hi; k++)
            writer.writeInt(0);
      } else {
         writer.writeInt(keys.size());
         // TreeMap order gives the ascending keys that lookupswitch requires.
         for (int k : keys.keySet()) {
            writer.writeInt(k);
            writer.writeInt(0);
         }
      }
      // The switch target is entered after the instruction, so a break jumps past the last group;
      // the groups follow one another, so a group without a break falls through.
      Target t = enter(1);
      int[] starts = new int[n];
      int i = 0;
      for (ConsCell g = groups; g != null; g = g.getTail()) {
         starts[i++] = writer.getPosition();
         emitBlockOrStatement(((CodedValue) g.getHead()).getChildType());
      }
      // Without a default, unmatched values go to the end of the switch.
      int otherwise = (dflt >= 0 ? starts[dflt] : writer.getPosition()) - pc;
      writer.patchInt(at, otherwise);
      // The table entries follow the default, low and high words, hence at + 12; values in the
      // range that have no case go to the default.
      if (table)
         for (long k = lo; k <= hi; k++)
            writer.patchInt(at + 12 + 4 * (int) (k - lo), keys.containsKey((int) k) ? starts[keys.get((int) k)] - pc : otherwise);
      else {
         // The pair offsets start after the default, the pair count and the first key, and each
         // pair takes 8 bytes; values() follows the same key order as the pairs.
         int q = at + 12;
         for (int g : keys.values()) {
            writer.patchInt(q, starts[g] - pc);
            q += 8;
         }
      }
      leave(t);
   }
}
