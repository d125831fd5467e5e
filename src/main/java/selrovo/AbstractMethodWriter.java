/*
 * Tracks one method while it is rewritten: the output code writer, the owning type and member, a
 * code offset, running local and stack sizes, and a dirty flag. writeBytecode splices compiled
 * code into the output at an index and takes over its sizes. applyRecords then runs a record
 * reader over the output with those sizes installed in the code attribute, restores the
 * attribute's own values, and folds the reader's range back in. Many methods take a key split into
 * parts, rebuild it into one long, XOR it with constants and the static seed, and split it again
 * for the next call. Messages are held as DES-encrypted texts, decrypted on demand by index and
 * cached.
 */
package selrovo;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Subclasses supply emitMethodRef; lookup, exception collection, splicing and record application
 * are shared here.
 */
public abstract class AbstractMethodWriter implements AttributeOwner {
  /**
   * Code offset: handler ranges in getExceptionTypes are tested against it, and applyRecords moves
   * the output position to it.
   */
  int slot;
  CodeWriter2 output;
  TypeInfo scope;
  MemberInfo context;
  /**
   * writeBytecode always sets this; applyRecords sets it only when the reader reports a change.
   */
  boolean dirty;
  
  /**
   * Both sizes are replaced by writeBytecode from the source writer and adjusted again by
   * applyRecords.
   */
  int maxLocals;
  int maxStack;

  protected AbstractMethodWriter(int slot, CodeWriter2 output, TypeInfo scope, MemberInfo ctx) {
    this.slot = slot;
    this.output = output;
    this.scope = scope;
    this.context = ctx;
  }
  
  public TypeInfo getScope() {
    return this.scope;
  }
  
  protected final ConstantPool2 getContextData() {
    return this.context.getPool();
  }
  
  protected final boolean getDirty() {
    return this.dirty;
  }
  
  protected final int getStackSize() {
    // Returns maxLocals; applyRecords installs this value as the attribute's max locals.
    return this.maxLocals;
  }
  
  protected final int getLength() {
    // Returns maxStack; applyRecords installs this value as the attribute's max stack.
    return this.maxStack;
  }
  
  protected final boolean isStatic() {
    // 0x8 is the static bit of the class file access flags.
    return (this.context.getAccessFlags() & 0x8) != 0;
  }
  
  @SuppressWarnings("all")
  public MethodRef3 findMethod(int keyHigh, byte keyMid, int keyLow) {
    // keyHigh fills the top 32 bits, keyMid's byte lands in bits 24 to 31, and the low 24 bits of
    // keyLow fill the rest.
    long key = (long) keyHigh << 32 | (long) keyMid << 56 >>> 32 | (long) keyLow << 40 >>> 40;
    MemberInfo member = this.context;
    MethodRef3[] methods = this.scope.getAttributes();
    // Identity match comes first, scanning from the last entry so that a later entry wins over an
    // earlier one.
    for (int i = methods.length - 1; i >= 0; i--) {
      if (methods[i].getMember() == member) return methods[i];
    }
    // The static initializer is not among the attributes, so it is checked on its own.
    ClassEntry initializer = this.scope.getStaticInitializer();
    if ((initializer != null) && (initializer.getMember() == member)) return initializer;
    // Fallback when no entry holds this exact member object: the first match by both name and
    // descriptor, again from the end.
    for (int i = methods.length - 1; i >= 0; i--) {
      if (this.context.getName().equals(methods[i].getMember().getName())) {
        if (this.context.getDescriptor().equals(methods[i].getMember().getDescriptor())) {
          return methods[i];
        }
      }
    }
    // Reached only when all three checks fail.
    throw new RuntimeException(decryptString(23823, 0x7a4a24ad01895dc3L ^ key));
  }
  
  /**
   * Collects the exception types of this method: the catch types of the handlers whose range covers the slot,
   * followed by the declared exception names. Each type is added only once.
   */
  public TypeInfo[] getExceptionTypes(short keyHigh, long keyLow) {
    // keyHigh fills the top 16 bits and the low 48 bits of keyLow fill the rest.
    long key = (long) keyHigh << 48 | keyLow << 16 >>> 16;
    // Parts for getCodeAttributeAt: top 32 bits, one byte from bits 24 to 31, and the low 24 bits.
    long tableKey = key ^ 0x14315825f73fL;
    int tableHigh = (int) (tableKey >>> 32);
    int tableMid = (int) (tableKey << 32 >>> 56);
    int tableLow = (int) (tableKey << 40 >>> 40);
    // Parts for getCodeAttribute: top 32 bits, then two 16-bit parts.
    long namesKey = key ^ 0x52fafee6af29L;
    int namesHigh = (int) (namesKey >>> 32);
    int namesMid = (int) (namesKey << 32 >>> 48);
    int namesLow = (int) (namesKey << 48 >>> 48);
    String currentKey = getDecodeKey();
    ClassHolder holder = this.scope.getContext();
    ConstantPool2 pool = this.context.getPool();

    LinkedList<TypeInfo> types = new LinkedList<TypeInfo>();

    try
    {
      // A missing code attribute or table ends in a NullPointerException, caught below, so the
      // declared names are still collected.
      ExceptionTable table = this.context.getCodeAttributeAt(tableHigh, (byte) tableMid, tableLow).getExceptionTable();
      int slot = this.slot;
      int count = table.size();
      int index = 0;
      // With keyHigh non-negative, a handler is kept only when startPc <= slot < endPc. Example:
      // handler 10 to 20 with slot 15 gives start 15, end 20, and is kept; slot 20 gives start 20,
      // end 20 and is skipped.
      while (index < count || keyHigh < 0) {
        if (currentKey == null) break;
        int start = table.getStartPc(index);
        int end = slot;
        if (keyHigh >= 0) {
          if (start > slot) {
            index++;
            continue;
          }
          start = slot;
          end = table.getEndPc(index);
        }
        // Also skips handlers that end at or before the slot, such as startPc 4 and endPc 12 with
        // slot 12.
        if (start >= end) {
          index++;
          continue;
        }
        int catchType = table.getCatchType(index);
        if (keyHigh < 0) continue;
        // Catch type 0 marks a handler for any exception, which has no class to resolve.
        if (catchType > 0) {
          try {
            // Types that fail to load are left out without error.
            addUnique(types, holder.resolve(pool.getClassName(catchType)));
          } catch (LoaderException e) {
          }
        }
        index++;
      }
    }
    catch (NullPointerException e) {}
    Expression exceptions = this.context.getCodeAttribute(namesHigh, (short) namesMid, namesLow);
    if (currentKey == null) {
      // without a decode key the raw name array is handed back
      Object names = exceptions.getNames();
      return (TypeInfo[]) names;
    }
    if (exceptions != null) {
      String[] names = exceptions.getNames();
      if (names != null) {
        for (int i = 0; i < names.length; i++) {
          try {
            // Declared names are added only when keyLow is non-negative; names that fail to load
            // are skipped.
            if (keyLow >= 0L) addUnique(types, holder.resolve(names[i]));
          } catch (LoaderException e) {
          }
        }
      }
    }
    // Order is handler catch types in table order, then declared names, each type at most once.
    return types.toArray(new TypeInfo[types.size()]);
  }

  /**
   * Duplicates are found by reference identity, not equals, with a linear scan per add.
   */
  private static void addUnique(LinkedList<TypeInfo> list, TypeInfo type) {
    for (Object element : list) {
      if (element == type) return;
    }
    list.add(type);
  }
  
  public int getSlot() {
    return this.slot;
  }

  public int resolveIndex(short keyHigh, int keyMid, short keyLow) {
    // Rebuilt from a 16, a 32 and a 16-bit part, XORed, then split into a char (top 16 bits), a
    // short (bits 32 to 47) and an int (low 32 bits).
    long key = ((long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48) ^ 0x247fbc246aL;
    return this.context.findLineIndex(this.slot,
      (char) (key >>> 48),
      (short) (key << 16 >>> 48),
      (int) (key << 32 >>> 32));
  }

  /**
   * Returns null when the scope has no matching class file; otherwise the attribute string read
   * from that file.
   */
  public String lookupName(int keyHigh, long keyLow) {
    long key = (long) keyHigh << 32 | keyLow << 32 >>> 32;
    long lookupKey = key ^ 0x4f1811da3737L;
    int lookupHigh = (int) (lookupKey >>> 48);
    int lookupMid = (int) (lookupKey << 16 >>> 32);
    int lookupLow = (int) (lookupKey << 48 >>> 48);
    long attributeKey = key ^ 0x4bd124a3efdcL;
    int attributeHigh = (int) (attributeKey >>> 32);
    int attributeMid = (int) (attributeKey << 32 >>> 48);
    int attributeLow = (int) (attributeKey << 48 >>> 48);

    ClassFile2 file = this.scope.lookup((short) lookupHigh, lookupMid, (short) lookupLow);
    if (file == null) {
      return null;
    }
    return file.getAttributeString(attributeHigh, (char) attributeMid, (short) attributeLow);
  }

  /**
   * Checks whether the text contains the decoded marker string.
   * 
   * @return true if the marker is found, false if it is missing and the type is {@code TypeInfo.VOID}
   * @throws ProcessingException
   *           If the marker is missing for any other type
   */
  @SuppressWarnings("all")
  static final boolean containsText(short keyHigh, int keyMid, TypeInfo type, short keyLow, String text)
      throws ProcessingException {
    // Uses the same 16/32/16-bit packing as resolveIndex, XORed with the seed.
    long key = ((long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48) ^ seed;
    boolean found = text.indexOf(decryptString(12820, 0x4c1f9ba7816faf9eL ^ key)) >= 0;
    // A missing marker is not an error only for the void type; the same key also decrypts the
    // thrown message.
    if (found || type == TypeInfo.VOID) {
      return found;
    }
    throw new ProcessingException(decryptString(22988, 0x69aa0f4f484ac444L ^ key));
  }

  /**
   * Writes the given types into consecutive local slots, starting right after {@code maxLocals}.
   * 
   * @param types
   *          The types to write out
   * @param instanceMethod
   *          Whether no receiver is on the stack (null is stored in its place, at {@code maxLocals})
   * @param maxLocals
   *          The slot before the first written type
   * @param writer
   *          The CodeWriter to write on.
   */
  static final void emitParams(TypeInfo[] types, boolean instanceMethod, int maxLocals, CodeWriter writer) {
    // Depends only on the seed and constants, so every call derives the same parts.
    long key = seed ^ 0x50d17575cc69L ^ 0x59b76e59569aL;
    int keyHigh = (int) (key >>> 32);
    int keyMid = (int) (key << 32 >>> 48);
    int keyLow = (int) (key << 48 >>> 48);
    // Parameters start one slot above maxLocals, which stays free for the store below.
    emitParamsFrom(0, types.length, types, maxLocals + 1, keyHigh,
        writer, (char) keyMid, keyLow);
  
    // Reserves one local before the store when instanceMethod is true.
    if (instanceMethod) writer.reserveLocals(1);
    // Stores the top of the stack into slot maxLocals after all parameter slots are defined.
    writer.storeLocal(maxLocals);
  }

  // Recurses to the end first, so the types are defined in reverse order.
  @SuppressWarnings("all")
  private static void emitParamsFrom(int index, int end, TypeInfo[] types, int localSlot, int keyHigh,
                                           CodeWriter writer, char keyMid, int keyLow)
  {
    long key = ((long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ seed;
    long nextKey = key ^ 0x2613ef0d6f3bL;
    int nextHigh = (int) (nextKey >>> 32);
    int nextMid = (int) (nextKey << 32 >>> 48);
    int nextLow = (int) (nextKey << 48 >>> 48);
    long defineKey = key ^ 0x3bc48e0a3914L;
    int defineHigh = (int) (defineKey >>> 48);
    int defineMid = (int) (defineKey << 16 >>> 32);
    int defineLow = (int) (defineKey << 48 >>> 48);

    // Recursion ends once index reaches end; the key parts above are still derived on that last
    // call.
    if (index >= end) {
      return;
    }
    TypeInfo type = types[index];
    int size;
    // A descriptor type takes the width returned by getReturnOpcode; any other type takes one
    // slot. Example: widths 1, 2, 1 from slot 5 give slots 5, 6 and 8.
    if (type instanceof FieldDescriptor) {
      size = ((FieldDescriptor) type).getReturnOpcode();
    } else {
      size = 1;
    }
    // The deeper call gets the slot advanced by this type's width, plus the next key parts.
    emitParamsFrom(index + 1, end, types, localSlot + size, nextHigh, writer, (char) nextMid, nextLow);
    writer.defineLocal(localSlot, (short) defineHigh, type, defineMid, (char) defineLow);
  }

  public abstract void emitMethodRef(char keyHigh, String text, int keyMid, char keyLow) throws ProcessingException;

  /**
   * Writes out the method reference and, if a reader is given, applies its records to the output.
   */
  @SuppressWarnings("all")
  public void emitReference(String text, char keyHigh, RecordReader reader, int keyMid, char keyLow) throws ProcessingException {
    // Same 16/32/16-bit packing, XORed with the seed and a constant, then split the same way for
    // emitMethodRef.
    long key = ((long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48) ^ seed ^ 0x136382f70de9L;
    int refHigh = (int) (key >>> 48);
    int refMid = (int) (key << 16 >>> 32);
    int refLow = (int) (key << 48 >>> 48);
    this.emitMethodRef((char) refHigh, text, refMid, (char) refLow);
    // Records are applied to this writer's own output after the reference is written.
    if (reader != null) applyRecords(reader, output);
  }

  /**
   * Writes the code of the given writer into the output at the given index and takes over its sizes.
   * 
   * @param reserved
   *          The number of bytes already reserved at the index
   */
  @SuppressWarnings("all")
  protected void writeBytecode(int index, CodeWriter source, int reserved) throws AttributeRegistry {
    // Depends only on the seed and constants, so every call passes the same parts to insertGap.
    long key = seed ^ 0x5f63ca4da211L ^ 0x6e1fab0dd78aL;
    int keyHigh = (int) (key >>> 32);
    int keyMid = (int) (key << 32 >>> 48);
    int keyLow = (int) (key << 48 >>> 48);

    //Gets the code
    byte[] code = source.getCode();

    //Sets the method as dirty (which means it was modified)
    this.dirty = true;

    // the code was compiled at 0: it goes on a whole word, so that a switch in it keeps its padding
    int pad = -index & 3;
    // Example: index 6 gives pad 2; with 10 code bytes and 4 reserved, extra is 8. Index 8 gives
    // pad 0.
    int extra = pad + code.length - reserved;

    // Clears the reserved bytes
    for (int j = 0; j < reserved; j++) this.output.putByte(0, index + j);
    // Makes room for the bytes that do not fit
    if (extra > 0) {
      // insertGap returns the new offset, which replaces the index before the padding is added.
      index = this.output.insertGap(index, extra, keyHigh, false, keyMid, (short) keyLow).offset;
    }
    // Skips the padding bytes so that the code starts on a multiple of four.
    index += pad;
    this.output.insertCode(code, index);

    // Handler offsets in the source are relative to 0, so they are placed at the same index as the
    // code.
    this.output.insertHandlers(source.getHandlers(), index);

    // Sizes are taken over from the source, not merged with the current ones.
    this.maxLocals = source.getMaxLocals();

    this.maxStack = source.getMaxStack();
  }

  @SuppressWarnings("all")
  protected void applyRecords(RecordReader reader, CodeWriter2 target)
      throws ProcessingException {
    long key = seed ^ 0x51e7c6c20286L ^ 0x5ae30565f9d6L;
    int keyHigh = (int) (key >>> 32);
    int keyMid = (int) (key << 32 >>> 56);
    int keyLow = (int) (key << 40 >>> 40);
    CodeAttribute2 attribute = target.getCodeAttribute();
    // The attribute's own sizes are saved and restored after the reader runs.
    int savedMaxLocals = attribute.getMaxLocals();
    int savedMaxStack = attribute.getMaxStack();
    int currentMaxLocals = getStackSize();
    attribute.setMaxStack(getLength());
    attribute.setMaxLocals(currentMaxLocals);

    // The range starts at the current local count; the reader may move low and high.
    Range range = new Range(currentMaxLocals);
    int sizeBefore = target.size();
    int position = target.getPosition();
    // The reader runs from this method's slot; the earlier position is still passed to it.
    target.setPosition(this.slot);

    if (reader.readChildren(keyHigh, (byte) keyMid, this.scope, this.context, range, target, position, keyLow)) {
      this.dirty = true;
    }
    // Moves the position on by however much the output grew
    target.setPosition(position + target.size() - sizeBefore);

    attribute.setMaxLocals(savedMaxLocals);
    attribute.setMaxStack(savedMaxStack);
    // Locals take the range's low end; the stack grows by the range's high end.
    this.maxLocals = range.low;
    this.maxStack += range.high;
  }

  /**
   * Set to an empty string during class setup; when it is null, getExceptionTypes stops its
   * handler scan.
   */
  private static String decodeKey;

  public static void setDecodeKey(String flags) {
    decodeKey = flags;
  }

  public static String getDecodeKey() {
    return decodeKey;
  }

  /**
   * Decrypted once during class setup.
   */
  static final String label;

  /**
   * Computed once at class load and XORed into most key derivations.
   */
  private static final long seed = CachedBitKey.create(6420443779233457902L, 1498783211507828725L, null).mix(144057881296112L);

  /**
   * plainTexts caches decrypted entries under the same index as cipherTexts.
   */
  private static final String[] cipherTexts;
  private static final String[] plainTexts;
  /**
   * Holds a cipher, key factory and IV for each thread, keyed by thread id.
   */
  private static final Map cipherCache = new HashMap(13);

  static {
    try
    {
      // The bytes of this value form the DES key for the stored texts.
      long l = seed ^ 0x745903BCE012L;

      setDecodeKey("");

      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      byte[] keyBytes = new byte[8];
      // Key bytes are taken big-endian, most significant byte first.
      keyBytes[0] = (byte)(int)(l >>> 56);
      for (int j = 1; j < 8; j++) {
        keyBytes[j] = (byte)(int)(l << j * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

      String[] decoded = new String[4];
      int count = 0;
      String data = "";
      int dataLength = "".length();
      int chunkLength = 16;
      int position = -1;
      // Each entry is read as a chunk of chunkLength chars; after an entry, the char at the new
      // position gives the next length.
      outer:
      while (true) {
        position++;
        String chunk = data.substring(position, position + chunkLength);
        int state = -1;
        while (true) {
          String text = decodeModifiedUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
          // State -1 reads the first data block, state 0 reads the second.
          switch (state) {
            case 0:
              decoded[count++] = text;
              if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                break;
              }
              // Once the second block ends, the arrays are published and the label is decrypted.
              cipherTexts = decoded;
              plainTexts = new String[4];
              label = decryptString(27799, 0x89bd49184808d2fL ^ l);
              break outer;
            default:
              decoded[count++] = text;
              if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue outer;
              }
              // continues with the second data block
              data = "";
              dataLength = "".length();
              chunkLength = '8';
              position = -1;
              break;
          }
          position++;
          chunk = data.substring(position, position + chunkLength);
          state = 0;
        }
      }
    }
    catch (Throwable thrown) {
      // Any failure is rethrown as is, so class setup fails with the original exception.
      throw rethrow(thrown);
    }
  }

  private static Exception unwrap(Exception e) {
    return e;
  }

  /**
   * Handles one, two and three-byte forms; bytes below 192 are copied as chars. Example: C3 A9
   * gives (3 << 6) | 0x29 = 0xE9.
   */
  private static String decodeModifiedUtf8(byte[] b) {
    int i = 0;
    char[] chars = new char[b.length];
    int k; for (int j = 0; j < chars.length; j++) {
      k = 0xFF & b[j];
      if (k < 192) {
        chars[(i++)] = (char)k;
      }
      else if (k < 224) {
        chars[(i++)] = (char)((char)(k & 0x1F) << '\006' | (char)(b[(++j)] & 0x3F));
      }
      else if (j < chars.length - 2) {
        chars[(i++)] = (char)((char)(k & 0xF) << '\f' | (char)(b[(++j)] & 0x3F) << '\006' | (char)(b[(++j)] & 0x3F));
      }
    }
    // Multi-byte forms make i smaller than the array, so only the first i chars are used.
    return new String(chars, 0, i);
  }

  private static String decryptString(int index, long key) {
    try
    {
      // The index comes from XOR with the key's low 15 bits and a constant.
      index = index ^ (int)(key & 0x7FFF) ^ 0x6E90;
      
      // Each entry is decrypted at most once and then served from the cache.
      if (plainTexts[index] == null)
      {
        Object[] cached;
        try {
          // Cipher objects hold state, so each thread gets its own set.
          Long threadId = Long.valueOf(Thread.currentThread().getId());
          cached = (Object[])cipherCache.get(threadId);
          if (cached == null) {
            cached = new Object[3];
            cached[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cached[1] = SecretKeyFactory.getInstance("DES");
            cached[2] = new IvParameterSpec(new byte[8]);
            cipherCache.put(threadId, cached);
          }
        }
        catch (Exception exception)
        {
          throw new RuntimeException("selrovo/cl", exception);
        }

        byte[] keyBytes = new byte[8];
        // Key bytes are taken big-endian from the key long.
        keyBytes[0] = (byte)(int)(key >>> 56);
        for (int i = 1; i < 8; i++)
          keyBytes[i] = (byte)(int)(key << i * 8 >>> 56);
        DESKeySpec keySpec = new DESKeySpec(keyBytes);
        SecretKey secretKey = ((SecretKeyFactory)cached[1]).generateSecret(keySpec);
        ((Cipher)cached[0]).init(2, secretKey, (IvParameterSpec)cached[2]);
        byte[] bytes = cipherTexts[index].getBytes("ISO-8859-1");
        plainTexts[index] = decodeModifiedUtf8(((Cipher)cached[0]).doFinal(bytes));
      }
      return plainTexts[index];
    }
    catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased, so a checked exception passes without a throws clause; the return
    // type lets callers write throw rethrow(...).
    throw (T) thrown;
  }
}
