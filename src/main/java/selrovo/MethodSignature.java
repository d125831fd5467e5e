package selrovo;

import java.util.HashMap;
import java.util.Map;

public class MethodSignature {
  private static final long KEY = CachedBitKey.create(
      -8803118413315828474L, -4380189772003124889L, null).mix(
      228681202450977L);
  private static final String[] encryptedStrings;
  private static final String[] decryptedStrings;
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
        int i = 0, j = -1;
        boolean lastPart = false;
        String s = "";
        int length = s.length();
        char c = '\u0018';
        for (;;) {
          String s1 = s.substring(++j, j + c);
          decoded[i++] = decodeModifiedUtf8(
              cipher.doFinal(s1.getBytes("ISO-8859-1"))).intern();
          if ((j += c) < length) {
            c = s.charAt(j);
            continue;
          }
          if (lastPart) {
            break;
          }
          s = "";
          length = s.length();
          c = '\u0010';
          j = -1;
          lastPart = true;
        }
        encryptedStrings = decoded;
        decryptedStrings = new String[4];
      }
    }
    catch (final Throwable t) {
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
      , final int disturber1, JavaTypeSignature[] parameterTypes
      , short disturber2, JavaTypeSignature returnType
      , Printable[] exceptionTypes, char disturber3) {
    final long key = (((long) disturber1 << 32)
        | (((long) disturber2 << 48) >>> 32)
        | (((long) disturber3 << 48) >>> 48)
    ) ^ KEY;
    final long nodeKey = key ^ 0x4e05f2eb5b06L;
    final int disturber2_high = (int) (nodeKey >>> 32);
    final int disturber2_low = (int) ((nodeKey << 32) >>> 48);
    final int disturber3_short = (int) ((nodeKey << 48) >>> 48);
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
        returnType = new CharNode(disturber2_high, disturber2_low, decryptString(16896,
            0x3e520f3b2f6682c9L ^ key), disturber3_short);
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
    final long disturber1 = typeKey >>> 16;
    final int disturber1_short = (int) ((typeKey << 48) >>> 48);
    final long listKey = key ^ 0x5b4b649ac668L;
    final int disturber3 = (int) (listKey >>> 48);
    final int disturber2 = (int) ((listKey << 16) >>> 48);
    final int listDisturber = (int) ((listKey << 32) >>> 32);
    final StringBuffer buf = new StringBuffer();
    try {
      TypeParameter.appendAll(buf,
          this.typeParameters, disturber1, (short) disturber1_short);
      buf.append(decryptString(7618, 0x144fa1ce2e9463e1L ^ key));
      JavaTypeSignature.appendAll(
          (short) disturber3, (char) disturber2, buf, this.parameterTypes, listDisturber);
      buf.append(decryptString(6444,
          0x31438b486840670eL ^ key)
      );
      buf.append(this.returnType);
      if (this.exceptionTypes.length > 0) {
        buf.append(decryptString(30069, 0x4b2cd20efc650b54L ^ key));
        JavaTypeSignature
            .appendAll((short) disturber3, (char) disturber2, buf, this.exceptionTypes, listDisturber);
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
  public String toGenericString(final int disturber1, final int disturber2
      , final short disturber3) {
    final long key = (((long) disturber1 << 32)
        | (((long) disturber2 << 48) >>> 32)
        | (((long) disturber3 << 48) >>> 48)
    ) ^ KEY ^ 0x25f9495fafe8L;
    final long typeDisturber = key >>> 16;
    final int typeDisturberShort = (int) ((key << 48) >>> 48);
    final AttributeRegistry[] registries = RegistryHolder.getRegistries();
    final StringBuffer buf = new StringBuffer();
    try {
      int i;
      if (registries != null) {
        // without the type parameter section, parameters start at the
        // type parameter count
        i = this.typeParameters.length;
      } else {
        if (this.typeParameters.length > 0) {
          buf.append('<');
          for (int j = 0; j < this.typeParameters.length; j++) {
            this.typeParameters[j].appendDeclaration(typeDisturber, (char) typeDisturberShort, buf);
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
        for (int i2 = 0; i2 < this.exceptionTypes.length; i2++) {
          buf.append('^');
          if (registries != null) {
            break;
          }
          this.exceptionTypes[i2].appendDescriptor(buf);
        }
      }
    }
    catch (final DecodeException e) {
      throw toUnchecked(e);
    }
    return buf.toString();
  }

  private static final DecodeException toUnchecked(final DecodeException e) {
    return e;
  }

  private static final java.lang.String decodeModifiedUtf8(
      final byte[] modified
  ) {
    final int modifiedSize = modified.length;
    final char[] result = new char[modifiedSize];
    int index = 0;
    for (int i = 0; i < modifiedSize; i++) {
      final int value = 255 & modified[i];
      if (value < 192) {
        result[index++] = (char) value;
      }
      else if (value < 224) {
        result[index++] = (char) (((value & 31) << 6)
          | (modified[++i] & 63));
      }
      else if (i < modifiedSize - 2) {
        result[index++] = (char) (((value & 15) << 12)
          | ((modified[++i] & 63) << 6)
          | (modified[++i] & 63));
      }
    }
    return new java.lang.String(result, 0, index);
  }

  /**
   * Lazily decrypts and caches the string table entry selected by the
   * index and key.
   */
  private static final String decryptString(int index, long key) {
    try {
      index ^= (int) (key & 32767L) ^ 20186;
      if (decryptedStrings[index] == null) {
        Object[] cacheValue;
        try {
          final Long threadID = Thread.currentThread().getId();
          cacheValue = (Object[]) threadCipherCache.get(
              threadID);
          if (cacheValue == null) {
            cacheValue = new Object[] {
                javax.crypto.Cipher
                    .getInstance("DES/CBC/PKCS5Padding")
                , javax.crypto.SecretKeyFactory
                .getInstance("DES")
                , new javax.crypto.spec.IvParameterSpec(
                new byte[8])
            };
            threadCipherCache.put(
                threadID, cacheValue);
          }
        }
        catch (final Exception e) {
          throw new RuntimeException(
              "selrovo/B", e);
        }
        final byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (key >>> 56);
        for (int i = 1; i < 8; i++) {
          keyBytes[i] = (byte) ((key << i * 8) >>> 56);
        }
        final javax.crypto.spec.DESKeySpec keySpec = new javax.crypto.spec.DESKeySpec(
            keyBytes);
        final javax.crypto.SecretKey key2 = ((javax.crypto.SecretKeyFactory)
            cacheValue[1]).generateSecret(keySpec);
        ((javax.crypto.Cipher) cacheValue[0]).init(
            javax.crypto.Cipher.DECRYPT_MODE,
            key2,
            (javax.crypto.spec.IvParameterSpec) cacheValue[2]);
        final byte[] bytes = encryptedStrings[index]
            .getBytes("ISO-8859-1");
        decryptedStrings[index] = decodeModifiedUtf8(((javax.crypto.Cipher)
            cacheValue[0]).doFinal(bytes));
      }
      return decryptedStrings[index];
    }
    catch (final Throwable t) {
      throw sneakyThrow(t);
    }
  }

  private static <T extends Throwable> RuntimeException sneakyThrow(
      final Throwable t
  ) throws T {
    throw (T) t;
  }

}
