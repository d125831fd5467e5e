/*
 * Models one annotation: a type stored as a constant-pool index plus an ordered map of member
 * names to values. It is built empty from an index, from a type name, or by reading a type's
 * declared fields, each field's value reader being chosen by readValue from the field's return
 * type. The members map links putByIndex, putMember, getMember, toString, equals and write, which
 * serializes through ConstantWriter. Every method taking key arguments packs them into a 64-bit
 * value, XORs it with seed and a constant, and slices it into narrower keys for the next call.
 * Text from decryptString comes from DES-decrypting the strings loaded in the static block.
 */
package selrovo;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AnnotationInstance
{
  /**
   * Resolves typeIndex and member name indexes; entries written by write refer to this pool.
   */
  ConstantPool2 constantPool;
  
  /**
   * Pool index of the annotation's type string; readTypeName and write read it back through the
   * pool.
   */
  int typeIndex;
  
  /**
   * Member name to IndexedReference, in insertion order; null until the first member is added, and
   * write then emits a count of zero.
   */
  LinkedHashMap members;
  
  /**
   * Computed once at class load; each key value in this class is XORed with it before being
   * sliced.
   */
  private static final long seed = CachedBitKey.create(-3646292653410243454L, 106247490100882858L, null).derive(210497162697865L);
  
  /**
   * Ciphertexts filled by the static block; decryptString reads a slot from here.
   */
  private static final String[] encryptedStrings;
  
  /**
   * Per-slot cache of plaintexts, same length as encryptedStrings, filled lazily.
   */
  private static final String[] decryptedStrings;
  
  /**
   * Per-thread cipher objects, keyed by thread id, so one thread's init does not disturb
   * another's.
   */
  private static final Map cipherCache = new HashMap(13);
  
  static 
  {
    try {
      // The eight key bytes are the key's bytes from most to least significant; 0x0102030405060708
      // yields 01 02 ... 08.
      long key = seed ^ 0x524c41ab6db9L;
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (int) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      String[] strings = new String[4];
      int count = 0;
      String data = "";
      int length = ""
          .length();
      char chunkLength = 'X';
      int offset = -1;
      // Each pass takes a chunk of chunkLength characters, decrypts it, stores it, and reads the
      // next chunk's length from the character right after it; when the first segment ends, the
      // loop switches to a second segment with a fixed length of 16 and stage 0, whose end
      // publishes the arrays.
      outer: while (true) {
        offset++;
        String chunk = data.substring(offset, offset + chunkLength);
        int stage = -1;
        while (true) {
          String decoded = decode(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
          switch (stage) {
            case 0:
              strings[count++] = decoded;
              if ((offset += chunkLength) < length) {
                chunkLength = data.charAt(offset);
                break;
              }
              encryptedStrings = strings;
              decryptedStrings = new String[4];
              break outer;
            default:
              strings[count++] = decoded;
              if ((offset += chunkLength) < length) {
                chunkLength = data.charAt(offset);
                continue outer;
              }
              data = "";
              length = ""
                  .length();
              chunkLength = '\u0010';
              offset = -1;
              break;
          }
          offset++;
          chunk = data.substring(offset, offset + chunkLength);
          stage = 0;
        }
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }
  
  public AnnotationInstance(int typeIndex, ConstantPool2 constantPool) {
    this.constantPool = constantPool;
    this.typeIndex = typeIndex;
    this.members = null;
  }
  
  public AnnotationInstance(char k1, String typeName, ConstantPool2 constantPool, int k2, int k3)
  {
    // k1, k2 and k3 pack into bits 48-63, 16-47 and 0-15; after the XOR, the top 8 bits, the next
    // 32 bits and the low 24 bits become the three key arguments of toDescriptor.
    this(constantPool.indexOf(TypeUtil.toDescriptor(
        (byte) (int) ((((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48) ^ seed ^ 0x6ed21618e410L) >>> 56),
        (int) ((((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48) ^ seed ^ 0x6ed21618e410L) << 8 >>> 32),
        typeName,
        (int) ((((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48) ^ seed ^ 0x6ed21618e410L) << 40 >>> 40))), constantPool);
  }
  
  public AnnotationInstance(ConstantPool2 constantPool, TypeInfo type, char k1, long k2)
    throws LoaderException
  {
    this(constantPool.indexOf(TypeUtil.toDescriptor(
        (byte) (int) ((((long) k1 << 48 | k2 << 16 >>> 16) ^ seed ^ 0x70f28f1cd0e4L) >>> 56),
        (int) ((((long) k1 << 48 | k2 << 16 >>> 16) ^ seed ^ 0x70f28f1cd0e4L) << 8 >>> 32),
        type.getName2(),
        (int) ((((long) k1 << 48 | k2 << 16 >>> 16) ^ seed ^ 0x70f28f1cd0e4L) << 40 >>> 40))), constantPool);
    // Same packed key as above, before the constant is applied; the three slices below feed
    // field-name lookup, value reading and the supports check.
    long key = ((long) k1 << 48 | k2 << 16 >>> 16) ^ seed;
    
    long part = key ^ 0x2df11e1dd36cL;
    int nameKeyHigh = (int) (part >>> 32);
    int nameKeyMid = (int) (part << 32 >>> 56);
    int nameKeyLow = (int) (part << 40 >>> 40);
    
    part = key ^ 0x2afc91ace836L;
    int valueKeyHigh = (int) (part >>> 32);
    int valueKeyMid = (int) (part << 32 >>> 48);
    int valueKeyLow = (int) (part << 48 >>> 48);
    
    part = key ^ 0x2b0b5fa288edL;
    int supportsKeyHigh = (int) (part >>> 32);
    int supportsKeyMid = (int) (part << 32 >>> 48);
    int supportsKeyLow = (int) (part << 48 >>> 48);
    
    // Types failing supports are refused before any member is read, so no partial map is built.
    if (!type.supports(supportsKeyHigh, supportsKeyMid, (short) supportsKeyLow)) {
      throw new RuntimeException(decryptString(639, 0x7aa9ab649f26fa78L ^ key));
    }
    MethodWriter[] entries = type.getDeclaredFields();
    
    // With no declared fields members stays null, matching the one-index constructor.
    if (entries.length > 0) {
      this.members = new LinkedHashMap();
    }
    for (int i = 0; i < entries.length; i++) {
      TypeInfo fieldType = entries[i].getReturnType();
      // Each field name is added to the pool, and its default value is read with a reader picked
      // from the field's return type.
      putByIndex(constantPool.addUtf8(entries[i].getName(nameKeyHigh, (byte) nameKeyMid, nameKeyLow)), readValue(valueKeyHigh, (short) valueKeyMid, constantPool, fieldType, (short) valueKeyLow));
    }
  }
  
  // Picks the value reader that matches the given element type.
  public static BaseValue readValue(int keyHigh, short keyMid, ConstantPool2 constantPool, TypeInfo type, short keyLow)
    throws LoaderException
  {
    // keyMid and keyLow are masked to 16 bits each, so a negative short does not sign-extend over
    // keyHigh; keyHigh 1 and keyMid, keyLow of zero give 0x100000000 before the XOR.
    long key = ((long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48) ^ seed;
    
    long part = key ^ 0xdcf07e8f2f7L;
    int resolverKeyHigh = (int) (part >>> 32);
    int resolverKeyMid = (int) (part << 32 >>> 48);
    int resolverKeyLow = (int) (part << 48 >>> 48);
    
    part = key ^ 0x58ff923b3ee2L;
    int elementKeyHigh = (int) (part >>> 32);
    int elementKeyMid = (int) (part << 32 >>> 48);
    int elementKeyLow = (int) (part << 48 >>> 48);
    
    part = key ^ 0x2afc91ace836L;
    int nestedKeyChar = (int) (part >>> 48);
    long nestedKeyRest = part << 16 >>> 16;
    
    part = key ^ 0x599c160ddf20L;
    long descriptorKey = part >>> 16;
    int descriptorKeyLow = (int) (part << 48 >>> 48);
    
    part = key ^ 0x59085c355e39L;
    int supportsKeyHigh = (int) (part >>> 32);
    int supportsKeyMid = (int) (part << 32 >>> 48);
    int supportsKeyLow = (int) (part << 48 >>> 48);
    
    // The chain below tests type against the boolean, byte, short, int, long, float, double and
    // char constants in that order and returns the reader paired with the first match; each step
    // only runs while flowFlags is non-null and its key sign test holds.
    int[] flowFlags = BaseValue.getFlowFlags();
    TypeInfo current = type;
    TypeInfo expected = TypeInfo.BOOLEAN;
    if (flowFlags != null) {
      if (current == expected) {
        return new BooleanValue(constantPool);
      }
      current = type;
      expected = TypeInfo.BYTE;
    }
    
    int[] checkFlags = flowFlags;
    if (keyLow >= 0) {
      if (checkFlags != null) {
        if (current == expected) {
          return new ArrayType(constantPool);
        }
        current = type;
        expected = TypeInfo.SHORT;
      }
      checkFlags = flowFlags;
    }
    
    if (keyHigh >= 0) {
      if (checkFlags != null) {
        if (current == expected) {
          return new InnerClassType(constantPool);
        }
        current = type;
        expected = TypeInfo.INT;
      }
      checkFlags = flowFlags;
    }
    
    if (keyHigh > 0) {
      if (checkFlags != null) {
        if (current == expected) {
          return new IntWriter(constantPool);
        }
        current = type;
        expected = TypeInfo.LONG;
      }
      checkFlags = flowFlags;
    }
    
    if (keyHigh > 0) {
      if (checkFlags != null) {
        if (current == expected) {
          return new LongWriter(constantPool);
        }
        current = type;
        expected = TypeInfo.FLOAT;
      }
      checkFlags = flowFlags;
    }
    
    checkDone:
    {
      checkLast:
      {
        if (keyMid >= 0) {
          if (checkFlags != null) {
            if (current == expected) {
              return new FloatWriter(constantPool);
            }
            current = type;
            expected = TypeInfo.DOUBLE;
          }
          if (keyMid < 0) {
            break checkLast;
          }
          checkFlags = flowFlags;
        }
        if (checkFlags == null) {
          break checkLast;
        }
        if (current == expected) {
          return new DoubleValue(constantPool);
        }
        current = type;
        if (keyMid > 0 && flowFlags != null) {
          expected = TypeInfo.CHAR;
          break checkLast;
        }
        break checkDone;
      }
      if (current == expected) {
        return new CharReference(constantPool);
      }
      current = type;
    }
    
    // Non-primitive types are matched next by name against two decrypted names, then by isStatic,
    // then by supports.
    boolean matches = current.getName2().equals(decryptString(9677, 0x2be190dac1198b1dL ^ key));
    int[] nameFlags = flowFlags;
    if (keyHigh > 0) {
      if (nameFlags != null) {
        if (matches) {
          return new PrimitiveClassResolver(resolverKeyHigh, resolverKeyMid, constantPool, (char) resolverKeyLow);
        }
        matches = type.getName2().equals(decryptString(18997, 0x713f1a8fc77a64e7L ^ key));
      }
      nameFlags = flowFlags;
    }
    
    if (keyLow > 0) {
      if (nameFlags != null) {
        if (matches) {
          return new StringWriter(constantPool);
        }
        matches = type.isStatic();
      }
      nameFlags = flowFlags;
    }
    
    if (nameFlags != null) {
      if (matches) {
        // Recurses on the superclass to get the element reader and wraps it, so nesting depth
        // follows the superclass chain.
        BaseValue elementValue = readValue(elementKeyHigh, (short) elementKeyMid, constantPool, type.getSuperclass(), (short) elementKeyLow);
        return new CompositeWriter(elementValue, constantPool);
      }
      matches = type.supports(supportsKeyHigh, supportsKeyMid, (short) supportsKeyLow);
    }
    if (matches) {
      // A supported type becomes a nested annotation read from its own declared fields, which in
      // turn calls readValue per field.
      AnnotationInstance nested = new AnnotationInstance(constantPool, type, (char) nestedKeyChar, nestedKeyRest);
      return new ClassType(nested, constantPool);
    }
    // Fallback for every other type: a reference carrying the type's name as its descriptor.
    NamedReference reference = new NamedReference(constantPool);
    reference.setDescriptor(descriptorKey, type.getName2(), (short) descriptorKeyLow);
    return reference;
  }
  
  /**
   * Resolves the name through the pool in addEntry; a repeated name replaces the value but keeps
   * the first insertion position.
   */
  public void putByIndex(int nameIndex, BaseValue value)
  {
    IndexedReference entry = new IndexedReference();
    entry.nameIndex = nameIndex;
    entry.value = value;
    addEntry(entry);
  }
  
  public void putMember(String name, BaseValue value)
  {
    IndexedReference entry = new IndexedReference();
    // The reverse of putByIndex: the pool index is looked up from the name, which keys the map
    // directly.
    entry.nameIndex = this.constantPool.indexOf(name);
    entry.value = value;
    if (this.members == null) {
      this.members = new LinkedHashMap();
    }
    this.members.put(name, entry);
  }
  
  private void addEntry(IndexedReference entry) {
    String name = this.constantPool.getString(entry.nameIndex);
    if (this.members == null) {
      this.members = new LinkedHashMap();
    }
    this.members.put(name, entry);
  }
  
  @Override
  public String toString()
  {
    long key = seed;
    
    key ^= 0x73f171042373L;
    
    long part = key ^ 0x6e142136517dL;
    
    long typeKey = part >>> 16;
    int typeKeyLow = (int) (part << 48 >>> 48);
    
    // Output is "@" and the type name, then, only when members is non-null, a parenthesized list
    // of name=value pairs joined by a decrypted separator.
    StringBuffer buffer = new StringBuffer("@");
    buffer.append(readTypeName(typeKey, (short) typeKeyLow));
    if (this.members != null) {
      buffer.append("(");
      Iterator iterator = this.members.keySet().iterator();
      while (iterator.hasNext())
      {
        String name = (String) iterator.next();
        buffer.append(name).append("=").append(getMember(name));
        if (iterator.hasNext()) {
          buffer.append(decryptString(30675, 0x633a8648c49813e9L ^ key));
        }
      }
      buffer.append(")");
    }
    return buffer.toString();
  }
  
  public String readTypeName(long k1, short k2)
  {
    // Rebuilds the 64-bit key: k1 moves up 16 bits and k2 fills the low 16 without sign extension,
    // so k1 1 and k2 -1 give 0x1FFFF.
    k1 = k1 << 16 | (long) k2 << 48 >>> 48;
    k1 ^= seed;
    
    k1 ^= 0x16943c9aa11bL;
    
    return TypeUtil.toTypeName((char) (int) (k1 >>> 48), k1 << 16 >>> 16, this.constantPool.getString(this.typeIndex));
  }
  
  public Set getMemberNames() {
    // Returns the live key view, so removals through it change the members map; null when no
    // member was ever added.
    return this.members == null ? null : this.members.keySet();
  }
  
  /**
   * Null both when there are no members and when the name is absent.
   */
  public BaseValue getMember(String name) {
    if (this.members == null) {
      return null;
    }
    IndexedReference entry = (IndexedReference) this.members.get(name);
    return entry == null ? null : entry.value;
  }
  
  public Object createProxy(ClassLoader classLoader, ClassHolder classHolder) throws ClassNotFoundException, DetailedError {
    long key = seed;
    key = key ^ 0x33d6c4c755d2L;
    
    long part = key ^ 0x2e3394f527dcL;
    
    long typeKey = part >>> 16;
    int typeKeyLow = (int) (part << 48 >>> 48);
    part = key ^ 0x475adf8eeef2L;
    int classKeyHigh = (int) (part >>> 32);
    long classKeyLow = part << 32 >>> 32;
    // The class is loaded by the resolved type name in the given loader, and this instance backs
    // the proxy built by ProxyInvocationHandler.
    return ProxyInvocationHandler.newProxy(classLoader, BaseValue.loadClassByName(classLoader, classKeyHigh, readTypeName(typeKey, (short) typeKeyLow), classKeyLow), classHolder, this);
  }
  
  /**
   * Writes the type name with the member count, then each member's name index followed by its
   * value, in insertion order.
   */
  public void write(ConstantWriter writer) throws IOException
  {
    String typeName = this.constantPool.getString(this.typeIndex);
    if (this.members == null) {
      writer.writeNamedInt(typeName, 0);
      return;
    }

    writer.writeNamedInt(typeName, this.members.size());
    for (IndexedReference member : (Collection<IndexedReference>) this.members.values())
    {
      writer.writeRef(member.nameIndex);
      member.value.write(writer);
    }
  }
  
  @Override
  public boolean equals(Object object)
  {
    long key = seed;
    
    key ^= 0x7b69aadff83cL;
    
    key ^= 0x668cfaed8a32L;
    
    long typeKey = key >>> 16;
    int typeKeyLow = (int) (key << 48 >>> 48);
    if (object == this) {
      return true;
    }
    if (object == null || !(object instanceof AnnotationInstance)) {
      return false;
    }
    AnnotationInstance other = (AnnotationInstance) object;
    // Instances are equal only if their resolved type names match; members are then compared by
    // map equality, which ignores insertion order.
    if (!readTypeName(typeKey, (short) typeKeyLow).equals(other.readTypeName(typeKey, (short) typeKeyLow))) {
      return false;
    }
    LinkedHashMap otherMembers = other.members;
    if (this.members == otherMembers) {
      return true;
    }
    if (this.members == null) {
      return otherMembers == null;
    }
    if (otherMembers == null) {
      return false;
    }
    return this.members.equals(otherMembers);
  }
  
  /**
   * Erasure makes the cast to T unchecked, so a checked exception leaves without being declared;
   * the RuntimeException return type lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
    throws T
  {
    throw (T) thrown;
  }
  
  private static Exception passThrough(Exception exception)
  {
    return exception;
  }
  
  // Turns decrypted bytes back into characters (one to three bytes per char).
  private static String decode(byte[] bytes)
  {
    int count = 0;
    int length;
    char[] chars = new char[length = bytes.length];
    for (int i = 0; i < length; i++) {
      int value;
      if ((value = 0xff & bytes[i]) < 192) {
        chars[count++] = (char) value;
      } else if (value < 224) {
        char high = (char) ((char) (value & 0x1f) << 6);
        i++;
        char combined = (char) (high | (char) (bytes[i] & 0x3f));
        chars[count++] = combined;
      } else if (i < length - 2) {
        char high = (char) ((char) (value & 0xf) << 12);
        i++;
        char middle = (char) (high | (char) (bytes[i] & 0x3f) << 6);
        i++;
        char combined = (char) (middle | (char) (bytes[i] & 0x3f));
        chars[count++] = combined;
      }
    }
    return new String(chars, 0, count);
  }
  
  private static String decryptString(int index, long key)
  {
    try {
      // The slot is recovered from index and the key's low 15 bits, so each call site's index and
      // key are paired.
      int slot = index ^ (int) (key & 0x7fffL) ^ 0x79a9;
      // Decryption runs once per slot; later calls return the cached plaintext.
      if (decryptedStrings[slot] == null) {
        Object[] cipherParts;
        try {
          Long threadId = Thread.currentThread().getId();
          cipherParts = (Object[]) cipherCache.get(threadId);
          if (cipherParts == null)
          {
            cipherParts = new Object[3];
            cipherParts[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipherParts[1] = SecretKeyFactory.getInstance("DES");
            
            cipherParts[2] = new IvParameterSpec(new byte[8]);
            cipherCache.put(threadId, cipherParts);
          }
        } catch (Exception e) {
          throw new RuntimeException("selrovo/z", e);
        }
        // Same big-endian byte split as the static block, so a key decrypts only the slot it was
        // paired with.
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (int) (key >>> 56);
        for (int i = 1; i < 8; i++) {
          keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
        }
        DESKeySpec keySpec = new DESKeySpec(keyBytes);
        SecretKey secretKey = ((SecretKeyFactory) cipherParts[1]).generateSecret(keySpec);
        ((Cipher) cipherParts[0]).init(2, secretKey, (IvParameterSpec) cipherParts[2]);
        
        byte[] encrypted = encryptedStrings[slot].getBytes("ISO-8859-1");
        decryptedStrings[slot] = decode(((Cipher) cipherParts[0]).doFinal(encrypted));
      }
      return decryptedStrings[slot];
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }
}
