/*
 * Generates JVM bytecode for a method body from a syntax tree. It adds rules for a few special
 * names on top of the base code writer: the method's own parameters as a whole, several fixed
 * built-in names, typed conversions and a field-handler hook. After each step the fields state,
 * pending and value describe the value just produced: writeArgumentBody sets state to a type sort
 * code, pending to an array depth and value to a class name. Callers register the method's locals
 * through addMethod or addMethodDetail, and addMember or addArgument, before visiting the body,
 * because the visitor callbacks read paramTypes, className and the slot fields those calls set.
 * Seeds passed between methods are 64-bit values packed into two or three parameters and rebuilt
 * with shifts and the static key, and string constants come from decryptString.
 */
package selrovo;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * The constructor registers a ProtocolHandler bound to this writer, so one instance serves a
 * single method setup at a time: the add methods overwrite the per-method fields below.
 */
public class MethodCodeWriter extends CodeWriterBase {

   /**
    * Name that stands for all parameters as one array: handleNamedNode packs the parameters into a
    * new array when it is read, and handleCodedValue unpacks an array back into the parameter
    * slots when it is assigned.
    */
   String className = null;
   /**
    * Name that, as an element of an argument list, expands into every parameter loaded from its
    * own slot; countSlots, collectStates and isTargetCall compare against it.
    */
   String methodName = null;

   /**
    * Parameter types in slot order. When null, countSlots and collectStates add nothing for
    * methodName, writeArguments builds an empty array and emitParams emits nothing, but
    * addMethodDetail reads its length and needs it non-null.
    */
   TypeInfo[] paramTypes = null;

   /**
    * Slot of the first local variable that addMethodDetail registers; parameters start one later
    * when hasExtraArg is set, because that slot then holds the variable named prefix plus "0".
    */
   private int baseSlot = 0;
   private boolean hasExtraArg = false;

   /**
    * Binary-name form of the signature given to addMethodDetail; it stays null when that signature
    * is null, and the third built-in name in handleNamedNode then raises a VisitException.
    */
   private String descriptor = null;

   /**
    * These static final strings are assigned once, in the static initializer, only after the
    * string tables exist.
    */
   public static final String descPrefix;
   public static final String nullType;
   public static final String returnClass;
   /**
    * Set only through setReturnType; the second built-in name in handleNamedNode needs it and
    * raises a VisitException while it is null.
    */
   private TypeInfo returnType = null;

   /**
    * Set by addMember. It supplies the return part of the descriptor pushed by the first built-in
    * name and the target type in emitIndirectCall, and when it is TypeInfo.VOID handleBody
    * discards a returned expression.
    */
   TypeInfo receiverType = null;

   /**
    * Set by addMember; a typed node whose type is this single name goes to emitIndirectCall, and
    * writeArgument names it in its error message.
    */
   String currentName = null;

   private String currentSignature = null;

   public static final String arraySuffix;

   /**
    * fieldName and handler are set together by setFieldHandler, and handleTarget uses the handler
    * only when it is non-null and the target name equals fieldName.
    */
   String fieldName = null;
   public static final String castOwner;
   NodeVisitor handler = null;

   /**
    * The checker is registered before any node is visited, so it takes part in every later visit
    * made through this writer.
    */
   public MethodCodeWriter(CodeWriter writer, TypeInfo thisClass, ClassHolder holder) {
      super(writer, thisClass, holder);
      ProtocolHandler checker = new ProtocolHandler(thisClass, holder, this);
      register(checker);
   }

   /**
    * Example: baseSlot 0 with hasExtraArg true gives 1, the slot of the first declared parameter
    * after the extra variable.
    */
   private int getBaseSlot() {
      return baseSlot + (hasExtraArg ? 1 : 0);
   }

   public void setFieldHandler(NodeVisitor handler, String fieldName) {
      this.fieldName = fieldName;
      this.handler = handler;
   }

   /**
    * Turns a result of state 344 into a null reference: it pushes null and records state 307 with
    * pending 0 and a fixed class name. Any other state passes through untouched, which lets
    * emitMethodBody and writeArgument call it unconditionally.
    */
   public void emitHeader(int keyHigh, byte keyMid, int keyLow) {
      try {
         // keyHigh fills the upper 32 bits, the byte keyMid bits 24 to 31 and keyLow the low 24
         // bits, and the result is XORed with the static key; for example 1, 2, 3 pack to
         // 0x0000000102000003 before the XOR.
         long seed = ((long) keyHigh << 32 | (long) keyMid << 56 >>> 32 | (long) keyLow << 40 >>> 40) ^ key;
         if (state == 344) {
            writer.insn(1);  // aconst_null
            state = 307;
            pending = 0;
            value = decryptString(20023, 0x762e36039461c01aL ^ seed);
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Dispatches a bare name: the className name packs every parameter into an array, three fixed
    * names each emit a static call that depends on this method's signature, and any other name
    * goes to the base writer with the original key parts. The three parts rebuild one seed
    * (keyHigh in bits 48 to 63, keyMid's 32 bits in bits 16 to 47, keyLow in the low 16). For
    * example 0x0001, 0x00020003, 0x0004 give 0x0001000200030004, and the superHigh, superMid and
    * superLow lines split it back into 1, 0x00020003 and 4.
    */
   @Override
   public void handleNamedNode(char keyHigh, int keyMid, NameNode node, char keyLow) throws VisitException {
      long seed = (long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48;
      int superHigh = (int) (seed >>> 48);
      int superMid = (int) (seed << 16 >>> 32);
      int superLow = (int) (seed << 48 >>> 48);
      // Each helper gets its own seed by XOR with a constant, split to match that helper's
      // parameters: for emitInvoke the top 32 bits, then bits 8 to 31, then the low byte, which
      // emitInvoke shifts back into place.
      long invokeSeed = seed ^ 0x83258af260L;
      int invokeHigh = (int) (invokeSeed >>> 32);
      int invokeMid = (int) (invokeSeed << 32 >>> 40);
      int invokeLow = (int) (invokeSeed << 56 >>> 56);
      long argsSeed = seed ^ 0x67cb537a0281L;
      int argsHigh = (int) (argsSeed >>> 32);
      int argsMid = (int) (argsSeed << 32 >>> 56);
      int argsLow = (int) (argsSeed << 40 >>> 40);
      String name = node.getName();
      if (name.equals(className)) {
         // The array holds one element per parameter, read from consecutive slots starting at
         // getBaseSlot(), so its order matches paramTypes; state 307 with pending 1 records one
         // level of array depth.
         writeArguments(writer, paramTypes, getBaseSlot(), argsHigh, (byte) argsMid, argsLow);
         state = 307;
         pending = 1;
         value = decryptString(20023, 0x762e2008743377dbL ^ seed);
      } else {
         if (name.equals(decryptString(31861, 0x414a7e79da1fc593L ^ seed))) {
            // The descriptor is built from receiverType and paramTypes, so it describes the method
            // currently being compiled.
            this.writer.loadConstant(TypeUtil.methodDescriptor(this.receiverType, this.paramTypes));
            this.writer.invokeStatic(decryptString(13343, 0x16190178f3848debL ^ seed), decryptString(20990, 0x179de7fc03ea683bL ^ seed), decryptString(12641, 0xdcf6b2a082508a2L ^ seed));
            this.state = 307;
            this.pending = 1;
            this.value = decryptString(16705, 0x40815e2e733678aaL ^ seed);
         } else if (name.equals(decryptString(3553, 0x25088f3fd01f3400L ^ seed))) {
            // The check runs before anything is emitted, so a failing name leaves no partial
            // instructions.
            if (this.returnType == null) {
               throw new VisitException(decryptString(11453, 0x7b0752c14a0a9546L ^ seed));
            }

            this.writer.loadConstant(TypeUtil.typeDescriptor(this.returnType));
            this.emitInvoke(invokeHigh, decryptString(31204, 0x41f19e6101c2c007L ^ seed), invokeMid, (byte) invokeLow);
         } else if (name.equals(decryptString(15907, 0x157ec7a2f43e87d9L ^ seed))) {
            // The descriptor is null when addMethodDetail was given a null signature.
            if (this.descriptor == null) {
               throw new VisitException(decryptString(15416, 0x732228cb8a0705d5L ^ seed));
            }

            this.writer.loadConstant(this.descriptor);
            this.emitInvoke(invokeHigh, decryptString(2889, 0x5c41da19193c32a3L ^ seed), invokeMid, (byte) invokeLow);
         } else {
            super.handleNamedNode((char) superHigh, superMid, node, (char) superLow);
         }
      }
   }

   /**
    * Shared tail of the second and third built-in names: after the caller has pushed a string,
    * this calls a fixed static owner with the given method name and a fixed descriptor, and
    * records a non-array reference result.
    */
   private void emitInvoke(int keyHigh, String target, int keyMid, byte keyLow) {
      long seed = ((long) keyHigh << 32 | (long) keyMid << 40 >>> 32 | (long) keyLow << 56 >>> 56) ^ key;
      this.writer.invokeStatic(decryptString(2941, 0x44fc43447c8df888L ^ seed), target, decryptString(19740, 0x4146ed1671c23edaL ^ seed));
      this.state = 307;
      this.pending = 0;
      this.value = decryptString(2247, 0x589ceead7d01fb1cL ^ seed);
   }

   /**
    * Intercepts only expressions whose left side is the className name; all other coded values go
    * to the base writer. Operator 61 is the ASCII code of '=', so only plain assignment is allowed
    * and any other operator on className raises a VisitException.
    */
   @Override
   protected void handleCodedValue(CodedValue node, int operator, AbstractNode left, AbstractNode right, char keyHigh, boolean valueNeeded, int keyMid, char keyLow) throws VisitException {
      long seed = (long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48;
      long evalSeed = seed ^ 0xb4d57346d53L;
      int evalHigh = (int) (evalSeed >>> 48);
      long evalLow = evalSeed << 16 >>> 16;
      int superHigh = (int) (seed >>> 48);
      int superMid = (int) (seed << 16 >>> 32);
      int superLow = (int) (seed << 48 >>> 48);
      long paramsSeed = seed ^ 0x3a819403b708L;
      int paramsHigh = (int) (paramsSeed >>> 32);
      int paramsMid = (int) (paramsSeed << 32 >>> 48);
      int paramsLow = (int) (paramsSeed << 48 >>> 48);
      if (left instanceof NameNode && ((NameNode) left).getName().equals(this.className)) {
         if (operator == 61) {
            // The right side is evaluated first, and its state must then be 307 with pending 1,
            // one array level; a scalar or deeper array raises a VisitException naming className.
            right.accept((short) evalHigh, this, evalLow);
            if (this.pending == 1 && this.state == 307) {
               // emitParams duplicates the array for each element, so the array itself is still on
               // the stack afterwards as the value of the assignment; opcode 87 (pop) drops it
               // when the caller does not use the value.
               emitParams(this.paramTypes, this.writer, paramsHigh, paramsMid, paramsLow);
               if (!valueNeeded) {
                  this.writer.insn(87);
               }

            } else {
               throw new VisitException(decryptString(5551, 0x5072f58c1c8ee4fcL ^ seed) + this.className);
            }
         } else {
            throw new VisitException(decryptString(17555, 0x5ac37ef1ca4635e1L ^ seed) + this.className);
         }
      } else {
         super.handleCodedValue(node, operator, left, right, (char) superHigh, valueNeeded, superMid, (char) superLow);
      }
   }

   /**
    * Unpacks the array on the stack into the parameter slots: for each index it emits dup (89),
    * the index and aaload (50), converts the element with writeArgument, and stores it. The slot
    * grows by 2 after a value that isWide reports as wide and by 1 otherwise; for example, with
    * three parameters where only the second is wide and a base of 1, the stores go to slots 1, 2
    * and 4.
    */
   protected void emitParams(TypeInfo[] types, CodeWriter cw, int keyHigh, int keyMid, int keyLow) throws VisitException {
      long seed = ((long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ key;
      long storeSeed = seed ^ 0x48fe59ec98d9L;
      int storeHigh = (int) (storeSeed >>> 48);
      int storeMid = (int) (storeSeed << 16 >>> 32);
      int storeLow = (int) (storeSeed << 48 >>> 48);
      long argSeed = seed ^ 0x4c4ede783d8dL;
      long argHigh = argSeed >>> 16;
      int argLow = (int) (argSeed << 48 >>> 48);
      if (types != null) {
         int base = this.getBaseSlot();
         int len = types.length;

         for(int i = 0; i < len; ++i) {
            cw.insn(89);
            cw.pushInt(i);
            cw.insn(50);
            this.writeArgument(argHigh, types[i], (short) argLow, cw);
            cw.storeVariable(base, (short) storeHigh, types[i], storeMid, (char) storeLow);
            // writeArgument has just set state and pending to this parameter's type, so the width
            // tested here belongs to the value that was stored.
            base += isWide(this.state, this.pending) ? 2 : 1;
         }

      }
   }

   /**
    * Only a typed node with no array dimensions and a single plain name as its type is handled
    * here: a name equal to currentName goes to emitIndirectCall and one fixed name goes to
    * emitDynamicCall. Dotted names, array types and all other names fall through to the base
    * writer.
    */
   @Override
   public void handleTypedNode(char keyHigh, TypedNode node, int keyMid, char keyLow) throws VisitException {
      long seed = (long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48;
      long dynamicSeed = seed ^ 0x7bce79e03cdaL;
      int dynamicHigh = (int) (dynamicSeed >>> 48);
      int dynamicMid = (int) (dynamicSeed << 16 >>> 48);
      int dynamicLow = (int) (dynamicSeed << 32 >>> 32);
      long indirectSeed = seed ^ 0x1f1607137028L;
      int indirectHigh = (int) (indirectSeed >>> 32);
      int indirectMid = (int) (indirectSeed << 32 >>> 48);
      int indirectLow = (int) (indirectSeed << 48 >>> 48);
      int superHigh = (int) (seed >>> 48);
      int superMid = (int) (seed << 16 >>> 32);
      int superLow = (int) (seed << 48 >>> 48);
      ConsCell typeName;
      if ((typeName = node.getTypeName()) != null && node.getDimensions() == 0) {
         AbstractNode head = typeName.getHead();
         if (head instanceof NameNode && typeName.getTail() == null) {
            String name = ((NameNode) head).getName();
            if (name.equals(this.currentName)) {
               this.emitIndirectCall(indirectHigh, (char) indirectMid, indirectLow, node);
               return;
            }

            if (name.equals(decryptString(31295, 0x62a2e8ffd348235L ^ seed))) {
               this.emitDynamicCall(node, (short) dynamicHigh, (short) dynamicMid, dynamicLow);
               return;
            }
         }
      }

      super.handleTypedNode((char) superHigh, node, superMid, (char) superLow);
   }

   /**
    * Evaluates the node's expression and converts it to receiverType. A scalar result that is
    * neither state 344 nor a branch state is converted in place to the sort of receiverType, which
    * must then be a FieldDescriptor. An array, a branch state or state 344 goes through
    * writeArgument, which casts or unboxes and raises its own error on state 344.
    */
   protected void emitIndirectCall(int keyHigh, char keyMid, int keyLow, TypedNode node) throws VisitException {
      long seed = ((long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ key;
      long evalSeed = seed ^ 0x1881a419ac53L;
      int evalHigh = (int) (evalSeed >>> 48);
      long evalLow = evalSeed << 16 >>> 16;
      long typeSeed = seed ^ 0x7e031f886cbeL;
      int typeHigh = (int) (typeSeed >>> 56);
      long typeLow = typeSeed << 8 >>> 8;
      long argSeed = seed ^ 0x547e3075f3d1L;
      long argHigh = argSeed >>> 16;
      int argLow = (int) (argSeed << 48 >>> 48);
      node.getExpression().accept((short) evalHigh, this, evalLow);
      if (this.state != 344 && !isBranchState(this.state) && this.pending <= 0) {
         if (this.receiverType instanceof FieldDescriptor) {
            FieldDescriptor primitive = (FieldDescriptor) this.receiverType;
            int target = TypeResolver.typeSortOf(primitive.getTypeCode(), (byte) typeHigh, typeLow);
            this.convert(this.state, target);
            // After the conversion the state triple is reset to the primitive target, so later
            // code sees the converted type and not the source type.
            this.state = target;
            this.pending = 0;
            this.value = null;
         } else {
            throw new VisitException(decryptString(24772, 0x2170f6c3e58cd0bbL ^ seed));
         }
      } else {
         this.writeArgument(argHigh, this.receiverType, (short) argLow, this.writer);
      }
   }

   /**
    * Evaluates the node's expression and, when the result is a scalar of primitive type, boxes it
    * in its wrapper class. Arrays, branch states and non-primitive results are left on the stack
    * unchanged.
    */
   protected void emitDynamicCall(TypedNode node, short keyHigh, short keyMid, int keyLow) throws VisitException {
      long seed = ((long) keyHigh << 48 | (long) keyMid << 48 >>> 16 | (long) keyLow << 32 >>> 32) ^ key;
      long evalSeed = seed ^ 0x7c59daeae0a1L;
      int evalHigh = (int) (evalSeed >>> 48);
      long evalLow = evalSeed << 16 >>> 16;
      long typeSeed = seed ^ 0x759c4fb23a27L;
      int typeHigh = (int) (typeSeed >>> 48);
      int typeMid = (int) (typeSeed << 16 >>> 32);
      int typeLow = (int) (typeSeed << 48 >>> 48);
      node.getExpression().accept((short) evalHigh, this, evalLow);
      if (!isBranchState(this.state) && this.pending <= 0) {
         // The resolver maps the current state triple to a TypeInfo, which decides whether boxing
         // is needed.
         TypeInfo type = this.resolver.resolveDescribed(this.state, this.pending, (short) typeHigh, this.value, typeMid, typeLow);
         if (type instanceof FieldDescriptor) {
            // box the primitive value on the stack
            FieldDescriptor primitive = (FieldDescriptor) type;
            String wrapper = primitive.getName();
            this.writer.newObject(wrapper);
            this.writer.insn(89);
            // Stack trace for a one-slot value v: new and dup give v W W, dup2_x1 (93) gives W W v
            // W W, and pop2 (88) leaves W W v, ready for the constructor call. dup2_x2 (94) does
            // the same reordering when getReturnOpcode() exceeds 1, for a value that takes two
            // slots.
            if (primitive.getReturnOpcode() > 1) {
               this.writer.insn(94);
            } else {
               this.writer.insn(93);
            }

            this.writer.insn(88);
            // The constructor descriptor opens with the primitive's type code as its only
            // argument, so it matches the value left above the two references.
            this.writer.invokeSpecial(wrapper, decryptString(10371, 0x7dbf249a658d5438L ^ seed), "(" + primitive.getTypeCode() + decryptString(18481, 0x1623aab0089a3482L ^ seed));
            this.state = 307;
            this.pending = 0;
            this.value = decryptString(3571, 0x346f8d2aeac9715eL ^ seed);
         }

      }
   }

   /**
    * Handles a target whose parent is a plain name: a name equal to fieldName is passed to the
    * registered handler together with the node's child list, and one fixed name goes to
    * emitTypeInsn. Non-name parents and all other names go to the base writer with the original
    * key parts.
    */
   @Override
   public void handleTarget(short keyHigh, int keyMid, TargetVisitor node, short keyLow) throws VisitException {
      long seed = (long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48;
      int superHigh = (int) (seed >>> 48);
      int superMid = (int) (seed << 16 >>> 32);
      int superLow = (int) (seed << 48 >>> 48);
      long typeSeed = seed ^ 0x74fc5ed17af9L;
      int typeHigh = (int) (typeSeed >>> 32);
      int typeMid = (int) (typeSeed << 32 >>> 40);
      int typeLow = (int) (typeSeed << 56 >>> 56);
      long handlerSeed = seed ^ 0x3e637bdad934L;
      int handlerHigh = (int) (handlerSeed >>> 48);
      int handlerMid = (int) (handlerSeed << 16 >>> 48);
      int handlerLow = (int) (handlerSeed << 32 >>> 32);
      AbstractNode target = node.getParent2();
      if (target instanceof NameNode) {
         String name = ((NameNode) target).getName();
         if (this.handler != null && name.equals(this.fieldName)) {
            this.handler.visitInstruction((char) handlerHigh, this, (short) handlerMid, this.writer, handlerLow, (ConsCell) node.getChildType());
         } else if (name.equals(decryptString(21840, 0x5ecf0763b1c71888L ^ seed))) {
            this.emitTypeInsn(typeHigh, (ConsCell) node.getChildType(), typeMid, (byte) typeLow);
         } else {
            super.handleTarget((short) superHigh, superMid, node, (short) superLow);
         }

      } else {
         super.handleTarget((short) superHigh, superMid, node, (short) superLow);
      }
   }

   /**
    * Reads a static field named by a one-element list: the element is flattened into a dotted
    * name, resolved by findStaticField into owner (index 0) and field name (index 1), loaded with
    * getstatic and passed to a fixed virtual call. A list with zero or several elements, or a name
    * with no matching field, raises a VisitException.
    */
   protected void emitTypeInsn(int keyHigh, ConsCell list, int keyMid, byte keyLow) throws VisitException {
      long seed = ((long) keyHigh << 32 | (long) keyMid << 40 >>> 32 | (long) keyLow << 56 >>> 56) ^ key;
      long appendSeed = seed ^ 0x40d3f6316e08L;
      long appendHigh = appendSeed >>> 16;
      int appendLow = (int) (appendSeed << 48 >>> 48);
      StringBuffer buffer = new StringBuffer();
      if (list != null && list.getTail() == null) {
         appendTypeName(appendHigh, (char) appendLow, buffer, list.getHead());
         String typeName = buffer.toString();
         Object[] field = this.resolver.findStaticField(typeName);
         if (field == null) {
            throw new VisitException(decryptString(15671, 0x23bf4ae7c2e9325bL ^ seed) + typeName);
         } else {
            this.writer.getStatic((String) field[0], (String) field[1], decryptString(29939, 0x77baf7f0ab867b99L ^ seed));
            this.writer.invokeVirtual(decryptString(4978, 0x64c3d8d3cd841c1cL ^ seed), decryptString(4520, 0x1e9f378951c11ed2L ^ seed), decryptString(9463, 0x3bafb2dffc88ab95L ^ seed));
            // The result is recorded as state 324 with no array depth and no class name.
            this.state = 324;
            this.pending = 0;
            this.value = null;
         }
      } else {
         throw new VisitException(decryptString(24760, 0x64f69c27a49befcaL ^ seed));
      }
   }

   /**
    * Builds a dotted name recursively: a NameNode appends its name, and a CodedValue with code 46,
    * the ASCII '.', appends its left side, a dot and then its right side. For example, a node with
    * left "a.b" and right "c" yields "a.b.c"; any other node kind raises a VisitException. Both
    * recursive calls receive the same derived key parts.
    */
   private static void appendTypeName(long keyHigh, char keyLow, StringBuffer buffer, AbstractNode node) throws VisitException {
      long seed = (keyHigh << 16 | (long) keyLow << 48 >>> 48) ^ key;
      long innerSeed = seed ^ 0x317d8923b854L;
      long innerHigh = innerSeed >>> 16;
      int innerLow = (int) (innerSeed << 48 >>> 48);
      if (node instanceof NameNode) {
         buffer.append(((NameNode) node).getName());
      } else {
         if (node instanceof CodedValue) {
            CodedValue binary = (CodedValue) node;
            if (binary.getCode() == 46) {
               appendTypeName(innerHigh, (char) innerLow, buffer, binary.getParent2());
               buffer.append('.');
               appendTypeName(innerHigh, (char) innerLow, buffer, binary.getChildType());
               return;
            }
         }

         throw new VisitException(decryptString(25468, 0x7c51e82a73893a50L ^ seed));
      }
   }

   /**
    * True only when paramTypes is set and the list is exactly one NameNode equal to methodName; a
    * null list, a longer list or any other element gives false.
    */
   public boolean isTargetCall(ConsCell list) {
      if (this.paramTypes != null && list != null) {
         if (list.getTail() != null) {
            return false;
         } else {
            AbstractNode head = list.getHead();
            return head instanceof NameNode && ((NameNode) head).getName().equals(this.methodName);
         }
      } else {
         return false;
      }
   }

   /**
    * Counts how many values collectStates will record for the list: each methodName element counts
    * as the number of parameters (0 when paramTypes is null) and every other element counts 1. For
    * example, x, methodName, y with three parameters gives 5. Both methods must keep this rule, or
    * the arrays sized from this count would be too small.
    */
   @Override
   public int countSlots(ConsCell list) {
      String name = this.methodName;

      int count;
      for(count = 0; list != null; list = list.getTail()) {
         AbstractNode head = list.getHead();
         if (head instanceof NameNode && ((NameNode) head).getName().equals(name)) {
            if (this.paramTypes != null) {
               count += this.paramTypes.length;
            }
         } else {
            ++count;
         }
      }

      return count;
   }

   /**
    * Emits the argument list in order and records the state triple of each pushed value in the
    * three parallel arrays, which must hold at least countSlots(list) entries. A methodName
    * element loads each parameter from successive slots, starting at getBaseSlot() and advancing
    * by the width that loadVariable returns; every other element is evaluated through the visitor.
    */
   @Override
   public void collectStates(char keyHigh, char keyMid, ConsCell list, int[] states, int[] pendings, int keyLow, String[] values) throws VisitException {
      long seed = (long) keyHigh << 48 | (long) keyMid << 48 >>> 16 | (long) keyLow << 32 >>> 32;
      long loadSeed = seed ^ 0x8ce4dd03058L;
      int loadHigh = (int) (loadSeed >>> 48);
      int loadMid = (int) (loadSeed << 16 >>> 32);
      int loadLow = (int) (loadSeed << 48 >>> 48);
      long typeSeed = seed ^ 0x559333b185bcL;
      int typeHigh = (int) (typeSeed >>> 48);
      int typeMid = (int) (typeSeed << 16 >>> 48);
      int typeLow = (int) (typeSeed << 32 >>> 32);
      long evalSeed = seed ^ 0x6cef1a148ce2L;
      int evalHigh = (int) (evalSeed >>> 48);
      long evalLow = evalSeed << 16 >>> 16;
      TypeInfo[] types = this.paramTypes;
      String name = this.methodName;
      int index = 0;

      while(list != null) {
         AbstractNode head = list.getHead();
         if (head instanceof NameNode && ((NameNode) head).getName().equals(name)) {
            if (types != null) {
               int len = types.length;
               int s = this.getBaseSlot();

               for(int i = 0; i < len; ++i) {
                  TypeInfo type = types[i];
                  s += this.writer.loadVariable(s, (short) loadHigh, loadMid, type, (short) loadLow);
                  // Loading does not update the state fields, so they are set from the parameter's
                  // declared type before being recorded.
                  this.writeArgumentPair((char) typeHigh, (char) typeMid, type, typeLow);
                  states[index] = this.state;
                  pendings[index] = this.pending;
                  values[index] = this.value;
                  ++index;
               }
            }
         } else {
            head.accept((short) evalHigh, this, evalLow);
            states[index] = this.state;
            pendings[index] = this.pending;
            values[index] = this.value;
            ++index;
         }

         list = list.getTail();
      }

   }

   /**
    * Emits a complete call. The target is evaluated before the arguments, so its value lies
    * beneath them on the operand stack. Then the argument arrays are sized with countSlots and
    * filled by collectStates, the call is emitted, the result type is taken from the descriptor,
    * and emitHeader turns a state 344 result into a pushed null.
    */
   void emitMethodBody(AbstractNode target, int methodIndex, int keyHigh, String descriptor, int keyMid, ConsCell arguments, char keyLow) throws VisitException {
      long seed = ((long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ key;
      long collectSeed = seed ^ 0x7360d5b24470L;
      int collectHigh = (int) (collectSeed >>> 48);
      int collectMid = (int) (collectSeed << 16 >>> 48);
      int collectLow = (int) (collectSeed << 32 >>> 32);
      long resultSeed = seed ^ 0x4c645a551307L;
      int resultHigh = (int) (resultSeed >>> 32);
      int resultMid = (int) (resultSeed << 32 >>> 48);
      int resultLow = (int) (resultSeed << 48 >>> 48);
      long headerSeed = seed ^ 0x1b5c78d3e2e2L;
      int headerHigh = (int) (headerSeed >>> 32);
      int headerMid = (int) (headerSeed << 32 >>> 56);
      int headerLow = (int) (headerSeed << 40 >>> 40);
      long evalSeed = seed ^ 0x1f8fcfa6c892L;
      target.accept((short) (int) (evalSeed >>> 48), this, evalSeed << 16 >>> 16);
      int count = this.countSlots(arguments);
      int[] states = new int[count];
      int[] pendings = new int[count];
      String[] values = new String[count];
      this.collectStates((char) collectHigh, (char) collectMid, arguments, states, pendings, collectLow, values);
      this.writer.emitCall(methodIndex, descriptor);
      this.applyResultType(descriptor, false, false, resultHigh, (char) resultMid, (short) resultLow);
      this.emitHeader(headerHigh, (byte) headerMid, headerLow);
   }

   /**
    * For a method whose receiverType is VOID, a returned expression is evaluated for its side
    * effects and discarded: pop2 (88) for a wide value, pop (87) otherwise, and nothing when the
    * state is 344 because nothing was pushed. The expression is then cleared, so writeDescriptor
    * receives null as for a bare return; in all other cases the expression is passed through
    * unchanged.
    */
   @Override
   protected void handleBody(ReturnNode node) throws VisitException {
      // No key parameters reach this override, so its seed comes from the static key alone.
      long seed = key ^ 0x1b164b061b6cL;
      long returnSeed = seed ^ 0x68bfa9768b19L;
      int returnHigh = (int) (returnSeed >>> 32);
      int returnMid = (int) (returnSeed << 32 >>> 48);
      int returnLow = (int) (returnSeed << 48 >>> 48);
      long evalSeed = seed ^ 0x132c1f8d088dL;
      int evalHigh = (int) (evalSeed >>> 48);
      long evalLow = evalSeed << 16 >>> 16;
      AbstractNode expression = node.getExpression();
      if (expression != null && this.receiverType == TypeInfo.VOID) {
         this.emitExpression(expression, (short) evalHigh, evalLow);
         if (this.isWide(this.state, this.pending)) {
            this.writer.insn(88);
         } else {
            if (this.state != 344) {
               this.writer.insn(87);
            }
         }

         expression = null;
      }

      this.writeDescriptor(expression, returnHigh, (short) returnMid, (char) returnLow);
   }

   /**
    * Records receiverType, currentName and currentSignature. If the signature is null it returns
    * -1 and allocates nothing. Otherwise it registers a local named by the signature at the first
    * free slot (getMaxLocals) and raises the maximum by that local's width; for example, with a
    * maximum of 3 and a wide type the entry goes to slot 3, the maximum becomes 5, and 3 is
    * returned.
    */
   public int addMember(TypeInfo receiverType, char keyHigh, int keyMid, String currentName, String currentSignature, int keyLow, LocalTable table) throws VisitException {
      long seed = ((long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48) ^ key ^ 0x2961bc00d14fL;
      long entryHigh = seed >>> 16;
      int entryLow = (int) (seed << 48 >>> 48);
      this.receiverType = receiverType;
      this.currentName = currentName;
      this.currentSignature = currentSignature;
      if (currentSignature == null) {
         return -1;
      } else {
         int first = this.getMaxLocals();
         int size = this.addEntry(receiverType, currentSignature, first, entryHigh, (char) entryLow, table);
         int total = first + size;
         this.setMaxLocals(total);
         return first;
      }
   }

   public void setReturnType(TypeInfo returnType) {
      this.returnType = returnType;
   }

   /**
    * Convenience form of addMethodDetail: the extra variable is present exactly when the method is
    * not static, the base slot is 0 and the signature comes from getSignature().
    */
   public int addMethod(TypeInfo[] types, boolean isStatic, String prefix, String className, String methodName, LocalTable table) throws VisitException {
      long seed = key ^ 0x32db3c14ddeL ^ 0x761936d17517L;
      return this.addMethodDetail(types, isStatic, prefix, className, (int) (seed >>> 32), methodName, !isStatic, (char) (int) (seed << 32 >>> 48), 0, this.getSignature(), (short) (int) (seed << 48 >>> 48), table);
   }

   /**
    * Stores the method's description and registers its locals in order. When hasExtraArg is set,
    * prefix plus "0" goes at baseSlot as a reference typed by the signature, then prefix plus "1",
    * "2" and so on follow at increasing slots, each advancing by the width that addEntry returns.
    * The maximum local count is raised only if it is lower, and the first slot after the
    * parameters is returned. Example: prefix "p", base 0, extra variable, parameters int and
    * String with neither wide gives p0 at 0, p1 at 1, p2 at 2, and returns 3.
    */
   public int addMethodDetail(TypeInfo[] paramTypes, boolean isStatic, String prefix, String className, int keyHigh, String methodName, boolean hasExtraArg, char keyMid, int baseSlot, String signature, short keyLow, LocalTable table) throws VisitException {
      long seed = ((long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ key ^ 0x790eb4f95a01L;
      long entryHigh = seed >>> 16;
      int entryLow = (int) (seed << 48 >>> 48);
      this.paramTypes = paramTypes;
      this.className = className;
      this.methodName = methodName;
      this.baseSlot = baseSlot;
      this.hasExtraArg = hasExtraArg;
      if (signature != null) {
         // A null signature leaves descriptor at its earlier value.
         this.descriptor = TypeResolver.toBinaryName(signature);
      }

      this.isStatic = isStatic;
      int slot = baseSlot;
      if (hasExtraArg) {
         String selfName = prefix + "0";
         table.put(selfName, new LocalVariable(307, TypeResolver.toInternalName(signature), 0, slot++, new NameNode(selfName)));
      }

      for(int i = 0; i < paramTypes.length; ++i) {
         String entryName = prefix + (i + 1);
         slot += this.addEntry(paramTypes[i], entryName, slot, entryHigh, (char) entryLow, table);
      }

      if (this.getMaxLocals() < slot) {
         this.setMaxLocals(slot);
      }

      return slot;
   }

   /**
    * Allocates one named local at the first free slot without touching receiverType or
    * currentName: a null name returns -1, and otherwise the new slot is returned and the maximum
    * grows by the local's width.
    */
   public int addArgument(TypeInfo type, String name, short keyHigh, long keyLow, LocalTable table) throws VisitException {
      long seed = ((long) keyHigh << 48 | keyLow << 16 >>> 16) ^ key ^ 0x7a9ba0450488L;
      long entryHigh = seed >>> 16;
      int entryLow = (int) (seed << 48 >>> 48);
      if (name == null) {
         return -1;
      } else {
         int first = this.getMaxLocals();
         int size = this.addEntry(type, name, first, entryHigh, (char) entryLow, table);
         this.setMaxLocals(first + size);
         return first;
      }
   }

   /**
    * Registers one local: it computes the type triple into state, pending and value (a fixed
    * reference class for TypeInfo.VOID), stores a LocalVariable carrying that triple and the slot,
    * and returns the width, 2 if isWide reports the type as wide and 1 otherwise. Because it
    * overwrites the state fields, it must not run between evaluating an expression and using that
    * expression's state.
    */
   private int addEntry(TypeInfo type, String name, int slot, long keyHigh, char keyLow, LocalTable table) throws VisitException {
      long seed = (keyHigh << 16 | (long) keyLow << 48 >>> 48) ^ key;
      long typeSeed = seed ^ 0x7ed617b18af3L;
      int typeHigh = (int) (typeSeed >>> 48);
      int typeMid = (int) (typeSeed << 16 >>> 48);
      int typeLow = (int) (typeSeed << 32 >>> 32);
      if (type == TypeInfo.VOID) {
         this.state = 307;
         this.pending = 0;
         this.value = decryptString(20023, 0x762e44079423d193L ^ seed);
      } else {
         this.writeArgumentPair((char) typeHigh, (char) typeMid, type, typeLow);
      }

      LocalVariable variable = new LocalVariable(this.state, this.value, this.pending, slot, new NameNode(name));
      table.put(name, variable);
      return this.isWide(this.state, this.pending) ? 2 : 1;
   }

   /**
    * Registers a local from a field descriptor string: leading '[' characters are counted as array
    * dimensions, and the next character is mapped to a sort. For sort 307 the class name is the
    * text between that character and the final one; for example, "[[Lfoo;" gives two dimensions
    * and "foo". The dims 0 branch computes the same substring as the other branch.
    */
   public void addType(String typeDescriptor, String name, int slot, LocalTable table) throws VisitException {
      long seed = key ^ 0x607f0e433bebL ^ 0x4d6dba2f1a63L;
      int stateHigh = (int) (seed >>> 56);
      long stateLow = seed << 8 >>> 8;
      int dims = 0;

      while(true) {
         char element;
         if ((element = typeDescriptor.charAt(dims)) != '[') {
            int type = TypeResolver.typeSortOf(element, (byte) stateHigh, stateLow);
            String typeName = null;
            if (type == 307) {
               if (dims == 0) {
                  typeName = typeDescriptor.substring(1, typeDescriptor.length() - 1);
               } else {
                  typeName = typeDescriptor.substring(dims + 1, typeDescriptor.length() - 1);
               }
            }

            table.put(name, new LocalVariable(type, typeName, dims, slot, new NameNode(name)));
            return;
         }

         ++dims;
      }
   }

   /**
    * Pushes a new array holding every parameter, read from consecutive slots starting at slot. A
    * null types array yields an empty array and returns 1. Otherwise, for each index it emits dup
    * (89), the index and the value, then aastore (83), and returns 8. A primitive value is wrapped
    * by new, dup, its load and the wrapper constructor, and the slot advances by the width that
    * loadVariable returns; a reference is loaded with one slot.
    */
   public static int writeArguments(CodeWriter cw, TypeInfo[] types, int slot, int keyHigh, byte keyMid, int keyLow) {
      try {
         long seed = ((long) keyHigh << 32 | (long) keyMid << 56 >>> 32 | (long) keyLow << 40 >>> 40) ^ key;
         long loadSeed = seed ^ 0x11325399238aL;
         int loadHigh = (int) (loadSeed >>> 48);
         int loadMid = (int) (loadSeed << 16 >>> 32);
         int loadLow = (int) (loadSeed << 48 >>> 48);

         if (types == null) {
            cw.pushInt(0);
            cw.newArray(decryptString(27270, 0x23a3a59d34dae9aeL ^ seed));
            return 1;
         } else {
            // One single-element array is reused for every primitive, so each constructor
            // descriptor has the form (type)V for that parameter's type.
            TypeInfo[] augmented = new TypeInfo[1];
            int len = types.length;
            cw.pushInt(len);
            cw.newArray(decryptString(27510, 0x237b95212c67e856L ^ seed));

            for (int i = 0; i < len; ++i) {
               cw.insn(89);
               cw.pushInt(i);
               if (types[i].isPrimitive()) {
                  FieldDescriptor fd = (FieldDescriptor) types[i];
                  String head = fd.getName();
                  cw.newObject(head);
                  cw.insn(89);
                  slot += cw.loadVariable(slot, (short) loadHigh, loadMid, fd, (short) loadLow);
                  augmented[0] = fd;
                  cw.invokeSpecial(head, decryptString(31747, 0x4d36f9814b407f11L ^ seed), TypeUtil.methodDescriptor(TypeInfo.VOID, augmented));
               } else {
                  cw.loadLocal(slot++);
               }
               cw.insn(83);
            }

            return 8;
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Converts the object on top of the stack to type and records that type in the state fields.
    * With VOID it only calls emitHeader, so a state 344 value becomes null. Otherwise a state 344
    * value raises a VisitException naming currentName, a primitive is cast to its wrapper and
    * unboxed with a virtual call, and any other type goes through castTo.
    */
   protected void writeArgument(long keyHigh, TypeInfo type, short keyLow, CodeWriter cw) throws VisitException {
      long seed = (keyHigh << 16 | (long) keyLow << 48 >>> 48) ^ key;
      long typeSeed = seed ^ 0x44fe34eaee88L;
      int typeHigh = (int) (typeSeed >>> 48);
      int typeMid = (int) (typeSeed << 16 >>> 48);
      int typeLow = (int) (typeSeed << 32 >>> 32);
      long headerSeed = seed ^ 0x7951aa3acda6L;
      int headerHigh = (int) (headerSeed >>> 32);
      int headerMid = (int) (headerSeed << 32 >>> 56);
      int headerLow = (int) (headerSeed << 40 >>> 40);
      if (type == TypeInfo.VOID) {
         this.emitHeader(headerHigh, (byte) headerMid, headerLow);
      } else {
         if (this.state == 344) {
            throw new VisitException(decryptString(1978, 0x58b640867e45fc78L ^ seed) + this.currentName);
         } else if (type instanceof FieldDescriptor) {
            FieldDescriptor primitive = (FieldDescriptor) type;
            String wrapper = primitive.getName();
            cw.checkCast(wrapper);
            cw.invokeVirtual(wrapper, primitive.getDescriptor(), primitive.getWrapperName());
            this.writeArgumentPair((char) typeHigh, (char) typeMid, type, typeLow);
         } else {
            cw.castTo(type);
            this.writeArgumentPair((char) typeHigh, (char) typeMid, type, typeLow);
         }
      }
   }

   /**
    * Entry point for setting the state fields from a type: it starts writeArgumentBody at array
    * depth 0.
    */
   public void writeArgumentPair(char keyHigh, char keyMid, TypeInfo type, int keyLow) throws VisitException {
      long seed = ((long) keyHigh << 48 | (long) keyMid << 48 >>> 16 | (long) keyLow << 32 >>> 32) ^ key ^ 0xe5194a72f1aL;
      this.writeArgumentBody(seed >>> 16, type, 0, (short) (int) (seed << 48 >>> 48));
   }

   /**
    * Sets the state triple for type: a primitive gives its sort with no class name, an array
    * recurses into its component type with the depth one higher, and anything else gives 307 with
    * the internal class name. For example int[][] ends with int's sort and pending 2. A
    * LoaderException from resolving a component type becomes a VisitException naming the array
    * type.
    */
   private void writeArgumentBody(long keyHigh, TypeInfo type, int depth, short keyLow) throws VisitException {
      long seed = (keyHigh << 16 | (long) keyLow << 48 >>> 48) ^ key;
      long innerSeed = seed ^ 0x317d8923b854L;
      long innerHigh = innerSeed >>> 16;
      int innerLow = (int) (innerSeed << 48 >>> 48);
      long stateSeed = seed ^ 0x51af0693e6a9L;
      int stateHigh = (int) (stateSeed >>> 56);
      long stateLow = stateSeed << 8 >>> 8;
      if (type.isPrimitive()) {
         FieldDescriptor primitive = (FieldDescriptor) type;
         this.state = TypeResolver.typeSortOf(primitive.getTypeCode(), (byte) stateHigh, stateLow);
         this.pending = depth;
         this.value = null;
      } else if (type.isArray()) {
         try {
            this.writeArgumentBody(innerHigh, type.getComponentType(), depth + 1, (short) innerLow);
         } catch (LoaderException e) {
            throw new VisitException(decryptString(12947, 0x63b22dd0fab608dcL ^ seed) + type.getName2());
         }
      } else {
         this.state = 307;
         this.pending = depth;
         this.value = TypeResolver.toInternalName(type.getName2());
      }

   }

   /**
    * Converts the current value to a primitive type, but only when it is a scalar (pending 0) and
    * not a branch state; arrays and branch states return without emitting anything. A
    * non-primitive target type raises a VisitException.
    */
   public void emitCast(int keyHigh, TypeInfo type, char keyMid, char keyLow) throws VisitException {
      long seed = ((long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ key;
      long stateSeed = seed ^ 0x431e01c7a405L;
      int stateHigh = (int) (stateSeed >>> 56);
      long stateLow = stateSeed << 8 >>> 8;
      if (this.pending == 0 && !isBranchState(this.state)) {
         if (type instanceof FieldDescriptor) {
            FieldDescriptor primitive = (FieldDescriptor) type;
            this.convert(this.state, TypeResolver.typeSortOf(primitive.getTypeCode(), (byte) stateHigh, stateLow));
         } else {
            throw new VisitException(decryptString(2765, 0xb24f554d5a1f224L ^ seed));
         }
      }
   }

   /**
    * Decodes bytes as modified UTF-8 into at most one char per byte, which is why the output can
    * be sized by the input length. A byte below 0xC0 maps straight to a char, a lead byte below
    * 0xE0 joins the next byte (0xC3 0xA9 gives 0xE9), and any higher lead joins the next two (0xE2
    * 0x82 0xAC gives 0x20AC).
    */
   private static String decodeModifiedUtf8(byte[] input) {
      int inLen = input.length;
      char[] output = new char[inLen];
      int outLen = 0;
      int idx = 0;
      while (idx < inLen) {
         int b1 = input[idx] & 0xFF;
         if (b1 < 0xC0) {
            output[outLen++] = (char) b1;
            idx++;
            continue;
         }
         if (b1 < 0xE0) {
            char c = (char) (((b1 & 0x1F) << 6)
                           | (input[++idx] & 0x3F));
            output[outLen++] = c;
            idx++;
            continue;
         }
         // The three-byte form is decoded only when two more bytes exist; otherwise the lead byte
         // is skipped.
         if (idx < inLen - 2) {
            char hi = (char) (((b1 & 0x0F) << 12)
                           | ((input[++idx] & 0x3F) << 6));
            char c = (char) (hi | (input[++idx] & 0x3F));
            output[outLen++] = c;
            idx++;
            continue;
         }
         idx++;
      }
      return new String(output, 0, outLen);
   }

   // strings are decrypted on first use and cached by index
   private static String decryptString(int idx, long seed) {
      try {
         // The low 15 bits of the seed and a constant are XORed into the index, so one slot is
         // reached only by the matching index and seed pair; the same seed then supplies the DES
         // key bytes.
         idx ^= (int)(seed & 0x7fffL) ^ 0x4535;

         if (decryptedStrings[idx] == null) {
            Object[] ctx;

            try {
               // Cipher objects keep state between init and doFinal and are not thread-safe, so
               // each thread id gets its own Cipher, key factory and zero IV, created on that
               // thread's first call.
               Long threadId = Thread.currentThread().getId();
               ctx = (Object[]) threadCipherCache.get(threadId);
               if (ctx == null) {
                  ctx = new Object[3];
                  ctx[0] = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
                  ctx[1] = javax.crypto.SecretKeyFactory.getInstance("DES");
                  ctx[2] = new javax.crypto.spec.IvParameterSpec(new byte[8]);
                  threadCipherCache.put(threadId, ctx);
               }
            } catch (Exception e) {
               throw new RuntimeException("selrovo/ai", e);
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(seed >>> 56);

            // The key bytes are the seed in big-endian order; for example 0x0102030405060708 gives
            // bytes 01 to 08.
            for (int i = 1; i < 8; ++i) {
               keyBytes[i] = (byte)(seed << (i * 8) >>> 56);
            }

            javax.crypto.spec.DESKeySpec keySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
            javax.crypto.SecretKey secretKey = ((javax.crypto.SecretKeyFactory)ctx[1]).generateSecret(keySpec);
            ((javax.crypto.Cipher)ctx[0]).init(2, secretKey, (javax.crypto.spec.IvParameterSpec)ctx[2]);
            // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the stored text
            // turns back into the same cipher bytes.
            byte[] cipherBytes = encryptedStrings[idx].getBytes("ISO-8859-1");
            decryptedStrings[idx] = decodeModifiedUtf8(((javax.crypto.Cipher)ctx[0]).doFinal(cipherBytes));
         }

         return decryptedStrings[idx];
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * The cast to the type variable is erased, so any Throwable, checked or not, is rethrown
    * unwrapped without a throws clause. The RuntimeException return type lets callers write throw
    * rethrow(t), but no value is ever returned.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T)t;
   }

   /**
    * Initialized before the static block below, since static initializers run in textual order and
    * that block derives its first seed from this key; every seed in the class is XORed with it.
    */
   private static final long key = CachedBitKey.create(3506012624111854975L, -2881666778302368504L, null).mix(114564668138175L);

   /**
    * One entry per string, filled by the static block with the output of its first decryption,
    * which decryptString decrypts again with a key from the caller's seed.
    */
   private static final String[] encryptedStrings;

   /**
    * Cache parallel to encryptedStrings and indexed the same way; a null entry means the string
    * has not been decrypted yet.
    */
   private static final String[] decryptedStrings;

   /**
    * Maps a thread id to its three-element array of Cipher, SecretKeyFactory and IvParameterSpec.
    */
   private static final Map threadCipherCache = new HashMap(13);

   static {
      // Decrypts each stored chunk with a key derived from the class key and fills
      // encryptedStrings, then the cache, then the static constants, in that order because
      // decryptString reads both arrays.
      try {
         long seed = key ^ 0x27ce4cb9b7fbL;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (seed >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (seed << i * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         String[] strings = new String[41];
         int count = 0;
         // each blob holds chunks; the first is 16 chars, every later one is prefixed by its length
         String[] blobs = { "", "" };
         for (String blob : blobs) {
            int length = blob.length();
            char chunkLength = '\u0010';
            int pos = -1;
            // Trace of the chunk walk: pos starts at -1 and becomes 0, so the first chunk is chars
            // 0 to 15 and pos moves to 16. If the blob continues, the char at 16 is the next
            // length n; the loop then steps pos to 17 and reads chars 17 to 16 + n, so each length
            // char is skipped.
            while (true) {
               pos++;
               String chunk = blob.substring(pos, pos + chunkLength);
               strings[count++] = decodeModifiedUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
               if ((pos += chunkLength) >= length) {
                  break;
               }
               chunkLength = blob.charAt(pos);
            }
         }
         encryptedStrings = strings;
         decryptedStrings = new String[41];
         // These assignments must follow the array setup above, since decryptString indexes both
         // arrays.
         descPrefix = decryptString(28141, 0x53707734cf6a276fL ^ seed);
         castOwner = decryptString(26368, 0x632392528231adbdL ^ seed);
         returnClass = decryptString(29302, 0x1c914f2a7497b8fbL ^ seed);
         arraySuffix = decryptString(10214, 0x4aec0f8f965ced6eL ^ seed);
         nullType = decryptString(23751, 0x72c48fd9687c167eL ^ seed);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }
}
