/*
 * Backs dynamic proxies that act as annotation instances. newProxy wraps an AnnotationInstance, a
 * ClassHolder and a ClassLoader in a handler, and invoke answers each call from the handler itself
 * or from the member values held by the AnnotationInstance. When a member has no stored value, the
 * default is read from an attribute in the class data found through the ClassHolder. Message and
 * name strings are kept DES-encrypted in a static table built by the class initializer and
 * decrypted on demand by decryptString, which caches each result. Most methods receive key pieces
 * that they rejoin and XOR with the static seed to get the values passed further down.
 */
package selrovo;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ProxyInvocationHandler implements InvocationHandler
{
  private static final String lookupName;
  /**
   * Method found reflectively during class initialization; it stays null if that lookup fails, and
   * isSameProxy calls it to get the type of a non-proxy instance.
   */
  private static Method annotationTypeMethod;
  private AnnotationInstance annotation;
  private ClassHolder classPool;
  private ClassLoader loader;
  /**
   * Loaded lazily by loadProxiedClass and reused after that; transient, so a deserialized handler
   * reloads it.
   */
  private transient Class proxyClass; // The class this proxies

  // Cached hash value
  private transient int cachedHash = Integer.MIN_VALUE;
  /**
   * Maps a thread id to that thread's Cipher, SecretKeyFactory and zero IV, so decryptString does
   * not share one Cipher object across threads.
   */
  private static final Map cipherCache;
  /**
   * Parallel to strings: slot i holds the decrypted form of strings[i] once decryptString has
   * produced it, or null before then.
   */
  private static final String[] decoded;
  private static final long seed;
  private static final String[] strings;

  static {
    seed = CachedBitKey.create(-7681564583240339978L, 5150154304312857921L, null).derive(128613550689505L);
    try {
      // All table keys and decryptString key arguments are derived from seed by XOR with fixed
      // constants, so seed must be set first.
      long key = seed ^ 0x6f98e71d22f0L;
      cipherCache = new HashMap(13);
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      // Key bytes are the big-endian bytes of the derived key
      byte[] keyBytes = new byte[8];
      // Big-endian split: a key of 0x0102030405060708 gives the bytes 01 02 03 04 05 06 07 08.
      keyBytes[0] = (byte) (int) (key >>> 56);
      for (int index = 1; index < 8; index++) {
        keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      String[] table = new String[16];
      int count = 0;
      String data = "";
      int length = ""
          .length();
      // Each encrypted part is read as a run of chars whose length is the numeric code of the char
      // before it, so chunk serves as both a char and a length.
      char chunk = '8';
      int pos = -1;
      outer: while (true) {
        pos++;
        String part = data.substring(pos, pos + chunk);
        int state = -1;
        while (true) {
          // Chars are turned back into bytes with ISO-8859-1, a one-to-one mapping for codes 0 to
          // 255, decrypted, and then decoded by decodeUtf8.
          String value = decodeUtf8(cipher.doFinal(part.getBytes("ISO-8859-1"))).intern();
          switch (state) {
            case 0:
              table[count++] = value;
              if ((pos += chunk) < length) {
                chunk = data.charAt(pos);
                break;
              }
              // Runs only after every part has been decrypted. Everything that calls decryptString
              // must come after these assignments, because decryptString reads strings and
              // decoded.
              strings = table;
              decoded = new String[16];
              lookupName = decryptString(5942, 0x402457e703a24014L ^ key);
              annotationTypeMethod = null;
              try {
                annotationTypeMethod = Class.forName(decryptString(30470, 0x7e96dd8103f3a029L ^ key))
                    .getMethod(decryptString(1052, 0x6263a90206985338L ^ key), (Class[]) null);
              } catch (Exception e) {
              }
              break outer;
            default:
              table[count++] = value;
              if ((pos += chunk) < length) {
                chunk = data.charAt(pos);
                continue outer;
              }
              data = "";
              length = ""
                  .length();
              chunk = '0';
              pos = -1;
              break;
          }
          pos++;
          part = data.substring(pos, pos + chunk);
          state = 0;
        }
      }
    } catch (Throwable e) {
      // Any failure aborts class initialization, and the JVM reports it as an initializer error.
      throw rethrow(e);
    }
  }

  public static Object newProxy(ClassLoader classLoader, Class annotationType, ClassHolder classPool, AnnotationInstance annotation) {
    ProxyInvocationHandler handler = new ProxyInvocationHandler(annotation, classPool, classLoader);
    return Proxy.newProxyInstance(classLoader, new Class[]{annotationType}, handler);
  }

  private ProxyInvocationHandler(AnnotationInstance annotation, ClassHolder classPool, ClassLoader loader) {
    this.annotation = annotation;
    this.classPool = classPool;
    this.loader = loader;
  }

  public String getLabel() {
    long key = seed ^ 0x40abf02e5a40L ^ 0x1b6f8f171115L;
    // key >>> 16 passes the top 48 bits, and key << 48 >>> 48 passes the low 16 bits as a short.
    return annotation.readTypeName(key >>> 16, (short) (int) (key << 48 >>> 48));
  }

  private Class loadProxiedClass(int k1, byte k2, int k3) {
    // Rejoins the pieces made in invoke and hashCode: k1 fills bits 32 to 63, the byte k2 fills
    // bits 24 to 31, and the low 24 bits of k3 fill bits 0 to 23. The shifts strip the sign
    // extension of the byte and int casts.
    long key = ((long) k1 << 32 | (long) k2 << 56 >>> 32 | (long) k3 << 40 >>> 40) ^ seed;
    long nameKey = key ^ 0x542735cce9f3L;
    long nameKeyHigh = nameKey >>> 16;
    int nameKeyLow = (int) (nameKey << 48 >>> 48);

    // The type name is read and the class loaded only on the first call; later calls return the
    // cached class.
    if (proxyClass == null) {
      String typeName = this.annotation.readTypeName(nameKeyHigh, (short) nameKeyLow);

      try {
        proxyClass = loader.loadClass(TypeUtil.toClassName(typeName));
      } catch (ClassNotFoundException e) {
        NoClassDefFoundError error = new NoClassDefFoundError(decryptString(7596, 0x43b08322a1394addL ^ key) + typeName);
        // The loader's stack trace is kept on the error, so it points to where loading failed.
        error.setStackTrace(e.getStackTrace());
        throw error;
      }
    }

    return proxyClass;
  }

  public AnnotationInstance getDescriptor() {
    return annotation;
  }

  @Override
  public Object invoke(Object object, Method method, Object[] args) throws Throwable {
    // Every key piece is computed before any branch, although a given call uses only some of them.
    long key = seed ^ 0x2ac2b732644eL;
    long resolveKey = key ^ 0x5db9e49ca14dL;
    long resolveHigh = resolveKey >>> 16;
    int resolveLow = (int) (resolveKey << 48 >>> 48);
    long equalsKey = key ^ 0x79d5c270a1eaL;
    long equalsHigh = equalsKey >>> 16;
    int equalsLow = (int) (equalsKey << 48 >>> 48);
    long valueKey = key ^ 0x4a71d39db119L;
    // Splits into two 32-bit halves, passed unchanged to resolveValue.
    int valueHigh = (int) (valueKey >>> 32);
    int valueLow = (int) (valueKey << 32 >>> 32);
    long classKey = key ^ 0x3bff40f7c151L;
    int classHigh = (int) (classKey >>> 32);
    // The class key is split 32/8/24 bits to match how loadProxiedClass rejoins it.
    int classMid = (int) (classKey << 32 >>> 56);
    int classLow = (int) (classKey << 40 >>> 40);

    String name = method.getName();

    try {
      // Methods declared on Object are matched by name against decrypted strings. They route to
      // isSameProxy, the AnnotationInstance's own toString, or this handler's cached hashCode.
      if (Object.class == method.getDeclaringClass()) {
        if (decryptString(18777, 0x562484084fcbd8cfL ^ key).equals(name)) {
          Object other = args[0];
          return new Boolean(isSameProxy(equalsHigh, (short) equalsLow, other));
        }

        if (decryptString(17131, 0x66b0afb7c80f537bL ^ key).equals(name)) {
          return annotation.toString();
        }

        if (decryptString(22036, 0x7c2515d3db1ac78fL ^ key).equals(name)) {
          return new Integer(hashCode());
        }
      } else if (decryptString(30839, 0x3586ebadb55469e9L ^ key).equals(name) && method.getParameterTypes().length == 0) {
        return loadProxiedClass(classHigh, (byte) classMid, classLow);
      }
    } catch (Throwable e) {
      throw passThrough(e);
    }

    // Any other method is treated as an annotation member: the stored value is used if present,
    // otherwise resolveDefault runs.
    BaseValue member = annotation.getMember(name);

    try {
      if (member == null) {
        return resolveDefault(resolveHigh, name, method, (char) resolveLow);
      }
    } catch (Throwable e) {
      throw passThrough(e);
    }
    return member.resolveValue(loader, classPool, method, valueHigh, valueLow);
  }

  // Falls back to the default value declared for the member in the annotation's class
  private Object resolveDefault(long k1, String methodName, Method method, char k2) throws ClassNotFoundException, RuntimeException {
    // Rebuilds the 64-bit key: k1 supplies the upper 48 bits and k2 the low 16, then the result is
    // XORed with seed.
    long key = (k1 << 16 | (long) k2 << 48 >>> 48) ^ seed;
    long nameKey = key ^ 0x326191a789efL;
    long nameHigh = nameKey >>> 16;
    int nameLow = (int) (nameKey << 48 >>> 48);
    long valueKey = key ^ 0x9168a3117edL;
    int valueHigh = (int) (valueKey >>> 32);
    int valueLow = (int) (valueKey << 32 >>> 32);
    long memberKey = key ^ 0x749e6fdf91d7L;
    int memberHigh = (int) (memberKey >>> 48);
    int memberMid = (int) (memberKey << 16 >>> 32);
    int memberLow = (int) (memberKey << 48 >>> 48);
    String typeName = annotation.readTypeName(nameHigh, (short) nameLow);

    // Without a ClassHolder there is no class data to search, so the method goes straight to the
    // exception at the end.
    if (classPool != null) {
      try {
        MemberInfo entry = classPool.findClass(typeName).lookup((short) memberHigh, memberMid, (short) memberLow).getMethodByName(methodName);
        if (entry != null) {
          // The attribute is found by a decrypted name and cast to DefaultValueAttribute, so a
          // differently typed attribute of that name fails with a ClassCastException.
          DefaultValueAttribute attribute = (DefaultValueAttribute) entry.findAttribute(decryptString(13899, 0xa0c6a7c9fcc812cL ^ key));
          if (attribute != null) {
            return attribute.getValue().resolveValue(loader, classPool, method, valueHigh, valueLow);
          }
        }
      } catch (LoaderException e) {
        // The loader error is replaced rather than chained, so its cause is not kept.
        throw new RuntimeException(decryptString(19843, 0x1b36aee30fcf7ae5L ^ key) + typeName);
      }
    }

    // Reached when there is no ClassHolder, no method with this name, or no default attribute. The
    // message names the type and the member.
    throw new RuntimeException(decryptString(25209, 0x2c9c7fdf545cd515L ^ key) + typeName + "." + methodName + decryptString(9543, 0x230fa3f119b21227L ^ key));
  }

  @Override
  public int hashCode() {
    try {
      long key = seed ^ 0x6666a9a9f8b9L;
      long resolveKey = key ^ 0x111dfa073dbaL;
      long resolveHigh = resolveKey >>> 16;
      int resolveLow = (int) (resolveKey << 48 >>> 48);
      long nameKey = key ^ 0x3da2d690b3ecL;
      long nameHigh = nameKey >>> 16;
      int nameLow = (int) (nameKey << 48 >>> 48);
      long valueKey = key ^ 0x6d5cd062deeL;
      int valueHigh = (int) (valueKey >>> 32);
      int valueLow = (int) (valueKey << 32 >>> 32);
      long classKey = key ^ 0x775b5e6c5da6L;
      int classHigh = (int) (classKey >>> 32);
      int classMid = (int) (classKey << 32 >>> 56);
      int classLow = (int) (classKey << 40 >>> 40);
      // Integer.MIN_VALUE means not yet computed. A hash that happens to equal MIN_VALUE is
      // therefore recomputed on every call.
      if (this.cachedHash == Integer.MIN_VALUE) {
        int hash = 0;
        loadProxiedClass(classHigh, (byte) classMid, classLow);
        // loadProxiedClass above makes sure proxyClass is set before it is read here.
        Method[] methods = this.proxyClass.getDeclaredMethods();

        for (int index = 0; index < methods.length; index++) {
          String name = methods[index].getName();
          int valueHash = 0;
          BaseValue member = annotation.getMember(name);
          Object value = null;
          try {
            if (member != null) {
              value = member.resolveValue(loader, classPool, methods[index], valueHigh, valueLow);
            }

            if (value == null) {
              // A member whose resolved value is null also falls back to the default, as a missing
              // member does.
              value = resolveDefault(resolveHigh, name, methods[index], (char) resolveLow);
            }
          } catch (RuntimeException e) {
            throw e;
          } catch (Exception e) {
            // Checked failures are wrapped with the member name and the type name, while unchecked
            // ones pass through unchanged.
            throw new RuntimeException(decryptString(19707, 0x54bf915d5f214191L ^ key) + name
                + decryptString(23442, 0x724ee5ce7cb356faL ^ key) + annotation.readTypeName(nameHigh, (short) nameLow), e);
          }

          if (value != null) {
            // Arrays are hashed by content through arrayHashCode rather than by identity.
            valueHash = value.getClass().isArray() ? arrayHashCode(value) : value.hashCode();
          }

          // Multiplication binds tighter than XOR, so each member adds (127 * nameHash) ^
          // valueHash. The sum does not depend on the order of getDeclaredMethods.
          hash += 127 * name.hashCode() ^ valueHash;
        }
        this.cachedHash = hash;
      }

      return this.cachedHash;
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  // Compares this annotation proxy with another annotation instance member by member
  private boolean isSameProxy(long k1, short k2, Object object) throws Exception {
    try {
      long key = (k1 << 16 | (long) k2 << 48 >>> 48) ^ seed;
      long resolveKey = key ^ 0x3ab29bdc071eL;
      long resolveHigh = resolveKey >>> 16;
      int resolveLow = (int) (resolveKey << 48 >>> 48);
      long nameKey = key ^ 0x160db74b8948L;
      long nameHigh = nameKey >>> 16;
      int nameLow = (int) (nameKey << 48 >>> 48);
      long valueKey = key ^ 0x2d7aacdd174aL;
      int valueHigh = (int) (valueKey >>> 32);
      int valueLow = (int) (valueKey << 32 >>> 32);
      long classKey = key ^ 0x5cf43fb76702L;
      int classHigh = (int) (classKey >>> 32);
      int classMid = (int) (classKey << 32 >>> 56);
      int classLow = (int) (classKey << 40 >>> 40);
      // What flags holds is not visible here; only whether it is null selects between the two
      // comparison modes below.
      int[] flags = BaseValue.getFlags();

      Object other = object;
      if (flags != null && other == null) {
        return false;
      }

      if (flags != null) {
        // Two proxies backed by this handler class are compared by their AnnotationInstance
        // objects, without resolving any values.
        if (other instanceof Proxy) {
          InvocationHandler handler = Proxy.getInvocationHandler(object);
          if (handler instanceof ProxyInvocationHandler) {
            return annotation.equals(((ProxyInvocationHandler) handler).annotation);
          }
        }
        // For any other object, the reflectively found method is called to get its type as a
        // Class.
        other = annotationTypeMethod.invoke(object, (Object[]) null);
      }

      Class otherType = (Class) other;
      Class type = loadProxiedClass(classHigh, (byte) classMid, classLow);
      if (flags != null) {
        // Instances of different types are unequal without comparing any members.
        if (!type.equals(otherType)) {
          return false;
        }
        type = this.proxyClass;
      }

      Method[] methods = type.getDeclaredMethods();
      int index = 0;
      while (index < methods.length) {
        String name = methods[index].getName();
        BaseValue member = annotation.getMember(name);
        Object value = null;
        Object otherValue;
        try {
          if (flags == null) {
            value = member;
          } else if (member != null) {
            value = member.resolveValue(loader, classPool, methods[index], valueHigh, valueLow);
          }

          if (flags == null) {
            otherValue = value;
          } else {
            if (value == null) {
              value = resolveDefault(resolveHigh, name, methods[index], (char) resolveLow);
            }
            // The other instance's value comes from calling the same member method on it
            // reflectively.
            otherValue = methods[index].invoke(object, (Object[]) null);
          }
        } catch (RuntimeException e) {
          throw e;
        } catch (Exception e) {
          throw new RuntimeException(decryptString(27413, 0x2f7df38d0432dcd1L ^ key) + name
              + decryptString(11265, 0x1956e3e348a19bc7L ^ key) + annotation.readTypeName(nameHigh, (short) nameLow), e);
        }

        Object left;
        // How a null own value is treated depends on the sign of k1. With k1 above zero, the
        // objects are unequal unless the other value is null too.
        if (flags != null && value == null) {
          left = otherValue;
          if (k1 > 0L) {
            if (otherValue != null) {
              return false;
            }
            left = value;
          }
        } else {
          left = value;
        }
        Object right = flags;

        // Leaving the labelled block skips the equals call. This is taken when left is null and
        // right is not, and the loop moves to the next member.
        compare: {
          if (k2 <= 0) {
            if (right != null) {
              if (left == null) {
                break compare;
              }
              left = value;
            }
            right = otherValue;
          }
          boolean equals = left.equals(right);
          if (flags == null) {
            return equals;
          }
          if (!equals) {
            return false;
          }
        }

        index++;
        // When flags is null, the loop ends after the first method.
        if (flags == null) {
          return true;
        }
      }

      return true;
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  /**
   * Mixes elements as 31 * hash + elementHash, starting from 1; for example {1, 2} gives 31 * (31
   * * 1 + 1) + 2 = 994. Primitive elements are boxed by Array.get, and a null element counts as 0.
   */
  private static int arrayHashCode(Object object) {
    try {
      if (object == null) {
        return 0;
      }

      int hash = 1;
      int length = Array.getLength(object);
      for (int index = 0; index < length; index++) {
        int elementHash = 0;
        Object element = Array.get(object, index);
        if (element != null) {
          elementHash = element.hashCode();
        }
        hash = 31 * hash + elementHash;
      }
      return hash;
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  /**
   * Returns its argument unchanged, so the caller's throw rethrows the same throwable, which
   * invoke may do because it declares Throwable.
   */
  private static Throwable passThrough(Throwable throwable) {
    return throwable;
  }

  /**
   * Decodes one-, two- and three-byte UTF-8 forms. For example, C3 A9 gives (0x03 << 6) | 0x29 =
   * 0xE9. A byte below 192 is copied as a char even if it is a continuation byte. A three-byte
   * lead without two following bytes is dropped.
   */
  private static String decodeUtf8(byte[] bytes) {
    int count = 0;
    int length;
    char[] chars = new char[length = bytes.length];
    for (int index = 0; index < length; index++) {
      int current;
      if ((current = 0xff & bytes[index]) < 192) {
        chars[count++] = (char) current;
      } else if (current < 224) {
        char high = (char) ((char) (current & 0x1f) << 6);
        index++;
        char combined = (char) (high | (char) (bytes[index] & 0x3f));
        chars[count++] = combined;
      } else if (index < length - 2) {
        char high = (char) ((char) (current & 0xf) << 12);
        index++;
        char middle = (char) (high | (char) (bytes[index] & 0x3f) << 6);
        index++;
        char combined = (char) (middle | (char) (bytes[index] & 0x3f));
        chars[count++] = combined;
      }
    }
    return new String(chars, 0, count);
  }

  // Decrypts the table entry selected by the index and key, caching the result
  private static String decryptString(int id, long key) {
    try {
      // The table slot comes from XORing the id with the low 15 bits of the key and a fixed
      // constant. Callers must pass a pair that yields an index inside the 16-entry table.
      int index = id ^ (int) (key & 0x7fffL) ^ 0x726b;
      if (decoded[index] == null) {
        Object[] cipherState;
        try {
          // Lookups and inserts use the current thread's id, so each thread builds its own cipher
          // state on first use.
          Long threadId = Thread.currentThread().getId();
          cipherState = (Object[]) cipherCache.get(threadId);
          if (cipherState == null) {
            cipherState = new Object[3];
            cipherState[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipherState[1] = SecretKeyFactory.getInstance("DES");
            cipherState[2] = new IvParameterSpec(new byte[8]);
            cipherCache.put(threadId, cipherState);
          }
        } catch (Exception e) {
          throw new RuntimeException("selrovo/eI", e);
        }

        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (int) (key >>> 56);
        for (int position = 1; position < 8; position++) {
          keyBytes[position] = (byte) (int) (key << position * 8 >>> 56);
        }
        DESKeySpec spec = new DESKeySpec(keyBytes);
        SecretKey secretKey = ((SecretKeyFactory) cipherState[1]).generateSecret(spec);
        ((Cipher) cipherState[0]).init(2, secretKey, (IvParameterSpec) cipherState[2]);
        byte[] encrypted = strings[index].getBytes("ISO-8859-1");
        // The cache check above means each entry is decrypted at most once per slot, until another
        // thread writes the same slot.
        decoded[index] = decodeUtf8(((Cipher) cipherState[0]).doFinal(encrypted));
      }

      return decoded[index];
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  // Throws any throwable without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast lets a checked throwable escape without being declared. The
    // RuntimeException return type lets callers write throw rethrow(e) as a statement the compiler
    // sees as ending the path.
    throw (T) thrown;
  }
}
