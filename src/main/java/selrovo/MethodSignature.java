/*
 * Holds a method's type parameters, parameter types, return type and thrown types, and renders
 * them as text in two formats. The constructor swaps null arrays for empty ones and a null return
 * type for a CharNode built from the string table, so the getters and both formatters can index
 * and loop without null checks. Table text comes from DES decryption: the static initializer fills
 * encryptedStrings, and decryptString turns an entry into text on first use and caches it in
 * decryptedStrings. Keys are built by packing int, short and char arguments into a long and XORing
 * it with KEY and fixed constants.
 */
package selrovo;

import java.util.HashMap;
import java.util.Map;

public class MethodSignature {
  /**
   * Base value that every key in this class is XORed with; as the first static field it is set
   * before the static block below reads it.
   */
  private static final long KEY = CachedBitKey.create(
      -8803118413315828474L, -4380189772003124889L, null).mix(
      228681202450977L);
  /**
   * Four ciphertext entries filled by the static initializer and indexed by decryptString.
   */
  private static final String[] encryptedStrings;
  /**
   * Plaintext cache parallel to encryptedStrings; a null slot means that entry has not been
   * decrypted yet.
   */
  private static final String[] decryptedStrings;
  /**
   * Maps a boxed thread id to a cipher, key factory and zero IV triple, so decryptString builds
   * these objects once per thread.
   */
  private static final Map threadCipherCache = new HashMap(13);

  // Builds the string table from two packed data strings; each entry is
  // decrypted once here and again lazily in decryptString.
  static {
    try {
      long seed = KEY ^ 0x21e07eb3666L;
      javax.crypto.Cipher cipher = javax.crypto.Cipher
          .getInstance("DES/CBC/PKCS5Padding");
      javax.crypto.SecretKeyFactory keyFactory = javax.crypto.SecretKeyFactory
          .getInstance("DES");
      // Spreads the 64-bit seed big-endian over eight bytes: byte i is ((seed << 8i) >>> 56), so
      // 0x0102030405060708 gives bytes 01 through 08.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (seed >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) ((seed << i * 8) >>> 56);
      }
      javax.crypto.spec.DESKeySpec keySpec = new javax.crypto.spec.DESKeySpec(
          keyBytes);
      javax.crypto.SecretKey key = keyFactory.generateSecret(keySpec);
      javax.crypto.spec.IvParameterSpec iv = new javax.crypto.spec.IvParameterSpec(
          new byte[8]);
      cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, iv);
      {
        final String[] decoded = new String[4];
        // pos starts at -1 because each substring pre-increments it past a one-char length prefix;
        // the first chunk has no prefix, so it is read at [0, 24), the char at 24 gives the next
        // length n, and the next chunk is [25, 25 + n).
        int count = 0, pos = -1;
        boolean lastPart = false;
        String data = "";
        int length = data.length();
        char chunkLength = '\u0018';
        for (;;) {
          String chunk = data.substring(++pos, pos + chunkLength);
          decoded[count++] = decodeModifiedUtf8(
              cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
          if ((pos += chunkLength) < length) {
            chunkLength = data.charAt(pos);
            continue;
          }
          // After the first data string is used up, the loop restarts once on a second string with
          // a starting chunk length of 16; lastPart makes the second pass the last one.
          if (lastPart) {
            break;
          }
          data = "";
          length = data.length();
          chunkLength = '\u0010';
          pos = -1;
          lastPart = true;
        }
        encryptedStrings = decoded;
        decryptedStrings = new String[4];
      }
    }
    catch (final Throwable t) {
      // Any failure, checked or not, leaves class initialization as the original throwable through
      // sneakyThrow.
      throw sneakyThrow(t);
    }
  }

  /**
   * type parameters
   */
  TypeParameter[] typeParameters;
  /**
   * method signature argument types
   */
  JavaTypeSignature[] parameterTypes;
  /**
   * method signature return type
   */
  JavaTypeSignature returnType;
  /**
   * method signature exception types
   */
  Printable[] exceptionTypes;


  public MethodSignature(
      TypeParameter[] typeParameters
      , final int k1, JavaTypeSignature[] parameterTypes
      , short k2, JavaTypeSignature returnType
      , Printable[] exceptionTypes, char k3) {
    // Packs k1 into bits 63 to 32, the low 16 bits of k2 into bits 31 to 16 and k3 into bits 15 to
    // 0; k1=1, k2=2, k3=3 gives 0x0000000100020003 before the XOR with KEY.
    final long key = (((long) k1 << 32)
        | (((long) k2 << 48) >>> 32)
        | (((long) k3 << 48) >>> 48)
    ) ^ KEY;
    final long nodeKey = key ^ 0x4e05f2eb5b06L;
    // Splits nodeKey into a 32-bit high part and two 16-bit parts, which CharNode takes as
    // separate arguments.
    final int keyHigh = (int) (nodeKey >>> 32);
    final int keyMid = (int) ((nodeKey << 32) >>> 48);
    final int keyLow = (int) ((nodeKey << 48) >>> 48);
    {
      if (typeParameters == null) {
        typeParameters = new TypeParameter[0];
      }
      this.typeParameters = typeParameters;
      if (parameterTypes == null) {
        parameterTypes = new JavaTypeSignature[0];
      }
      this.parameterTypes = parameterTypes;
      if (returnType == null) {
        // The default return type's text is the table entry selected by this index and key.
        returnType = new CharNode(keyHigh, keyMid, decryptString(16896,
            0x3e520f3b2f6682c9L ^ key), keyLow);
      }
      this.returnType = returnType;
      if (exceptionTypes == null) {
        exceptionTypes = new Printable[0];
      }
      this.exceptionTypes = exceptionTypes;
    }
  }


  /**
   * gets the type parameters
   */
  public TypeParameter[] getTypeParameters() {
    return this.typeParameters;
  }

  /**
   * gets the method signture arguments
   */
  public JavaTypeSignature[] getParameterTypes() {
    return this.parameterTypes;
  }

  /**
   * gets the method signature return type
   */
  public JavaTypeSignature getReturnType() {
    return this.returnType;
  }

  /**
   * gets the exception type signatures
   */
  public Printable[] getExceptionTypes() {
    return this.exceptionTypes;
  }

  /**
   * Gets a formatted String containing the signature information
   */
  @Override
  public String toString() {
    final long key = KEY ^ 0x3e122e2739d5L;
    final long typeKey = key ^ 0x5f26dab60058L;
    // typeKey is split 48/16 for TypeParameter.appendAll, and listKey is split 16/16/32 for the
    // two JavaTypeSignature.appendAll calls.
    final long typeKeyHigh = typeKey >>> 16;
    final int typeKeyLow = (int) ((typeKey << 48) >>> 48);
    final long listKey = key ^ 0x5b4b649ac668L;
    final int listKeyHigh = (int) (listKey >>> 48);
    final int listKeyMid = (int) ((listKey << 16) >>> 48);
    final int listKeyLow = (int) ((listKey << 32) >>> 32);
    final StringBuffer buf = new StringBuffer();
    try {
      TypeParameter.appendAll(buf,
          this.typeParameters, typeKeyHigh, (short) typeKeyLow);
      // Table text goes between the type parameters and the parameter list, and between the
      // parameter list and the return type.
      buf.append(decryptString(7618, 0x144fa1ce2e9463e1L ^ key));
      JavaTypeSignature.appendAll(
          (short) listKeyHigh, (char) listKeyMid, buf, this.parameterTypes, listKeyLow);
      buf.append(decryptString(6444,
          0x31438b486840670eL ^ key)
      );
      buf.append(this.returnType);
      // The thrown-types section and its leading table text are written only when at least one
      // exception type exists.
      if (this.exceptionTypes.length > 0) {
        buf.append(decryptString(30069, 0x4b2cd20efc650b54L ^ key));
        JavaTypeSignature
            .appendAll((short) listKeyHigh, (char) listKeyMid, buf, this.exceptionTypes, listKeyLow);
      }
    }
    catch (final DecodeException e) {
      throw toUnchecked(e);
    }

    return buf.toString();
  }

  /**
   * Gets a formatted String containing the generic signature information.
   *
   * @see #toString()
   */
  public String toGenericString(final int k1, final int k2
      , final short k3) {
    // Same packing as the constructor, with one more constant XORed in.
    final long key = (((long) k1 << 32)
        | (((long) k2 << 48) >>> 32)
        | (((long) k3 << 48) >>> 48)
    ) ^ KEY ^ 0x25f9495fafe8L;
    final long typeKeyHigh = key >>> 16;
    final int typeKeyLow = (int) ((key << 48) >>> 48);
    final AttributeRegistry[] registries = RegistryHolder.getRegistries();
    final StringBuffer buf = new StringBuffer();
    try {
      int i;
      // With registries present the output starts straight at a parameter; e.g. with 1 type
      // parameter, 3 parameters and 2 exception types it is the descriptor of parameterTypes[1]
      // followed by a single '^'.
      if (registries != null) {
        // without the type parameter section, parameters start at the
        // type parameter count
        i = this.typeParameters.length;
      } else {
        // Without registries the result is the type parameter declarations in angle brackets, the
        // parameter descriptors in parentheses, the return descriptor, then '^' before each
        // exception descriptor, e.g. (descA descB)descR^descE.
        if (this.typeParameters.length > 0) {
          buf.append('<');
          for (int j = 0; j < this.typeParameters.length; j++) {
            this.typeParameters[j].appendDeclaration(typeKeyHigh, (char) typeKeyLow, buf);
          }
          buf.append('>');
        }
        buf.append('(');
        i = 0;
      }
      returnPart:
      {
        for (; i < this.parameterTypes.length; i++) {
          this.parameterTypes[i].appendDescriptor(buf);
          if (registries != null) {
            break returnPart;
          }
        }
        buf.append(')');
        if (registries != null) {
          return buf.toString();
        }
        this.returnType.appendDescriptor(buf);
      }
      if (this.exceptionTypes.length > 0) {
        for (int index = 0; index < this.exceptionTypes.length; index++) {
          buf.append('^');
          if (registries != null) {
            break;
          }
          this.exceptionTypes[index].appendDescriptor(buf);
        }
      }
    }
    catch (final DecodeException e) {
      throw toUnchecked(e);
    }
    return buf.toString();
  }

  /**
   * Returns its argument unchanged, so callers can write throw toUnchecked(e).
   */
  private static final DecodeException toUnchecked(final DecodeException e) {
    return e;
  }

  /**
   * Bytes below 0xC0 become one char each, 0xC0 to 0xDF start a two-byte sequence, and 0xE0 and
   * above start a three-byte one only when two more bytes follow, otherwise the byte is dropped;
   * 0xC3 0xA9 gives ((3 << 6) | 0x29) = 0xE9. The output never has more chars than there are input
   * bytes, so chars is sized to the byte count.
   */
  private static final java.lang.String decodeModifiedUtf8(
      final byte[] bytes
  ) {
    final int length = bytes.length;
    final char[] chars = new char[length];
    int count = 0;
    for (int i = 0; i < length; i++) {
      final int value = 255 & bytes[i];
      if (value < 192) {
        chars[count++] = (char) value;
      }
      else if (value < 224) {
        chars[count++] = (char) (((value & 31) << 6)
          | (bytes[++i] & 63));
      }
      else if (i < length - 2) {
        chars[count++] = (char) (((value & 15) << 12)
          | ((bytes[++i] & 63) << 6)
          | (bytes[++i] & 63));
      }
    }
    return new java.lang.String(chars, 0, count);
  }

  /**
   * Lazily decrypts and caches the string table entry selected by the
   * index and key.
   */
  private static final String decryptString(int index, long key) {
    try {
      // The slot is index XOR the low 15 bits of key XOR a constant; a result outside 0 to 3
      // throws an index exception, which the outer catch rethrows.
      index ^= (int) (key & 32767L) ^ 20186;
      if (decryptedStrings[index] == null) {
        Object[] cached;
        try {
          final Long threadId = Thread.currentThread().getId();
          cached = (Object[]) threadCipherCache.get(
              threadId);
          if (cached == null) {
            cached = new Object[] {
                javax.crypto.Cipher
                    .getInstance("DES/CBC/PKCS5Padding")
                , javax.crypto.SecretKeyFactory
                .getInstance("DES")
                , new javax.crypto.spec.IvParameterSpec(
                new byte[8])
            };
            threadCipherCache.put(
                threadId, cached);
          }
        }
        catch (final Exception e) {
          // Failure to create the cipher or key factory is wrapped with a fixed message.
          throw new RuntimeException(
              "selrovo/B", e);
        }
        // Same big-endian byte layout as the static initializer, here using the per-call key.
        final byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (key >>> 56);
        for (int i = 1; i < 8; i++) {
          keyBytes[i] = (byte) ((key << i * 8) >>> 56);
        }
        final javax.crypto.spec.DESKeySpec keySpec = new javax.crypto.spec.DESKeySpec(
            keyBytes);
        final javax.crypto.SecretKey secretKey = ((javax.crypto.SecretKeyFactory)
            cached[1]).generateSecret(keySpec);
        ((javax.crypto.Cipher) cached[0]).init(
            javax.crypto.Cipher.DECRYPT_MODE,
            secretKey,
            (javax.crypto.spec.IvParameterSpec) cached[2]);
        // ISO-8859-1 maps each char from U+0000 to U+00FF to one byte, so the stored string turns
        // back into the raw ciphertext bytes.
        final byte[] bytes = encryptedStrings[index]
            .getBytes("ISO-8859-1");
        decryptedStrings[index] = decodeModifiedUtf8(((javax.crypto.Cipher)
            cached[0]).doFinal(bytes));
      }
      return decryptedStrings[index];
    }
    catch (final Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * The cast to T is unchecked, so a checked Throwable escapes without being declared; the
   * RuntimeException return type lets callers write throw sneakyThrow(t).
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(
      final Throwable t
  ) throws T {
    throw (T) t;
  }

}
