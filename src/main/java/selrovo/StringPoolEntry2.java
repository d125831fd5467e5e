/*
 * Reads and writes a class-file attribute whose two content bytes hold a constant-pool index of a
 * signature string, and parses class, method and field signatures into trees of signature objects.
 * The constructors, copy and writeString store the index through pool.addUtf8, and readPoolString
 * resolves it back. renameMembers and remapMembers chain these through substitute to rewrite class
 * names in place. The parse entry points each create a ParsePosition whose index field the
 * recursive helpers advance, and they turn an IndexOutOfBoundsException from running past the end
 * into an AttributeRegistry error. Many methods combine extra numeric arguments with the static
 * key into a seed and split it into the arguments of the next call.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Attribute whose content is a constant pool index of a type signature string, with helpers to
 * parse such signatures and to rewrite the class names in them.
 */
public class StringPoolEntry2 extends Attribute2 {

  /**
   * Assigned once, in the static initializer, from decryptString.
   */
  public static final String tag;
  /**
   * Base value XORed into every seed this class derives, fixed when the class initializes.
   */
  private static final long key =
      CachedBitKey.create(5731606214110047075L, 6901944662919632098L, null).derive(149895834873154L);
  /**
   * Filled by the static initializer with one decoded chunk per slot; decryptString decrypts the
   * entry at its computed index.
   */
  private static final String[] encryptedStrings;
  /**
   * Lazily filled cache parallel to encryptedStrings, so each slot is decrypted at most once.
   */
  private static final String[] decryptedStrings;
  /**
   * Maps a thread id to an Object[3] holding that thread's Cipher, SecretKeyFactory and
   * IvParameterSpec, since a Cipher instance keeps state between init and doFinal.
   */
  private static final Map cipherCache = new HashMap<>(13);

  static {
    try {
      long seed = key ^ 0x182b86f3ec59L;
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (seed >>> 56);
      for (int n = 1; n < 8; n++) {
        // Shifting left by n*8 and then right by 56 isolates byte n counting from the top, so
        // keyBytes holds the seed in big-endian order.
        keyBytes[n] = (byte) (seed << n * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
          new IvParameterSpec(new byte[8]));
      String[] strings = new String[3];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      char chunkLength = ' ';
      // Starting at -1 makes the first offset++ land on 0; later increments step over the one-char
      // length prefix that precedes each following chunk, whose value becomes chunkLength.
      int offset = -1;
      // Each chunk is prefixed by its length.
      while (true) {
        offset++;
        String decoded = decodeBytes(cipher.doFinal(
            packed.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
        strings[count++] = decoded;
        // Stops once the offset reaches or passes the end; otherwise the char at the new offset is
        // the next chunk's length.
        if ((offset += chunkLength) >= packedLength) {
          break;
        }
        chunkLength = packed.charAt(offset);
      }
      encryptedStrings = strings;
      decryptedStrings = new String[3];
      tag = decryptString(21069, 0x6f838648b5b1179bL ^ seed);
    } catch (Throwable t) {
      // Rethrows any failure, checked or not, without wrapping, so class initialization fails with
      // the original cause.
      throw sneakyThrow(t);
    }
  }

  /**
   * Construct and initialize a new entry while parsing a class file.
   */
  StringPoolEntry2(ConstantPool2 pool, int nameIndex, DataInputStream in) throws IOException {
    // Used while reading a class file; Attribute2 reads the content from the stream.
    super(pool, nameIndex, in);
  }
  /**
   * Construct a new entry for addition to the constant pool. The string is added to the pool
   * immediately.
   */
  public StringPoolEntry2(int k1, ConstantPool2 pool, int k2, char k3, String signature) {
    // The attribute name passed up comes from decryptString, keyed by the same packed seed
    // computed on the next line.
    super(pool, decryptString(7894, 0x46b15bb4b6b10f41L
        ^ (((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ key)));
    // k1 fills the top 32 bits, k2's low 16 bits the next 16, k3's low 16 bits the bottom; for
    // k1=1, k2=2, k3=3 the value before XOR is 0x0000000100020003.
    long seed = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ key;
    long contentSeed = seed ^ 0x96ce3c2fe1eL;
    int typeIndex = pool.addUtf8(signature);
    byte[] content = new byte[2];
    // Stored big-endian and truncated to 16 bits; index 0x0123 becomes {0x01, 0x23}.
    content[0] = (byte) (typeIndex >>> 8);
    content[1] = (byte) typeIndex;
    // The seed splits into its high 32 bits, bits 24-31 as a byte, and the low 24 bits.
    setContent((int) (contentSeed >>> 32), content, (byte) (contentSeed << 32 >>> 56),
        (int) (contentSeed << 40 >>> 40));
  }

  /**
   * Reads the unsigned big-endian short at content offset 0 and resolves it through the pool,
   * undoing what the constructor and writeString store.
   */
  public String readPoolString(short k1, int k2, int k3) {
    long seed = ((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48) ^ key
        ^ 0x45c8d437f555L;
    return getPool().getString(
        ByteUtil.readUnsignedShort(getContent((byte) (seed >>> 56), seed << 8 >>> 8), 0));
  }

  public void writeString(String signature) {
    // Adds the signature to the pool and overwrites the first two bytes of info with the returned
    // index.
    ByteUtil.writeShort(getPool().addUtf8(signature), info, 0);
  }

  @Override
  public Attribute2 copy(ConstantPool2 pool, Map classMap, byte k1, int k2, int k3) {
    long seed = (long) k1 << 56 | (long) k2 << 32 >>> 8 | (long) k3 << 40 >>> 40;
    long ctorSeed = seed ^ 0x771cc202a95cL;
    long readSeed = seed ^ 0x5dcd0452ece1L;
    String signature = readPoolString((short) (readSeed >>> 48), (int) (readSeed << 16 >>> 32),
        (int) (readSeed << 48 >>> 48));
    return new StringPoolEntry2((int) (ctorSeed >>> 32), pool, (int) (ctorSeed << 32 >>> 48),
        (char) (ctorSeed << 48 >>> 48), signature);
  }

  @Override
  void renameMembers(String from, String to) {
    // Rewrites every class name equal to from into to and stores the result as a new pool string.
    long seed = key ^ 0x501bd6d9695cL ^ 0x2569821b97a2L;
    writeString(substituteOne(readPoolString((short) (seed >>> 48), (int) (seed << 16 >>> 32),
        (int) (seed << 48 >>> 48)), from, to));
  }

  @Override
  void remapMembers(Map typeMap) {
    // Same as renameMembers but with the whole class map applied at once.
    long seed = key ^ 0x49a399c5a6d4L ^ 0x3cd1cd07582aL;
    writeString(substitute(readPoolString((short) (seed >>> 48), (int) (seed << 16 >>> 32),
        (int) (seed << 48 >>> 48)), typeMap));
  }

  /**
   * Return a string with a single substitution applied.
   */
  static String substituteOne(String typeSig, String from, String to) {
    // Wraps the single pair in a map so both rename paths share substitute.
    Map map = new HashMap();
    map.put(from, to);
    return substitute(typeSig, map);
  }

  /**
   * Apply the class mapping to the class names in the given type sig and return the result.
   * Returns <code>typeSig</code> if no substitutions were made.
   */
  static String substitute(String typeSig, Map typeMap) {
    // The loop and tail handling branch on whether getGuard returns null; the comments below trace
    // the null case.
    Attribute2[] flag = AssemblyException.getGuard();
    // A null map leaves the signature unchanged.
    if (typeMap == null) {
      return typeSig;
    }
    StringBuilder result = new StringBuilder();
    int start = 0;
    int from = 0;
    int end;
    // Find the next class name: L up to ';', or up to '<', after which the
    // type arguments are scanned in turn. Note this assumes there is no ';'
    // within a type name (class or type parameter).
    do {
      // Each class name starts at an 'L' found from the position just after the previous name's
      // delimiter, so 'L' characters inside an already scanned name are not matched again.
      end = typeSig.indexOf('L', from);
      if (end < 0 && flag == null) {
        break;
      }
      StringBuilder name = new StringBuilder();
      int ch;
      int next;
      int step;
      int localEnd = end;
      try {
        scan:
        {
          // A trailing 'L' with no ';' or '<' after it runs charAt off the end, and the catch
          // below ends the scan with the remaining text copied unchanged.
          while ((ch = typeSig.charAt(++localEnd)) != ';' && ch != '<') {
            name.append((char) ch);
            if (flag != null) {
              next = ch;
              step = '<';
              break scan;
            }
          }
          next = localEnd;
          step = 1;
        }
      } catch (IndexOutOfBoundsException e) {
        break;
      }
      // next is the delimiter's index, so the search resumes one past it.
      from = next + step;
      // Look for a replacement class name.
      String newClassName = (String) typeMap.get(name.toString());
      if (flag == null) {
        if (newClassName == null) {
          // Unmapped names leave start where it was, so their text is copied later as part of a
          // larger slice.
          continue;
        }
        // The delimiter is appended here because start moves past it; for
        // "Ljava/util/List<La/B;>;" with a/B mapped to c/D this appends "Ljava/util/List<Lc/D;"
        // and the tail adds ">;".
        result.append(typeSig.substring(start, end)).append('L')
            .append(newClassName).append((char) ch);
      }
      start = from;
    } while (flag == null);
    if (flag == null) {
      if (start == 0) {
        // start still 0 means nothing was replaced, so the same instance is returned.
        return typeSig;
      }
      end = typeSig.length();
    }
    // Grab the tail if necessary.
    if (start < end) {
      result.append(typeSig.substring(start, end));
    }
    return result.toString();
  }

  /**
   * Return whether the given char value can be a non-delimiter character in an identifer.
   */
  private static boolean isPlainChar(int c) {
    return c != ';' && c != '<';
  }

  /**
   * Parses a signature for a generic or regular class.
   * @throws AttributeRegistry on parser error.
   */
  public static ClassSignature parseClassSignature(long k1, char k2, String sig)
      throws AttributeRegistry {
    long seed = (k1 << 16 | (long) k2 << 48 >>> 48) ^ key ^ 0x9cab77a8197L;
    try {
      // Any charAt past the end in the helpers surfaces here as IndexOutOfBoundsException.
      return parseClassSignatureBody(sig);
    } catch (IndexOutOfBoundsException iobe) {
      // Parse errors that overshoot the end of the signature
      // get a best-effort error message.
      throw newParseError(sig, (int) (seed >>> 32), (int) (seed << 32 >>> 32));
    }
  }

  /**
   * Parses a signature for a generic or regular method.
   * @throws AttributeRegistry on parser error.
   */
  public static MethodSignature parseMethodSignature(
      int k1, String sig, int k2, char k3) throws AttributeRegistry {
    long seed =
        ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ key;
    long bodySeed = seed ^ 0x6bd40f2e008L;
    long errorSeed = seed ^ 0x13c3bef39462L;
    try {
      return parseMethodBody(sig, (char) (bodySeed >>> 48), (int) (bodySeed << 16 >>> 32),
          (int) (bodySeed << 48 >>> 48));
    } catch (IndexOutOfBoundsException iobe) {
      // Parse errors that overshoot the end of the signature
      // get a best-effort error message.
      throw newParseError(sig, (int) (errorSeed >>> 32), (int) (errorSeed << 32 >>> 32));
    }
  }

  /**
   * Parses a signature for a generic or regular field.
   * @throws AttributeRegistry on parser error.
   */
  public static Printable parseTypeSignature(String sig, byte k1, long k2)
      throws AttributeRegistry {
    long seed = ((long) k1 << 56 | k2 << 8 >>> 8) ^ key;
    long parseSeed = seed ^ 0x6f9d4da3cc1eL;
    long errorSeed = seed ^ 0xcdcc618aac8L;
    try {
      // typeVarOK false makes a base-type first character an error rather than null.
      return parseReferenceType(sig, new ParsePosition(null), (short) (parseSeed >>> 48),
          (char) (parseSeed << 16 >>> 48), false, (int) (parseSeed << 32 >>> 32));
    } catch (IndexOutOfBoundsException iobe) {
      // Parse errors that overshoot the end of the signature
      // get a best-effort error message.
      throw newParseError(sig, (int) (errorSeed >>> 32), (int) (errorSeed << 32 >>> 32));
    }
  }

  /**
   * Parses a reference or base type signature.
   * @throws AttributeRegistry on parser error.
   */
  public static JavaTypeSignature parseTypeArgument(String sig, long k1)
      throws AttributeRegistry {
    long seed = key ^ k1 ^ 0x5003f8a7593aL;
    try {
      // Unlike parseTypeSignature this also accepts a one-character base type via parseAnyType.
      return parseAnyType(sig, new ParsePosition(null));
    } catch (IndexOutOfBoundsException iobe) {
      // Parse errors that overshoot the end of the signature
      // get a best-effort error message.
      throw newParseError(sig, (int) (seed >>> 32), (int) (seed << 32 >>> 32));
    }
  }

  /*
   * Helpers that don't catch IndexOutOfBoundsException
   */

  private static ClassSignature parseClassSignatureBody(String sig) throws AttributeRegistry,
      IndexOutOfBoundsException {
    long seed = key ^ 0xe783c55108dL ^ 0x2342332191a7L;
    char superKey1 = (char) (seed >>> 48);
    int superKey2 = (int) (seed << 16 >>> 32);
    int superKey3 = (int) (seed << 48 >>> 48);
    ParsePosition pos = new ParsePosition(null);
    // Grammar: optional type parameters, a superclass, then zero or more interfaces; for example
    // "<T:Ljava/lang/Object;>Ljava/lang/Object;Ljava/lang/Runnable;".
    TypeParameter[] typeParams = parseTypeParameters(sig, pos);
    ClassTypeSignature superclass = parseClassTypeSignature(sig, superKey1, superKey2, superKey3, pos);
    int length = sig.length();
    ArrayList interfaces = new ArrayList();
    // The interface list ends at the end of the string or at the first character that is not 'L'.
    while (pos.index < length && sig.charAt(pos.index) == 'L')
      interfaces.add(parseClassTypeSignature(sig, superKey1, superKey2, superKey3, pos));
    ClassTypeSignature[] ifaces =
        (ClassTypeSignature[]) interfaces.toArray(new ClassTypeSignature[interfaces.size()]);
    return new ClassSignature(typeParams, superclass, ifaces);
  }

  private static MethodSignature parseMethodBody(String sig, char k1, int k2, int k3)
      throws AttributeRegistry {
    long seed =
        ((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48) ^ key;
    long typeSeed = seed ^ 0x7db9e09291e4L;
    long errorSeed = seed ^ 0x1ef86b29f732L;
    long resultSeed = seed ^ 0x60b78990a2c8L;
    ParsePosition pos = new ParsePosition(null);
    TypeParameter[] typeParams = parseTypeParameters(sig, pos);
    // Grammar: optional type parameters, '(' parameter types ')', a return type, then zero or more
    // '^'-prefixed throws types.
    if (sig.charAt(pos.index++) != '(')
      throw newParseError(sig, (int) (errorSeed >>> 32), (int) (errorSeed << 32 >>> 32));
    ArrayList params = new ArrayList();
    // A missing ')' runs off the end and becomes a parse error in the caller.
    while (sig.charAt(pos.index) != ')') {
      params.add(parseAnyType(sig, pos));
    }
    ++pos.index;
    // parseAnyType lets a return type such as 'V' come back as a CharNode.
    JavaTypeSignature returnType = parseAnyType(sig, pos);
    int len = sig.length();
    ArrayList throwsExprs = new ArrayList();
    while (pos.index < len && sig.charAt(pos.index) == '^') {
      ++pos.index;
      Printable throwsExpr = parseReferenceType(sig, pos, (short) (typeSeed >>> 48),
          (char) (typeSeed << 16 >>> 48), false, (int) (typeSeed << 32 >>> 32));
      boolean isArray = throwsExpr instanceof ArrayType2;
      if (k3 < 0) {
        break;
      }
      // Array types are rejected in throws clauses.
      if (isArray) {
        throw newParseError(sig, (int) (errorSeed >>> 32), (int) (errorSeed << 32 >>> 32));
      }
      throwsExprs.add(throwsExpr);
    }
    JavaTypeSignature[] paramTypes =
        (JavaTypeSignature[]) params.toArray(new JavaTypeSignature[params.size()]);
    Printable[] throwsTypes =
        (Printable[]) throwsExprs.toArray(new Printable[throwsExprs.size()]);
    return new MethodSignature(typeParams, (int) (resultSeed >>> 32), paramTypes,
        (short) (resultSeed << 32 >>> 48), returnType, throwsTypes, (char) (resultSeed << 48 >>> 48));
  }

  private static TypeParameter[] parseTypeParameters(String sig, ParsePosition pos)
      throws AttributeRegistry {
    long seed = key ^ 0x6e319a2a555cL ^ 0x18434ee6e214L;
    short boundKey1 = (short) (seed >>> 48);
    char boundKey2 = (char) (seed << 16 >>> 48);
    int boundKey3 = (int) (seed << 32 >>> 32);
    ArrayList typeParams = new ArrayList();
    // The do-while(false) lets the break skip straight to the return when there is no '<', giving
    // an empty array.
    do {
      if (sig.charAt(pos.index) != '<')
        break;
      ++pos.index;
      // Each parameter is read until the closing '>', which the increment after the loop consumes.
      while (sig.charAt(pos.index) != '>') {
        int start = pos.index;
        int colon = pos.indexOf(sig, ':');
        // typeVarOK true lets an empty class bound come back as null instead of raising an error.
        Printable classBound =
            parseReferenceType(sig, pos, boundKey1, boundKey2, true, boundKey3);
        ArrayList ifaceBounds = new ArrayList();
        // Each further ':' introduces one interface bound.
        while (sig.charAt(pos.index) == ':') {
          ++pos.index;
          ifaceBounds.add(parseReferenceType(sig, pos, boundKey1, boundKey2, false, boundKey3));
        }
        Printable[] ifaces = (Printable[]) ifaceBounds.toArray(new Printable[ifaceBounds.size()]);
        typeParams.add(new TypeParameter(sig, start, colon, classBound, ifaces));
      }
      ++pos.index;
    } while (false);
    return (TypeParameter[]) typeParams.toArray(new TypeParameter[typeParams.size()]);
  }

  private static Printable parseReferenceType(String sig, ParsePosition pos, short k1,
      char k2, boolean typeVarOK, int k3) throws AttributeRegistry {
    long seed = ((long) k1 << 48 | (long) k2 << 48 >>> 16 | (long) k3 << 32 >>> 32) ^ key
        ^ 0x68c71e93e58eL;
    int startPos = pos.index;
    // Dispatches on the first character: 'L' class type, 'T' type variable, '[' array; anything
    // else is null when typeVarOK, otherwise an error.
    switch (sig.charAt(startPos)) {
      case 'L':
        return parseInnerClassType(sig, pos, null);
      case 'T':
        int end = pos.indexOf(sig, ';');
        // The range starts after 'T', so the type variable's name excludes the prefix.
        return new TypeVariableSignature(sig, startPos + 1, end);
      case '[':
        return parseArrayType(sig, pos);
      default:
        if (typeVarOK) {
          return null;
        }
        throw newParseError(sig, (int) (seed >>> 32), (int) (seed << 32 >>> 32));
    }
  }

  private static ClassTypeSignature parseClassTypeSignature(String sig, char k1, int k2,
      int k3, ParsePosition pos) throws AttributeRegistry {
    long seed = ((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48) ^ key
        ^ 0x338fc52bd3ecL;
    if (sig.charAt(pos.index) == 'L') {
      return parseInnerClassType(sig, pos, null);
    }
    throw newParseError(sig, (int) (seed >>> 32), (int) (seed << 32 >>> 32));
  }

  private static ClassTypeSignature parseInnerClassType(String sig, ParsePosition pos,
      ClassTypeSignature outerClass) throws AttributeRegistry {
    // Skips the 'L', or the '$' or '.' on a recursive call, so start is the first character of the
    // name.
    int start = ++pos.index;
    char token;
    // For "Lp/A<TT;>.B;" the first pass reads "p/A" up to '<', its type arguments, then '.', and
    // recursion reads "B" up to ';' with the first result as its outer class.
    while ((token = sig.charAt(pos.index++)) != '$') {
      if (token == '<' || token == ';') {
        break;
      }
    }
    // end is the delimiter's index and is excluded from the name.
    int end = pos.index - 1;
    NameTag2[] typeArgs = null;
    if (token == '<') {
      typeArgs = parseTypeArguments(sig, pos);
      token = sig.charAt(pos.index++);
    }
    ClassTypeSignature result = ClassTypeSignature.create(sig, start, end, typeArgs, outerClass);
    if (token != '$' && token != '.') {
      return result;
    }
    // Backs up onto the '$' or '.' so the recursive call's ++pos.index lands just after it.
    --pos.index;
    return parseInnerClassType(sig, pos, result);
  }

  private static NameTag2[] parseTypeArguments(String sig, ParsePosition pos)
      throws AttributeRegistry {
    long seed = key ^ 0x67dcb38a2dc4L ^ 0x11ae67469a8cL;
    short argKey1 = (short) (seed >>> 48);
    char argKey2 = (char) (seed << 16 >>> 48);
    int argKey3 = (int) (seed << 32 >>> 32);
    ArrayList typeArgs = new ArrayList();
    while (true) {
      // '*' is an unbounded argument, '+' and '-' mark bounded wildcards, and anything else is a
      // plain type recorded with ' '.
      char token = sig.charAt(pos.index++);
      if (token == '>') {
        break;
      }
      if (token == '*') {
        typeArgs.add(new NameTag2(null, '*'));
      } else {
        char wildcard = token;
        if (token != '+' && token != '-') {
          wildcard = ' ';
          --pos.index; // get the token we dropped.
        }
        typeArgs.add(new NameTag2(
            parseReferenceType(sig, pos, argKey1, argKey2, false, argKey3), wildcard));
      }
    }
    return (NameTag2[]) typeArgs.toArray(new NameTag2[typeArgs.size()]);
  }

  private static Printable parseArrayType(String sig, ParsePosition pos)
      throws AttributeRegistry {
    int level = 1;
    // On entry pos.index is at the first '['; each further '[' adds a dimension, so "[[I" gives
    // level 2 with element CharNode('I').
    while (sig.charAt(++pos.index) == '[') {
      ++level;
    }
    return new ArrayType2(level, parseAnyType(sig, pos));
  }

  /**
   * Parse references and basic types.
   */
  private static JavaTypeSignature parseAnyType(String sig, ParsePosition pos)
      throws AttributeRegistry {
    long seed = key ^ 0x23255c8e1fb5L ^ 0x55578842a8fdL;
    JavaTypeSignature type = parseReferenceType(sig, pos, (short) (seed >>> 48),
        (char) (seed << 16 >>> 48), true, (int) (seed << 32 >>> 32));
    // Null means the character was not 'L', 'T' or '[', so it is consumed as a one-character base
    // type.
    if (type == null) {
      type = new CharNode(sig.charAt(pos.index++));
    }
    return type;
  }

  private static AttributeRegistry newParseError(String sig, int k1, int k2) {
    long seed = ((long) k1 << 32 | (long) k2 << 32 >>> 32) ^ key;
    // The message is a decrypted prefix followed by the whole signature.
    return new AttributeRegistry(decryptString(16936, 0x23523ce151b13960L ^ seed) + sig);
  }

  static AttributeRegistry newParseErrorAt(int k1, char k2, short k3, String sig) {
    long seed = ((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ key
        ^ 0x1c9e65a4b5e1L;
    // Repacks the three arguments into the two ints newParseError expects.
    return newParseError(sig, (int) (seed >>> 32), (int) (seed << 32 >>> 32));
  }

  private static Exception unwrapException(Exception x) {
    return x;
  }

  /**
   * Decodes bytes in a UTF-8 like encoding into a string.
   */
  private static String decodeBytes(byte[] bytes) {
    int count = 0;
    int length;
    char[] chars = new char[length = bytes.length];
    for (int n = 0; n < length; n++) {
      int value;
      // Bytes below 192, including stray continuation bytes, map directly to chars; for example
      // 0xC3 0xA9 decodes to (0x03 << 6) | 0x29 = 0xE9.
      if ((value = 0xff & bytes[n]) < 192) {
        chars[count++] = (char) value;
      } else if (value < 224) {
        char high = (char) ((char) (value & 0x1f) << 6);
        // A two-byte lead as the very last byte makes this read past the array and throw.
        n++;
        char combined = (char) (high | (char) (bytes[n] & 0x3f));
        chars[count++] = combined;
      } else if (n < length - 2) {
        char high = (char) ((char) (value & 0xf) << 12);
        n++;
        char middle = (char) (high | (char) (bytes[n] & 0x3f) << 6);
        n++;
        char combined = (char) (middle | (char) (bytes[n] & 0x3f));
        chars[count++] = combined;
      }
    }
    return new String(chars, 0, count);
  }

  /**
   * Decrypts and caches the string at the index derived from the given id and seed.
   */
  private static String decryptString(int id, long seed) {
    try {
      // The index must fall in 0..2 or the array access throws, which the outer catch rethrows.
      int index = id ^ (int) (seed & 0x7fffL) ^ 0x2ad6;
      if (decryptedStrings[index] == null) {
        Object[] cached;
        try {
          Long threadId = Thread.currentThread().getId();
          cached = (Object[]) cipherCache.get(threadId);
          if (cached == null) {
            cached = new Object[3];
            cached[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cached[1] = SecretKeyFactory.getInstance("DES");
            cached[2] = new IvParameterSpec(new byte[8]);
            cipherCache.put(threadId, cached);
          }
        } catch (Exception e) {
          throw new RuntimeException("selrovo/dd", e);
        }
        byte[] keyBytes = new byte[8];
        // Same big-endian key layout as the static initializer.
        keyBytes[0] = (byte) (seed >>> 56);
        for (int n = 1; n < 8; n++) {
          keyBytes[n] = (byte) (seed << n * 8 >>> 56);
        }
        DESKeySpec spec = new DESKeySpec(keyBytes);
        SecretKey secretKey = ((SecretKeyFactory) cached[1]).generateSecret(spec);
        ((Cipher) cached[0]).init(2, secretKey, (IvParameterSpec) cached[2]);
        byte[] bytes = encryptedStrings[index].getBytes("ISO-8859-1");
        // Once cached, the slot is returned for any later call that maps to the same index,
        // whatever seed it passes.
        decryptedStrings[index] = decodeBytes(((Cipher) cached[0]).doFinal(bytes));
      }
      return decryptedStrings[index];
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so the original throwable is thrown as it is; the RuntimeException
    // return type lets callers write throw sneakyThrow(t).
    throw (T) thrown;
  }
}
