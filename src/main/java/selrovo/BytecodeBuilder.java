/*
 * Compiles Java source snippets (statements, a single expression, or a whole method declaration)
 * into bytecode for one declaring class. A hand-written lexer turns the text into Tok records, the
 * nested Parser builds AST nodes from them (ConsCell lists, CodedValue statement and operator
 * nodes, literal values, LocalVariables), and MethodCodeWriter emits those nodes into the one
 * CodeWriter created in the constructor. Callers first bind names into the shared LocalTable: the
 * special variables ($0, $1.., $args, $$, $r, $_), the $proceed handler and the locals live at a
 * pc. They then compile source against those names. Before a method body is stored, returns and
 * exits inspect its AST to decide whether a trailing return is needed or a missing one is an
 * error.
 */
package selrovo;

import java.util.ArrayList;
import java.util.List;

/**
 * Driver of the source-snippet compiler: reads Java source text (a member, statements or an
 * expression) in the context of a class, builds the AST and generates its code with
 * MethodCodeWriter into a CodeWriter.
 */
public class BytecodeBuilder {
   /**
    * Prefix for positional parameter names: begin and compileBody pass it so that parameters are
    * bound as $0 (the target) and $1, $2 and so on.
    */
   static final String PARAM_PREFIX = "$";
   static final String ARGS_NAME = "$args";
   static final String PARAMS_NAME = "$$";
   static final String RETURN_TYPE_NAME = "$r";
   static final String RESULT_NAME = "$_";
   static final String PROCEED_NAME = "$proceed";

   /**
    * Turns parsed nodes into instructions and writes them into writer, so everything this builder
    * compiles collects in that one CodeWriter.
    */
   private final MethodCodeWriter gen;
   private final CodeWriter writer;
   private final TypeInfo declaring;
   /**
    * Holds names bound before compiling: special variables, parameters and live locals. emitCall
    * parses against a new table built on this one, so locals declared in its snippet are put into
    * that new table instead.
    */
   private final LocalTable table = new LocalTable();
   /**
    * The three constructor key parts packed into one long; newLocal and register pass it on whole,
    * together with its top 16 bits cast back to a short.
    */
   private final long key;

   public BytecodeBuilder(short keyHigh, int keyMid, TypeInfo declaringClass, char keyLow) {
      // Shifts bind tighter than |. keyHigh is sign-extended and shifted into bits 48-63, keyMid
      // is shifted left 32 and then unsigned right 16 into bits 16-47, and keyLow fills bits 0-15.
      // For example, keyHigh 1, keyMid 2 and keyLow 3 give 0x0001000000020003.
      this.key = (long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | keyLow;
      this.declaring = declaringClass;
      // The class file found with the key parts supplies the constant pool that the new
      // instructions refer to.
      ClassFile2 cf = declaringClass.lookup(keyHigh, keyMid, (short) keyLow);
      this.writer = new CodeWriter(cf.getConstantPool(), 0, 0);
      // The generator writes into the writer created just above, so getWriter and build hand out
      // the code it emits.
      this.gen = new MethodCodeWriter(writer, declaringClass, declaringClass.getContext());
   }

   public CodeWriter getWriter() { return writer; }

   /**
    * Returns the same writer as getWriter and does no extra step on the call.
    */
   public CodeWriter build() { return writer; }

   /** Records a local variable of the given type and name; returns its slot. */
   public int newLocal(TypeInfo type, String name) throws VisitException {
      // Forwards the top 16 bits of key (keyHigh) and the whole key; the local is recorded in the
      // shared table.
      return gen.addArgument(type, name, (short) (key >>> 48), key, table);
   }

   /** Records the result type ($r) and, if useResult, the result variable $_; returns its slot or -1. */
   public int emitTarget(TypeInfo type, int k1, char k2, char k3, boolean useResult) throws VisitException {
      // The return type is stored on the generator first. addMember then binds RETURN_TYPE_NAME
      // and, only when useResult is true, RESULT_NAME, so compileBody, which passes false, gets no
      // $_.
      gen.setReturnType(type);
      return gen.addMember(type, k2, k1, RETURN_TYPE_NAME, useResult ? RESULT_NAME : null, k3, table);
   }

   public int addReference(TypeInfo type, int k1, char k2, char k3, boolean useResult) throws VisitException {
      // Same as emitTarget; every argument is forwarded unchanged.
      return emitTarget(type, k1, k2, k3, useResult);
   }

   /** Records the parameters $0 (target), $1.. starting at slot varNo; returns the next free slot. */
   public int begin(String target, TypeInfo[] params, int k1, boolean use0, short k2, int varNo, boolean isStatic, int k3)
         throws VisitException {
      // Binds $0, $1.., ARGS_NAME and PARAMS_NAME into table; the short k2 is passed on as a char
      // and k3 as a short.
      return gen.addMethodDetail(params, isStatic, PARAM_PREFIX, ARGS_NAME, k1, PARAMS_NAME, use0, (char) k2, varNo,
            target, (short) k3, table);
   }

   /** Sets the handler that compiles $proceed(...). */
   public void addInstruction(byte k1, int k2, NodeVisitor handler, int k3) {
      gen.setFieldHandler(handler, PROCEED_NAME);
   }

   /** Makes $proceed(...) call target.method(...) (a static method if target is null). */
   public void addCheck(int k1, String target, String method, int k2, int k3) throws VisitException {
      // The target text is parsed as one expression against the shared table, so it can name $0,
      // $1 and the like; a null target leaves only the bare method name.
      AbstractNode targetExpr = target == null ? null : new Parser(target, table, null, null).expression();
      // ProceedCall rebuilds the call with the actual arguments at each $proceed use.
      gen.setFieldHandler(new ProceedCall(targetExpr, method), PROCEED_NAME);
   }

   /** Makes $proceed(...) an invokespecial of the method reference at methodIndex on target. */
   public void addSpecialCheck(String target, String className, String method, String desc, int methodIndex) throws VisitException {
      AbstractNode targetExpr = new Parser(target, table, null, null).expression();
      // MemberRefEmitter gets this builder, the parsed target, the constant pool index of the
      // method reference, and its descriptor, class and name.
      gen.setFieldHandler(new MemberRefEmitter(this, targetExpr, methodIndex, desc, className, method), PROCEED_NAME);
   }

   /** Records the locals of the LocalVariableTable of code that are live at pc. */
   public boolean attach(CodeAttribute2 code, int pc, char k1, long k2) throws VisitException {
      // When the code has no local variable table, the method returns false and binds nothing.
      LocalVariableTableAttribute variables = (LocalVariableTableAttribute) code.getAttribute(LocalVariableTableAttribute.primaryText);
      if (variables == null) return false;
      for (int i = 0, n = variables.getEntryCount(); i < n; i++) {
         int start = variables.getStartPc(i);
         // An entry covers the half-open range from start to start plus length; start 10 and
         // length 5 match pc 10 through 14 but not 15.
         if (start <= pc && pc < start + variables.getLength(i))
            gen.addType(variables.getDescriptor(i), variables.getName(i), variables.getNextStartPc(i), table); // the slot
      }
      // true only says the table exists; no entry may have covered pc.
      return true;
   }

   /** Compiles statements. */
   public void finish(char k1, int k2, String src, int k3) throws VisitException {
      emitCall(k1, k2, src, k3);
   }

   public void emitCall(char k1, int k2, String src, int k3) throws VisitException {
      // A new table built on table receives the locals the snippet declares, while names recorded
      // earlier can still be found.
      Parser parser = new Parser(src, new LocalTable(table), gen, declaring.getContext());
      ConsCell head = null, last = null;
      // Statements are read until the tokens run out. A lone ';' comes back null and is dropped;
      // the others are chained into one list in source order.
      while (parser.more()) {
         AbstractNode statement = parser.statement();
         if (statement == null) continue;
         ConsCell cell = new ConsCell(statement);
         if (head == null) head = cell; else last.setTail(cell);
         last = cell;
      }
      // Source holding nothing or only semicolons emits nothing. The long puts k2 from bit 16 up
      // and the low 16 bits of k3 below it; k2 3 and k3 0x12345 give 0x32345.
      if (head != null) head.accept((short) k1, gen, (long) k2 << 16 | (k3 & 0xffff)); // a block: each statement
   }

   /** Compiles an expression, leaving its value on the stack. */
   public void register(String src) throws VisitException {
      // Parsed against the shared table itself and compiled with the key split as in newLocal.
      AbstractNode expr = create(src, table);
      if (expr != null) gen.emitExpression(expr, (short) (key >>> 48), key);
   }

   /** Parses an expression. */
   public static AbstractNode create(String src, LocalTable table) throws VisitException {
      // With no generator and no pool the parser has no TypeResolver, so it reads expressions
      // only; it cannot resolve type names.
      Parser parser = new Parser(src, table, null, null);
      AbstractNode expr = parser.expression();
      // end() throws if tokens remain, so "a b" is rejected instead of compiling only a.
      parser.end();
      return expr;
   }

   /** Compiles a method declaration of the declaring class. */
   public BaseType find(int k1, String src, char k2, char k3) throws VisitException {
      // Expected shape: modifiers, return type, name, a parameter list, an optional throws list,
      // then either ';' or a body block.
      Parser parser = new Parser(src, table, gen, declaring.getContext());
      try {
         int modifiers = parser.modifiers();
         TypeInfo returnType = parser.type();
         String name = parser.ident();
         parser.expect('(');
         // Types and names are collected in parallel; compileBody binds each parameter under its
         // source name as well as under $1, $2 and so on.
         List types = new ArrayList(), names = new ArrayList();
         // Each parameter after the first must follow a ','. A leading final is skipped, and
         // brackets after the name (int a[]) are added to the type.
         while (parser.tok(0).kind != ')') {
            if (!types.isEmpty()) parser.expect(',');
            while (parser.tok(0).kind == 315) parser.next(); // final
            TypeInfo type = parser.type();
            names.add(parser.ident());
            types.add(parser.arrayOf(type, parser.dims()));
         }
         // Consumes the closing ')'.
         parser.next();
         TypeInfo[] params = (TypeInfo[]) types.toArray(new TypeInfo[types.size()]);
         TypeInfo[] exceptions = new TypeInfo[0];
         // 341 is the kind of the throws keyword (KEYWORDS index 41 plus 300); the types after it
         // are comma-separated.
         if (parser.tok(0).kind == 341) {
            List exceptionList = new ArrayList();
            do { parser.next(); exceptionList.add(parser.type()); } while (parser.tok(0).kind == ',');
            exceptions = (TypeInfo[]) exceptionList.toArray(new TypeInfo[exceptionList.size()]);
         }
         MethodWriter method = new MethodWriter(k1, returnType, name, k2, params, k3, declaring);
         method.setModifiers(k2, modifiers, k1, k3);
         if (exceptions.length > 0) method.setExceptionTypes(k1, k3, exceptions, k2);
         // A declaration ending in ';' has no body. Unless it is native (0x0100) it is marked
         // abstract with 0x0400, the flag compileBody clears, and no text may follow the ';'.
         if (parser.tok(0).kind == ';') {
            parser.next();
            if ((modifiers & 0x0100) == 0) method.setModifiers(k2, modifiers | 0x0400, k1, k3);
            parser.end();
         } else {
            // Passes the collected names so that the body can use the parameters' source names.
            compileBody(method, parser, names, k1, k2, k3);
         }
         return method;
      } catch (LoaderException e) {
         // Only the message of the loading failure is carried into the VisitException.
         throw new VisitException(e.getMessage());
      }
   }

   /** Compiles the block src as the body of method (MethodWriter.setSignature); its parameters are $1, $2... */
   public void compileBody(int k1, MethodWriter method, String src, char k2, char k3) throws VisitException, LoaderException {
      // names is null here, so the parameters can be reached only as $1, $2.., $args and $$.
      compileBody(method, new Parser(src, table, gen, declaring.getContext()), null, k1, k2, k3);
   }

   /** Compiles the block at parser as the body of method, its parameters also bound to names (if given); method is then not abstract. */
   private void compileBody(MethodWriter method, Parser parser, List names, int k1, char k2, char k3) throws VisitException, LoaderException {
      MemberInfo info = method.getMethodInfo();
      TypeInfo[] params = method.getParameterTypes();
      TypeInfo returnType = method.getReturnType();
      // 0x0008 is the static access flag; it decides whether slot 0 holds this and so where the
      // parameters start.
      boolean isStatic = (info.getAccessFlags() & 0x0008) != 0;
      gen.addMethod(params, isStatic, PARAM_PREFIX, ARGS_NAME, PARAMS_NAME, table);
      // Example: an instance method (int a, long b, String c) binds a to slot 1, b to 2 and c to
      // 4, because long and double take two slots.
      for (int i = 0, slot = isStatic ? 0 : 1; names != null && i < params.length; i++) {
         gen.addType(TypeUtil.descriptorOf(params[i]), (String) names.get(i), slot, table);
         slot += params[i] == TypeInfo.LONG || params[i] == TypeInfo.DOUBLE ? 2 : 1;
      }
      // false: a method body gets $r but no $_ result variable.
      emitTarget(returnType, k1, k2, k3, false);
      gen.thisMethod = info; // calls in the body find the method itself
      // The body block opens its own scope. end() rejects any text after the closing brace.
      ConsCell body = parser.block();
      parser.end();
      // k2 and k3 are chars here, so both are non-negative and k3 needs no mask.
      body.accept((short) k1, gen, (long) k2 << 16 | k3);
      // The body can complete normally here. A void method gets a trailing return; any other type
      // fails, e.g. int f() { if (x) return 1; }, because that if has no else.
      if (!returns(body)) {
         if (returnType != TypeInfo.VOID) throw new VisitException("no return statement");
         writer.insn(177); // return
      }
      // The attribute is built after the trailing return is appended, so the return is inside it.
      info.insertCodeAttribute(k1, k2, writer.toAttribute(k1, k3, (byte) k2), k3);
      // Clears the abstract flag, whether find set it for a bodiless declaration or it was already
      // on the method.
      info.setAccessFlags(info.getAccessFlags() & ~0x0400);
      try {
         // Runs only after the code attribute is inserted; an AttributeRegistry failure is passed
         // on as a VisitException carrying its message.
         info.applyChecks(declaring.getContext(), declaring.lookup((short) k1, k3, (short) k2)); // the stack map of the new code
      } catch (AttributeRegistry e) {
         throw new VisitException(e.getMessage());
      }
   }

   /**
    * Whether a statement (list) cannot complete normally: it always ends with return, throw, break or continue, or
    * is a loop that runs while true with no break that leaves it.
    */
   static boolean returns(AbstractNode s) {
      if (s instanceof ReturnNode) return true;
      // Node layouts follow Parser.statement: for do, the body comes first and the condition
      // second; for while and synchronized, the condition or lock comes first and the body second.
      if (s instanceof CodedValue) {
         CodedValue c = (CodedValue) s;
         ConsCell rest = c.getTail();
         switch (c.getCode()) {
            case 340: case 302: case 309: // throw, break, continue
               return true;
            case 320: // if: both branches
               // rest holds the then branch and, only when there is an else, a second cell. An if
               // without else can fall through, so it gives false.
               return rest.getTail() != null && returns(rest.getHead()) && returns(rest.getTail().getHead());
            case 346: // while
               // while (true) counts only when no break leaves it; any other condition gives
               // false.
               return isTrue(c.getParent2()) && !exits(rest.getHead(), null, false);
            case 318: // for: cond, update, body
               // A for with no condition counts as true, as in for (;;). The cells after init are
               // condition, update and body.
               return (rest.getHead() == null || isTrue(rest.getHead())) && !exits(rest.getTail().getTail().getHead(), null, false);
            case 311: // do
               return isTrue(c.getChildType()) && !exits(c.getParent2(), null, false);
            case 338: // synchronized
               return returns(c.getChildType());
            case 343: { // try: its finally block, or the block and every catch
               // A finally that cannot complete normally decides the whole try by itself.
               // Otherwise the try block and every catch block must all end abruptly.
               if (rest.getHead() != null && returns(rest.getHead())) return true;
               boolean all = returns(c.getParent2());
               for (ConsCell k = rest.getTail(); k != null; k = k.getTail())
                  all &= returns(((CodedValue) k.getHead()).getChildType());
               return all;
            }
            case 337: { // switch: a default, the last group, no break
               boolean hasDefault = false;
               AbstractNode last = null;
               for (ConsCell g = (ConsCell) c.getChildType(); g != null; g = g.getTail()) {
                  CodedValue group = (CodedValue) g.getHead();
                  for (ConsCell l = (ConsCell) group.getParent2(); l != null; l = l.getTail())
                     hasDefault |= l.getHead() instanceof TaggedValue;
                  last = group.getChildType();
               }
               // Needs a default label, a last group that cannot complete normally (earlier groups
               // fall through into it), and no unlabeled break directly in any group.
               return hasDefault && returns(last) && !exits(c.getChildType(), null, false);
            }
            case ':': // a labeled statement that no break leaves
               // nested is true, so only a break naming this label counts as leaving it.
               return returns(c.getChildType()) && !exits(c.getChildType(), ((NameNode) c.getParent2()).getName(), true);
            default:
               return false;
         }
      }
      // Only a plain ConsCell is a statement list, and only its last statement decides the result.
      if (s != null && s.getClass() == ConsCell.class) {
         ConsCell c = (ConsCell) s;
         while (c.getTail() != null) c = c.getTail();
         return returns(c.getHead());
      }
      return false;
   }

   /** Whether the condition is the literal true. */
   static boolean isTrue(AbstractNode cond) {
      // 410 is the lexer kind of the literal true, held by a TaggedValue.
      return cond instanceof TaggedValue && ((TaggedValue) cond).getTag() == 410;
   }

   /** Whether s holds a break that leaves the statement around it: one with the label, or (if not nested in a loop or switch) one without. */
   private static boolean exits(AbstractNode s, String label, boolean nested) {
      // A node that is not a list holds no statements to search.
      if (!(s instanceof ConsCell)) return false;
      if (s instanceof CodedValue) {
         int op = ((CodedValue) s).getCode();
         if (op == 302) {
            AbstractNode l = ((CodedValue) s).getParent2();
            // An unlabeled break leaves only when no loop or switch lies between. A labeled one
            // must match the label; break outer inside an inner while still counts for outer.
            return l == null ? !nested : ((NameNode) l).getName().equals(label);
         }
         // Once inside a while, for, do or switch, nested stays set for that whole subtree, so the
         // unlabeled breaks there belong to it.
         nested |= op == 346 || op == 318 || op == 311 || op == 337;
      }
      // Every cell is searched depth first, including the node's own operands.
      for (ConsCell c = (ConsCell) s; c != null; c = c.getTail())
         if (exits(c.getHead(), label, nested)) return true;
      return false;
   }

   /** $proceed handler of addCheck: compiles target.method(args) (or method(args)), null if void. */
   private static final class ProceedCall implements NodeVisitor {
      /**
       * null for a call without a target, which compiles as a bare method call.
       */
      private final AbstractNode target;
      private final String method;

      ProceedCall(AbstractNode target, String method) {
         this.target = target;
         this.method = method;
      }

      /**
       * Builds the same node shape postfix builds for a written call: a NameNode, or a '.' node
       * holding target and name, wrapped with the arguments.
       */
      private AbstractNode call(ConsCell args) {
         AbstractNode m = new NameNode(method);
         if (target != null) m = CodedValue.ofTwo('.', target, m);
         return TargetVisitor.wrap(m, args);
      }

      @Override
      public void visitInstruction(char k1, MethodCodeWriter gen, short k2, CodeWriter code, int k3, ConsCell args)
            throws VisitException {
         // The long puts k1 in the high 32 bits and k3 below.
         gen.emitExpression(call(args), k2, (long) k1 << 32 | k3);
         gen.emitHeader(k3, (byte) k2, k1);
      }

      @Override
      public void visitOperand(int k1, ProtocolHandler checker, int k2, ConsCell args, int k3) throws VisitException {
         checker.check(call(args));
         // k1 is shifted above the 16 bits of k2.
         checker.enterWaitState((long) k1 << 16 | k2, (char) k3);
      }
   }

   // ---------------------------------------------------------------- lexer

   private static final class Tok {
      final int kind;      // a char for operators/punctuation, token ids 300.. otherwise
      final String text;
      /**
       * The prebuilt value for a literal token, null otherwise; primary returns it directly.
       */
      final AbstractNode literal;

      Tok(int kind, String text, AbstractNode literal) {
         this.kind = kind;
         this.text = text;
         this.literal = literal;
      }
   }

   /**
    * A keyword's kind is 300 plus its index here, so the order fixes every keyword kind the parser
    * tests (if 320, while 346, for 318). true, false and null are not listed and get 410-412.
    */
   private static final String[] KEYWORDS = {
      "abstract", "boolean", "break", "byte", "case", "catch", "char", "class", "const", "continue", "default",
      "do", "double", "else", "extends", "final", "finally", "float", "for", "goto", "if", "implements", "import",
      "instanceof", "int", "interface", "long", "native", "new", "package", "private", "protected", "public",
      "return", "short", "static", "super", "switch", "synchronized", "this", "throw", "throws", "transient",
      "try", "void", "volatile", "while", "strictfp"};

   /**
    * Scans the text once from left to right into Toks, skipping whitespace and both comment forms.
    */
   private static List lex(String s) throws VisitException {
      List out = new ArrayList();
      int i = 0, n = s.length();
      while (i < n) {
         char c = s.charAt(i);
         if (Character.isWhitespace(c)) { i++; continue; }
         if (s.startsWith("//", i)) {
            while (i < n && s.charAt(i) != '\n') i++;
            continue;
         }
         if (s.startsWith("/*", i)) {
            // A block comment must close; otherwise lexing fails.
            int e = s.indexOf("*/", i + 2);
            if (e < 0) throw new VisitException("unterminated comment");
            i = e + 2;
            continue;
         }
         int start = i;
         // A word is an identifier (400) unless it matches a keyword or one of true, false, null.
         if (Character.isJavaIdentifierStart(c)) {
            while (i < n && Character.isJavaIdentifierPart(s.charAt(i))) i++;
            String w = s.substring(start, i);
            int kind = 400;
            for (int k = 0; k < KEYWORDS.length; k++) if (KEYWORDS[k].equals(w)) kind = 300 + k;
            if (w.equals("true")) kind = 410;
            else if (w.equals("false")) kind = 411;
            else if (w.equals("null")) kind = 412;
            out.add(new Tok(kind, w, null));
         } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1))) {
            // Digits, or a dot followed by a digit such as ".5", start a number; a lone '.' is an
            // operator.
            i = number(s, i, out);
         } else if (c == '"') {
            StringBuilder b = new StringBuilder();
            i++;
            while (true) {
               // The token text keeps the quotes and raw escapes, while the StringLiteral holds
               // the decoded characters.
               if (i >= n) throw new VisitException("unterminated string");
               char d = s.charAt(i);
               if (d == '"') break;
               if (d == '\\') {
                  // A one-element array lets escape return the character and also pass back the
                  // new position.
                  int[] pos = {i};
                  b.append(escape(s, pos));
                  i = pos[0];
               } else {
                  b.append(d);
                  i++;
               }
            }
            // Skips the closing quote.
            i++;
            out.add(new Tok(406, s.substring(start, i), new StringLiteral(b.toString())));
         } else if (c == '\'') {
            char v;
            i++;
            // A character literal is exactly one character or one escape followed by the closing
            // quote; '' and 'ab' both fail.
            if (i < n && s.charAt(i) == '\\') {
               int[] pos = {i};
               v = escape(s, pos);
               i = pos[0];
            } else if (i < n) {
               v = s.charAt(i++);
            } else {
               throw new VisitException("bad character literal");
            }
            if (i >= n || s.charAt(i) != '\'') throw new VisitException("bad character literal");
            i++;
            // Kind 401; the character code is held in a LongValue.
            out.add(new Tok(401, s.substring(start, i), new LongValue(v, 401)));
         } else {
            // By default an operator's kind is the character itself.
            int kind = c;
            int len = 1;
            // the longest of the operator tokens 350.. (their texts are CodedValue's)
            for (int k = 0; k < CodedValue.typeNames.length; k++) {
               String op = CodedValue.typeNames[k];
               // Only a strictly longer match replaces the current one, so the longest operator
               // text starting at i wins.
               if (op.length() > len && s.startsWith(op, i)) {
                  kind = 350 + k;
                  len = op.length();
               }
            }
            // A single character is accepted only if it appears in this list; '@' or '#' fail.
            if (len == 1 && "(){}[];,.=<>!~?:+-*/&|^%".indexOf(c) < 0) throw new VisitException("bad character: " + c);
            i += len;
            out.add(new Tok(kind, s.substring(start, i), null));
         }
      }
      return out;
   }

   private static char escape(String s, int[] pos) throws VisitException {
      // pos[0] points at the backslash on entry and just past the escape on return.
      int i = pos[0] + 1;
      if (i >= s.length()) throw new VisitException("bad escape");
      char c = s.charAt(i++);
      char v;
      switch (c) {
         case 'n': v = '\n'; break;
         case 't': v = '\t'; break;
         case 'b': v = '\b'; break;
         case 'r': v = '\r'; break;
         case 'f': v = '\f'; break;
         case 'u':
            while (i < s.length() && s.charAt(i) == 'u') i++;
            if (i + 4 > s.length()) throw new VisitException("bad escape");
            v = (char) Integer.parseInt(s.substring(i, i + 4), 16);
            i += 4;
            break;
         default:
            // Up to three octal digits, taken while the value stays below 256. \101 gives 1, then
            // 8, then 65. \400 stops after \40 with 32 and leaves '0' as the next character.
            if (c >= '0' && c <= '7') {
               int x = c - '0';
               for (int k = 0; k < 2 && i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '7' && x * 8 < 256; k++)
                  x = x * 8 + s.charAt(i++) - '0';
               v = (char) x;
            } else {
               // Any other character stands for itself, as in \\, \" and \'.
               v = c;
            }
      }
      pos[0] = i;
      return v;
   }

   /**
    * Adds one token and returns the index just past the literal.
    */
   private static int number(String s, int i, List out) throws VisitException {
      int start = i, n = s.length();
      try {
         // Hex digits are parsed as unsigned, so 0xFFFFFFFF gives the long value 4294967295.
         if (s.startsWith("0x", i) || s.startsWith("0X", i)) {
            i += 2;
            while (i < n && Character.digit(s.charAt(i), 16) >= 0) i++;
            long v = Long.parseUnsignedLong(s.substring(start + 2, i), 16);
            return integer(s, start, i, v, out);
         }
         boolean real = false;
         while (i < n && Character.isDigit(s.charAt(i))) i++;
         if (i < n && s.charAt(i) == '.') {
            real = true;
            i++;
            while (i < n && Character.isDigit(s.charAt(i))) i++;
         }
         if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
            real = true;
            i++;
            if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-')) i++;
            while (i < n && Character.isDigit(s.charAt(i))) i++;
         }
         // 0 means the text ends here, with no suffix.
         char suffix = i < n ? Character.toLowerCase(s.charAt(i)) : 0;
         // An f or d suffix makes the number real even without a dot or exponent; "1f" gives kind
         // 404.
         if (real || suffix == 'f' || suffix == 'd') {
            double v = Double.parseDouble(s.substring(start, i));
            // f gives 404 and anything else 405. The value is parsed from the text before the
            // suffix.
            int kind = suffix == 'f' ? 404 : 405;
            if (suffix == 'f' || suffix == 'd') i++;
            out.add(new Tok(kind, s.substring(start, i), new NumericValue(v, kind)));
            return i;
         }
         String digits = s.substring(start, i);
         // A leading 0 with more digits means octal, so "017" gives 15; "0" alone is decimal, and
         // "08" fails as a bad number.
         long v = digits.length() > 1 && digits.charAt(0) == '0'
               ? Long.parseUnsignedLong(digits.substring(1), 8) : Long.parseUnsignedLong(digits);
         return integer(s, start, i, v, out);
      } catch (NumberFormatException e) {
         throw new VisitException("bad number: " + s.substring(start, i));
      }
   }

   private static int integer(String s, int start, int i, long v, List out) {
      // 402 by default; an l or L suffix gives 403 and is consumed.
      int kind = 402;
      if (i < s.length() && (s.charAt(i) == 'l' || s.charAt(i) == 'L')) {
         kind = 403;
         i++;
      }
      out.add(new Tok(kind, s.substring(start, i), new LongValue(v, kind)));
      return i;
   }

   // ---------------------------------------------------------------- parser

   /** Recursive-descent reader of the statements and expressions the code generator compiles. */
   private static final class Parser {
      private final List toks;
      private int pos;
      /**
       * Replaced by a nested table on entering a block, for, catch or switch body, and restored on
       * leaving it.
       */
      private LocalTable scope;
      private final MethodCodeWriter gen;
      /**
       * May be null, and resolver is then null too.
       */
      private final ClassHolder pool;
      private final TypeResolver resolver;

      Parser(String src, LocalTable scope, MethodCodeWriter gen, ClassHolder pool) throws VisitException {
         this.toks = lex(src);
         this.scope = scope;
         this.gen = gen;
         this.pool = pool;
         this.resolver = pool == null ? null : new TypeResolver(pool);
      }

      /**
       * Kind -1 matches no real token, so looking past the end never throws and fails every kind
       * test.
       */
      private static final Tok EOF = new Tok(-1, "<end>", null);

      Tok tok(int ahead) { return pos + ahead < toks.size() ? (Tok) toks.get(pos + ahead) : EOF; }

      Tok next() { Tok t = tok(0); pos++; return t; }

      boolean more() { return pos < toks.size(); }

      boolean isIdent(int ahead) { return tok(ahead).kind == 400; }

      /**
       * Quotes the current token's text, "<end>" when the tokens are used up.
       */
      VisitException error(String what) {
         return new VisitException("syntax error near \"" + tok(0).text + "\": " + what);
      }

      void expect(int kind) throws VisitException {
         // Kinds below 128 are shown as the character, others as the number.
         if (tok(0).kind != kind) throw error("'" + (kind < 128 ? String.valueOf((char) kind) : String.valueOf(kind)) + "' expected");
         pos++;
      }

      void end() throws VisitException {
         if (more()) throw error("end expected");
      }

      String ident() throws VisitException {
         if (!isIdent(0)) throw error("identifier expected");
         return next().text;
      }

      static boolean isPrimitive(int kind) {
         // The kinds of boolean, byte, char, short, int, long, float, double and void (KEYWORDS
         // index plus 300).
         return kind == 301 || kind == 303 || kind == 306 || kind == 334 || kind == 324 || kind == 326
               || kind == 317 || kind == 312 || kind == 344;
      }

      /** Access flags of the modifier keywords, each folded by TypeResolver.accessFlagsOf (native, which it leaves out, is ACC_NATIVE). */
      int modifiers() {
         int mod = 0;
         // Stops at the first token with no flag. "public static int f" gives the public and
         // static flags and leaves pos at int.
         for (int f; (f = tok(0).kind == 327 ? 0x0100 : TypeResolver.accessFlagsOf(new ConsCell(new TaggedValue(tok(0).kind)))) != 0; pos++)
            mod |= f;
         return mod;
      }

      /** Dotted name as a list of NameNodes. */
      ConsCell name() throws VisitException {
         ConsCell head = new ConsCell(new NameNode(ident())), last = head;
         // A '.' not followed by an identifier ends the name; "java.util.List" gives three
         // NameNodes.
         while (tok(0).kind == '.' && isIdent(1)) {
            pos++;
            ConsCell c = new ConsCell(new NameNode(ident()));
            last.setTail(c);
            last = c;
         }
         return head;
      }

      int dims() throws VisitException {
         int d = 0;
         // Only empty bracket pairs count, so an index such as [0] is left alone.
         while (tok(0).kind == '[' && tok(1).kind == ']') {
            pos += 2;
            d++;
         }
         return d;
      }

      /** Type with dimensions, resolved in the class pool. */
      TypeInfo type() throws VisitException, LoaderException {
         // Primitive names go straight to pool.get; class names are resolved by TypeResolver from
         // the dotted list.
         TypeInfo t = isPrimitive(tok(0).kind) ? pool.get(next().text) : resolver.resolveType(0L, 0, name());
         return arrayOf(t, dims());
      }

      TypeInfo arrayOf(TypeInfo t, int dims) throws LoaderException {
         if (dims == 0) return t;
         // Appends "[]" once per dimension to the element type's name and looks the result up in
         // the pool.
         StringBuilder b = new StringBuilder(t.getName2());
         for (int i = 0; i < dims; i++) b.append("[]");
         return pool.get(b.toString());
      }

      // ------------------------------------------------------------ statements

      /** { statements } as a list of statements (a list holding null if empty). */
      ConsCell block() throws VisitException {
         expect('{');
         LocalTable outer = scope;
         // Locals declared in the block go into this nested table, which is dropped after '}'.
         scope = new LocalTable(outer);
         ConsCell head = null, last = null;
         while (tok(0).kind != '}') {
            // An unclosed block reports "'}' expected" instead of a later, less direct error.
            if (!more()) throw error("'}' expected");
            AbstractNode s = statement();
            if (s == null) continue;
            ConsCell c = new ConsCell(s);
            if (head == null) head = c; else last.setTail(c);
            last = c;
         }
         pos++;
         scope = outer;
         // An empty block becomes a list holding null, so callers always receive a list.
         return head == null ? new ConsCell(null) : head;
      }

      private AbstractNode body() throws VisitException {
         // A lone ';' body of if, while, for or do becomes an empty list, never null.
         AbstractNode s = statement();
         return s == null ? new ConsCell(null) : s;
      }

      AbstractNode statement() throws VisitException {
         Tok t = tok(0);
         switch (t.kind) {
            case '{':
               return block();
            case ';':
               pos++;
               return null;
            case 320: { // if
               pos++;
               AbstractNode cond = parenthesized();
               AbstractNode then = body();
               ConsCell rest = null;
               // 313 is else. The inner body() has already taken any else, so an else binds to the
               // nearest if.
               if (tok(0).kind == 313) {
                  pos++;
                  rest = new ConsCell(body());
               }
               // Layout: the condition, then a list of the then branch followed by the else cell,
               // if any.
               return new CodedValue(320, cond, new ConsCell(then, rest));
            }
            case 346: { // while
               pos++;
               AbstractNode cond = parenthesized();
               return CodedValue.ofTwo(346, cond, body());
            }
            case 318: { // for
               pos++;
               expect('(');
               LocalTable outer = scope;
               // Variables declared in the init stay visible through the condition, update and
               // body.
               scope = new LocalTable(outer);
               AbstractNode init = null;
               // The init is a declaration or an expression list, and either one consumes the ';';
               // an empty init has its ';' consumed here.
               if (tok(0).kind != ';') init = isDeclaration() ? declaration() : expressionList(';');
               else pos++;
               AbstractNode cond = tok(0).kind == ';' ? null : expression();
               expect(';');
               // An empty update leaves the ')' for the next line to consume.
               AbstractNode update = tok(0).kind == ')' ? null : expressionList(')');
               if (update == null) pos++;
               AbstractNode body = body();
               scope = outer;
               // Layout: init, then cells for condition, update and body.
               return new CodedValue(318, init, new ConsCell(cond, new ConsCell(update, new ConsCell(body))));
            }
            case 333: { // return
               pos++;
               // A return without a value holds null.
               AbstractNode e = tok(0).kind == ';' ? null : expression();
               expect(';');
               return new ReturnNode(e);
            }
            case 340: { // throw
               pos++;
               AbstractNode e = expression();
               expect(';');
               return CodedValue.ofSingle(340, e);
            }
            case 302: case 309: { // break, continue, with a label or not
               pos++;
               // The label is optional; null means an unlabeled break or continue.
               AbstractNode label = isIdent(0) ? new NameNode(next().text) : null;
               expect(';');
               return CodedValue.ofSingle(t.kind, label);
            }
            case 311: { // do
               pos++;
               AbstractNode body = body();
               // 346 is the while keyword that closes a do loop.
               expect(346);
               AbstractNode cond = parenthesized();
               expect(';');
               return CodedValue.ofTwo(311, body, cond);
            }
            case 337: // switch
               pos++;
               return CodedValue.ofTwo(337, parenthesized(), switchGroups());
            case 343: { // try
               pos++;
               ConsCell block = block();
               ConsCell catches = null, fin = null;
               // 305 is catch. Each catch gets its own scope, where the parameter is declared with
               // sort 307 and its resolved class name.
               while (tok(0).kind == 305) {
                  pos++;
                  expect('(');
                  LocalTable outer = scope;
                  scope = new LocalTable(outer);
                  if (tok(0).kind == 315) pos++; // final
                  String className = resolver.describeType(name());
                  LocalVariable decl = declare(307, className, 0, ident());
                  expect(')');
                  catches = ConsCell.appendValue(catches, CodedValue.ofTwo(305, decl, block()));
                  scope = outer;
               }
               if (tok(0).kind == 316) { // finally
                  pos++;
                  fin = block();
               }
               // A try needs at least one catch or a finally.
               if (catches == null && fin == null) throw error("catch or finally expected");
               // Layout: the try block, then a cell with the finally (or null) whose tail is the
               // catch list.
               return new CodedValue(343, block, new ConsCell(fin, catches));
            }
            case 338: // synchronized
               pos++;
               return CodedValue.ofTwo(338, parenthesized(), block());
            default:
               // An identifier followed by ':' is a label; this is checked before the declaration
               // and expression cases.
               if (isIdent(0) && tok(1).kind == ':') { // a label
                  pos += 2;
                  return CodedValue.ofTwo(':', new NameNode(t.text), body());
               }
               if (isDeclaration()) return declaration();
               AbstractNode e = expression();
               expect(';');
               return e;
         }
      }

      /** { case c: ... default: ... } as a list of groups, each its labels (int or char constants; default a TaggedValue 310) and statements. */
      private ConsCell switchGroups() throws VisitException {
         expect('{');
         LocalTable outer = scope;
         scope = new LocalTable(outer);
         ConsCell groups = null;
         while (tok(0).kind != '}') {
            ConsCell labels = null, statements = null;
            do {
               // 310 is default and 304 is case.
               if (tok(0).kind == 310) {
                  pos++;
                  labels = ConsCell.appendValue(labels, new TaggedValue(310));
               } else {
                  expect(304);
                  AbstractNode c = conditional();
                  // The label must fold to a char (401) or int (402) literal: case 'a' and case -1
                  // pass, while case 1+2 or a named constant fail.
                  if (!(c instanceof LongValue) || ((LongValue) c).getType() > 402) throw error("int or char constant expected");
                  labels = ConsCell.appendValue(labels, c);
               }
               expect(':');
            } while (tok(0).kind == 304 || tok(0).kind == 310);
            // Statements run until the next label or the closing brace.
            while (tok(0).kind != 304 && tok(0).kind != 310 && tok(0).kind != '}') {
               if (!more()) throw error("'}' expected");
               AbstractNode s = statement();
               if (s != null) statements = ConsCell.appendValue(statements, s);
            }
            // A group with no statements gets a list holding null.
            groups = ConsCell.appendValue(groups, CodedValue.ofTwo(304, labels, statements == null ? new ConsCell(null) : statements));
         }
         pos++;
         scope = outer;
         return groups;
      }

      /** { elements } of an array of the type (primitive tag, or class name n) with dims dimensions; an element in braces is itself such an initializer. */
      private AbstractNode arrayInit(int tag, ConsCell n, int dims) throws VisitException {
         if (dims == 0) throw error("array initializer of a non-array");
         expect('{');
         ConsCell elements = null;
         while (tok(0).kind != '}') {
            // A nested brace element has one dimension less. After a ',' the loop may meet '}', so
            // a trailing comma is accepted.
            elements = ConsCell.appendValue(elements, tok(0).kind == '{' ? arrayInit(tag, n, dims - 1) : expression());
            if (tok(0).kind != '}') expect(',');
         }
         pos++;
         return CodedValue.ofTwo('{', n != null ? new TypedNode(n, dims, null) : new TypedNode(tag, dims, null), elements);
      }

      /** Expressions separated by commas up to the terminator (consumed); a list if more than one. */
      private AbstractNode expressionList(int terminator) throws VisitException {
         AbstractNode e = expression();
         // A single expression comes back as itself and only several make a list; the terminator
         // is consumed in both cases.
         if (tok(0).kind != ',') {
            expect(terminator);
            return e;
         }
         ConsCell head = new ConsCell(e), last = head;
         while (tok(0).kind == ',') {
            pos++;
            ConsCell c = new ConsCell(expression());
            last.setTail(c);
            last = c;
         }
         expect(terminator);
         return head;
      }

      private AbstractNode parenthesized() throws VisitException {
         expect('(');
         AbstractNode e = expression();
         expect(')');
         return e;
      }

      /** Type (name or primitive, dims) followed by an identifier. */
      private boolean isDeclaration() {
         // Pure lookahead; pos does not move. "String[] a" and "a.b c" are declarations; "a = b",
         // "a.b()" and "void x" are not.
         int i = 0;
         if (tok(0).kind == 315) i++; // final
         if (isPrimitive(tok(i).kind) && tok(i).kind != 344) {
            i++;
         } else if (isIdent(i)) {
            i++;
            while (tok(i).kind == '.' && isIdent(i + 1)) i += 2;
         } else {
            return false;
         }
         while (tok(i).kind == '[' && tok(i + 1).kind == ']') i += 2;
         return isIdent(i);
      }

      /** Local declaration(s); declared names are bound in the current scope. */
      private AbstractNode declaration() throws VisitException {
         if (tok(0).kind == 315) pos++;
         int sort;
         String className = null;
         ConsCell n = null;
         if (isPrimitive(tok(0).kind)) {
            sort = next().kind;
         } else {
            // 307, the class keyword's kind, marks a reference type and goes with the resolved
            // class name.
            sort = 307;
            n = name();
            className = resolver.describeType(n);
         }
         int baseDims = dims();
         ConsCell head = null, last = null;
         do {
            if (head != null) pos++;
            String var = ident();
            // Brackets after a declarator add to the base dimensions: "int[] a[], b" gives a two
            // and b one.
            int d = baseDims + dims();
            LocalVariable decl = declare(sort, className, d, var);
            AbstractNode s = decl;
            if (tok(0).kind == '=') {
               pos++;
               // A '{' initializer is read as an array initializer with this declarator's
               // dimensions.
               s = CodedValue.ofTwo('=', decl, tok(0).kind == '{' ? arrayInit(sort, n, d) : expression());
            }
            ConsCell c = new ConsCell(s);
            if (head == null) head = c; else last.setTail(c);
            last = c;
         } while (tok(0).kind == ',');
         expect(';');
         // A single declarator returns its node itself; several return a list.
         return head.getTail() == null ? head.getHead() : head;
      }

      /** A local in the next free slot(s), bound in the current scope. */
      private LocalVariable declare(int sort, String className, int dims, String var) {
         // The new local starts at the current max locals. A non-array long or double takes two
         // slots, so max 3 with "long x" gives slot 3 and max 5.
         int slot = gen.getMaxLocals();
         gen.setMaxLocals(slot + (dims == 0 && (sort == 326 || sort == 312) ? 2 : 1));
         LocalVariable decl = new LocalVariable(sort, className, dims, slot, new NameNode(var));
         // Bound in the current scope so that primary and isCast find it later.
         scope.put(var, decl);
         return decl;
      }

      // ------------------------------------------------------------ expressions

      AbstractNode expression() throws VisitException {
         AbstractNode left = conditional();
         int k = tok(0).kind;
         // '=' and the listed operator kinds are read right-associatively by recursing into
         // expression, so a = b = c groups as a = (b = c).
         if (k == '=' || k >= 351 && k <= 356 || k == 360 || k == 361 || k == 365 || k == 367 || k == 371) {
            pos++;
            return CodedValue.ofTwo(k, left, expression());
         }
         return left;
      }

      private AbstractNode conditional() throws VisitException {
         AbstractNode c = binary(0);
         if (tok(0).kind != '?') return c;
         pos++;
         AbstractNode a = expression();
         expect(':');
         AbstractNode b = expression();
         // a ? b : c becomes a '?' node whose second operand is a ':' node holding both branches.
         return CodedValue.ofTwo('?', c, CodedValue.ofTwo(':', a, b));
      }

      /**
       * Levels run from loosest to tightest binding, since each level reads its operands at the
       * next level: '*' binds tighter than '+', and '+' tighter than '&'. 323 (instanceof) shares
       * a level with '<' and '>'.
       */
      private static final int[][] LEVELS = {
         {368}, {369}, {'|'}, {'^'}, {'&'}, {358, 350}, {'<', '>', 357, 359, 323}, {364, 366, 370},
         {'+', '-'}, {'*', '/', '%'}};

      private AbstractNode binary(int level) throws VisitException {
         if (level == LEVELS.length) return unary();
         // The loop makes operators left-associative: a - b - c gives (a - b) - c.
         AbstractNode left = binary(level + 1);
         for (;;) {
            int k = tok(0).kind, op = -1;
            for (int i = 0; i < LEVELS[level].length; i++) if (LEVELS[level][i] == k) op = k;
            if (op < 0) return left;
            pos++;
            if (op == 323) { // instanceof
               // The right side of instanceof is a type, not an expression.
               if (isPrimitive(tok(0).kind)) {
                  int tag = next().kind;
                  left = new NameDescriptor(tag, dims(), left);
               } else {
                  ConsCell n = name();
                  left = new NameDescriptor(n, dims(), left);
               }
            } else {
               left = CodedValue.ofTwo(op, left, binary(level + 1));
            }
         }
      }

      private AbstractNode unary() throws VisitException {
         int k = tok(0).kind;
         switch (k) {
            case '-': {
               pos++;
               AbstractNode e = unary();
               if (e instanceof LongValue) // a char constant turns int
                  return new LongValue(-((LongValue) e).getValue(), ((LongValue) e).getType() == 401 ? 402 : ((LongValue) e).getType());
               // Negated literals are folded: -1.5 becomes one NumericValue of the same kind, and
               // -'a' becomes the int -97.
               if (e instanceof NumericValue)
                  return new NumericValue(-((NumericValue) e).getValue(), ((NumericValue) e).getType());
               return CodedValue.ofSingle('-', e);
            }
            case '+': case '!': case '~': case 362: case 363:
               pos++;
               return CodedValue.ofSingle(k, unary());
            case '(':
               // A primitive cast such as (int) x or (int[]) x. void is excluded, and without ')'
               // after the type the text falls through to postfix.
               if (isPrimitive(tok(1).kind) && tok(1).kind != 344) {
                  int i = 2;
                  while (tok(i).kind == '[' && tok(i + 1).kind == ']') i += 2;
                  if (tok(i).kind == ')') {
                     pos++;
                     int tag = next().kind;
                     int d = dims();
                     expect(')');
                     return new TypedNode(tag, d, unary());
                  }
               } else if (isCast()) {
                  pos++;
                  ConsCell n = name();
                  int d = dims();
                  expect(')');
                  return new TypedNode(n, d, unary());
               }
               return postfix();
            default:
               return postfix();
         }
      }

      /** ( Name[.Name]*[[]]* ) followed by an operand that is not a sign. */
      private boolean isCast() {
         int i = 1;
         // Not a cast when the first name is a bound local, so "(x) + 1" with a local x stays
         // parenthesized.
         if (!isIdent(i) || tok(i + 1).kind != '.' && tok(i + 1).kind != ')' && tok(i + 1).kind != '['
               || scope.lookup(tok(i).text) != null)
            return false;
         i++;
         while (tok(i).kind == '.' && isIdent(i + 1)) i += 2;
         while (tok(i).kind == '[' && tok(i + 1).kind == ']') i += 2;
         if (tok(i).kind != ')') return false;
         int k = tok(i + 1).kind;
         // The operand must start like a value, not a sign, so "(a) - b" is a subtraction while
         // "(a) b" and "(a) (b)" are casts.
         return k == 400 || k == '(' || k == '!' || k == '~' || k >= 401 && k <= 406 || k >= 410 && k <= 412
               || k == 339 || k == 336 || k == 328;
      }

      private AbstractNode postfix() throws VisitException {
         AbstractNode e = primary();
         for (;;) {
            int k = tok(0).kind;
            if (k == '.') {
               pos++;
               AbstractNode m = new NameNode(ident());
               e = CodedValue.ofTwo('.', e, m);
               // A name followed by '(' becomes a method call on the expression before the dot.
               if (tok(0).kind == '(') e = TargetVisitor.wrap(e, arguments());
            } else if (k == '[') {
               pos++;
               AbstractNode idx = expression();
               expect(']');
               e = CodedValue.ofTwo(65, e, idx);
            } else if (k == 362 || k == 363) {
               pos++;
               // The postfix form has a null first operand and the operand second, unlike the
               // prefix form built by ofSingle.
               e = CodedValue.ofTwo(k, null, e);
            } else {
               return e;
            }
         }
      }

      /** ( args ) as a list, or null if empty. */
      private ConsCell arguments() throws VisitException {
         expect('(');
         // Empty arguments give null instead of an empty list.
         if (tok(0).kind == ')') {
            pos++;
            return null;
         }
         ConsCell head = new ConsCell(expression()), last = head;
         while (tok(0).kind == ',') {
            pos++;
            ConsCell c = new ConsCell(expression());
            last.setTail(c);
            last = c;
         }
         expect(')');
         return head;
      }

      private AbstractNode primary() throws VisitException {
         Tok t = tok(0);
         switch (t.kind) {
            case 401: case 402: case 403: case 404: case 405: case 406:
               pos++;
               return t.literal;
            case 410: case 411: case 412:
               pos++;
               return new TaggedValue(t.kind);
            case 339: case 336: { // this, super
               pos++;
               AbstractNode k = new TaggedValue(t.kind);
               // this(...) and super(...) become calls on the TaggedValue.
               return tok(0).kind == '(' ? TargetVisitor.wrap(k, arguments()) : k;
            }
            case '(': {
               pos++;
               AbstractNode e = expression();
               expect(')');
               return e;
            }
            case 328: { // new
               pos++;
               int tag = 0;
               ConsCell n = null;
               if (isPrimitive(tok(0).kind)) tag = next().kind; else n = name();
               // '[' directly followed by ']' means an initializer, as in new int[] {1, 2}, with
               // all dimensions taken from the brackets.
               if (tok(0).kind == '[' && tok(1).kind == ']') return arrayInit(tag, n, dims());
               if (tok(0).kind == '[') { // the sizes as a list: new int[2][3] is one creation
                  ConsCell sizes = null;
                  do {
                     pos++;
                     sizes = ConsCell.appendValue(sizes, expression());
                     expect(']');
                  } while (tok(0).kind == '[' && tok(1).kind != ']');
                  // Sized and trailing empty dimensions add up: new int[2][3][] gives two sizes
                  // and three dimensions.
                  int d = ConsCell.lengthOf(sizes) + dims();
                  return CodedValue.ofSingle(328, n != null ? new TypedNode(n, d, sizes) : new TypedNode(tag, d, sizes));
               }
               // Without brackets a class name is required, so new int() fails.
               if (n == null) throw error("'[' expected");
               return CodedValue.ofTwo(328, n, arguments());
            }
            case 400: {
               pos++;
               // A bare name followed by '(' is a call without a target.
               if (tok(0).kind == '(') return TargetVisitor.wrap(new NameNode(t.text), arguments());
               LocalVariable v = scope.lookup(t.text);
               // A name with no bound local stays a NameNode for the generator to resolve.
               return v != null ? v : new NameNode(t.text);
            }
            default:
               throw error("expression expected");
         }
      }
   }
}
