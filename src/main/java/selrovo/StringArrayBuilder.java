/*
 * Emits bytecode that builds a new instance of classRef and stores it into a field of owner, and
 * returns an operand-stack size for the emitted sequence. If values is set, a String array is
 * built first; if enabled is set, argument code is added through EncryptedStrings.computeStack.
 * Method names, signatures and the array element type come from a string table that the static
 * initializer decrypts with DES/CBC into encryptedNames. decryptEntry decrypts single entries from
 * that table and caches them in decryptedNames. Each emit method splits its packed key argument
 * into parts, and the helpers rebuild those parts with shifts.
 */
package selrovo;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class StringArrayBuilder extends ExprVisitor {
  /**
   * The type that is instantiated and whose constructor is invoked.
   */
  TypeInfo classRef;
  /**
   * Strings for the constructor array argument; null selects the signatures that take no array.
   */
  String[] values;
  /**
   * Selects both the signatures that take extra arguments and the stack added by
   * EncryptedStrings.computeStack.
   */
  boolean enabled;
  /**
   * Computed once and XORed into the keys rebuilt by resolveName and emitArrayElements, and into
   * the initializer key.
   */
  private static final long seed = CachedBitKey.create(-8466914308356397368L, -8385453280374956758L, null).derive(73936308450335L);
  private static final String[] encryptedNames;
  private static final String[] decryptedNames;
  /**
   * Keyed by thread id; each value holds a Cipher, a SecretKeyFactory and a zero IV, in that
   * order.
   */
  private static final Map cipherCache = new HashMap<>(13);

  // Decrypts the packed string table into encryptedNames; entries are decrypted again lazily by decryptEntry.
  static {
    try {
      long key = seed ^ 0x6269690c3509L;
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      byte[] keyBytes = new byte[8];
      // The key is split into bytes with the most significant first, so 0x0102030405060708L gives
      // the bytes 01 through 08.
      keyBytes[0] = (byte) (int) (key >>> 56);
      for (int index = 1; index < 8; index++) {
        keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE, and the IV is all zero bytes.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      String[] decoded = new String[10];
      int count = 0;
      String data = "";
      int length = ""
          .length();
      // The first chunk length is fixed; each later length is read from the char that comes just
      // before its chunk.
      char chunkLength = 'P';
      int position = -1;
      outer: while (true) {
        position++;
        String chunk = data.substring(position, position + chunkLength);
        // The state starts at -1 while the first data string is read; once that is exhausted, a
        // second string is loaded and the state becomes 0 until the table is published.
        int state = -1;
        while (true) {
          String plain = decodeModifiedUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
          switch (state) {
            case 0:
              decoded[count++] = plain;
              if ((position += chunkLength) < length) {
                chunkLength = data.charAt(position);
                break;
              }
              encryptedNames = decoded;
              decryptedNames = new String[10];
              break outer;
            default:
              decoded[count++] = plain;
              if ((position += chunkLength) < length) {
                chunkLength = data.charAt(position);
                continue outer;
              }
              data = "";
              length = ""
                  .length();
              chunkLength = '\u0010';
              position = -1;
              break;
          }
          position++;
          chunk = data.substring(position, position + chunkLength);
          state = 0;
        }
      }
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }

   @Override
   int emitCode(TypeInfo owner, String fieldName, CodeWriter writer, TypeInfo[] argTypes, BytecodeBuilder builder, int keyHigh, long keyLow) throws ProcessingException {
      try {
         // keyLow << 32 >>> 32 keeps only its low 32 bits, so keyHigh 1 with keyLow -1 gives
         // 0x00000001FFFFFFFFL.
         long key = (long) keyHigh << 32 | keyLow << 32 >>> 32;
         long invokeKey = key ^ 0x431c12d35288L;
         // The top 16 bits become the invoke opcode and the low 48 bits become its extra argument.
         int invokeOpcode = (int) (invokeKey >>> 48);
         long invokeArg = invokeKey << 16 >>> 16;
         long argsKey = key ^ 0x15d1f22a03b3L;
         // The key is split into its high 56 bits and its low byte, which are passed separately to
         // computeStack.
         long argsKeyHigh = argsKey >>> 8;
         int argsKeyLow = (int) (argsKey << 56 >>> 56);
         long nameKey = key ^ 0x379ff27e6248L;
         int nameHigh = (int) (nameKey >>> 48);
         int nameMid = (int) (nameKey << 16 >>> 32);
         int nameLow = (int) (nameKey << 48 >>> 48);
         long arrayKey = key ^ 0x7916201c5e34L;
         // The three parts are the top 32 bits, the next 24 bits and the low byte;
         // emitArrayElements puts them back with shifts of 32, 40>>>32 and 56>>>56.
         int arrayHigh = (int) (arrayKey >>> 32);
         int arrayMid = (int) (arrayKey << 32 >>> 40);
         int arrayLow = (int) (arrayKey << 56 >>> 56);
         writer.loadLocal(0);
         writer.emitNew(this.classRef);
         // When this returns non-null, the method returns 1 or 0 after the array step, with no
         // invoke and no field store.
         String[] flag = BaseType.getStrings();
         // dup
         writer.emitOp(89);

         int stackSize;
         try {
            writer.loadLocal(0);
            if (this.values == null && flag == null) {
               // Counts the two local-0 loads plus the new reference and its duplicate.
               stackSize = 4;
            } else {
               // The array elements add their own depth on top of the four slots already pushed.
               stackSize = this.emitArrayElements(arrayHigh, writer, arrayMid, (byte) arrayLow) + 4;
            }

            int result = this.enabled ? 1 : 0;
            if (flag != null) {
               return result;
            }
            if (result != 0) {
               stackSize += EncryptedStrings.computeStack(writer, argTypes, 1, argsKeyHigh, (byte) argsKeyLow);
            }
         } catch (ProcessingException e) {
            throw passThrough(e);
         }

         // nameKey's 16-, 32- and 16-bit parts go to resolveName, which rebuilds the same 64-bit
         // value before XORing in seed.
         writer.emitInvoke((short) invokeOpcode, this.classRef, decryptEntry(20776, 0x56879d89a05e538cL ^ key), invokeArg, this.resolveName((short) nameHigh, nameMid, (short) nameLow));
         // The store uses the first local-0 reference and the constructed object.
         writer.emitField(CodeWriter.PUT_FIELD, fieldName, TypeUtil.toDescriptor(owner));
         return stackSize;
      } catch (Throwable thrown) {
         throw rethrow$(thrown);
      }
   }

   // Picks the constructor signature depending on whether values and enabled are set.
   private String resolveName(short keyHigh, int keyMid, short keyLow) {
      try {
         // The mid part is shifted left 32 and then right 16, which puts its 32 bits at bits 16 to
         // 47.
         long key = ((long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48) ^ seed;
         decryptEntry(16300, 0x2aa6b8cc38d464adL ^ key);

         // Each of the four combinations of values null or non-null and enabled true or false
         // selects a different table entry.
         if (this.values == null) {
            if (this.enabled) {
               return decryptEntry(3168, 0x256e79cfaef85763L ^ key);
            }
            return decryptEntry(9077, 0x5afef97a240df875L ^ key);
         }

         if (this.enabled) {
            return decryptEntry(20694, 0x57e425be225f0bd0L ^ key);
         }
         return decryptEntry(18110, 0x2aea95fdd3a9dbcL ^ key);
      } catch (Throwable thrown) {
         throw rethrow$(thrown);
      }
   }

   @Override
   int emitSimpleCall(TypeInfo owner, long keyHigh, byte keyLow, String fieldName, CodeWriter writer, BytecodeBuilder builder) throws ProcessingException {
      // keyHigh holds the upper 56 bits and keyLow the last byte, so keyHigh 0x12 with keyLow 0x34
      // gives 0x1234.
      long key = keyHigh << 8 | (long) keyLow << 56 >>> 56;
      long invokeKey = key ^ 0x7530900ad1d6L;
      int invokeOpcode = (int) (invokeKey >>> 48);
      long invokeArg = invokeKey << 16 >>> 16;
      long arrayKey = key ^ 0x4f3aa2c5dd6aL;
      int arrayHigh = (int) (arrayKey >>> 32);
      int arrayMid = (int) (arrayKey << 32 >>> 40);
      int arrayLow = (int) (arrayKey << 56 >>> 56);
      writer.emitNew(this.classRef);
      // dup
      writer.emitOp(89);
      // Covers the new reference and its duplicate; no local-0 load is emitted on this path.
      int stackSize = 2;
      String signature;
      if (this.values == null) {
         signature = decryptEntry(23721, 0x2bade6abc069dd5eL ^ key);
      } else {
         signature = decryptEntry(7189, 0x15fc109d24731decL ^ key);
         stackSize += this.emitArrayElements(arrayHigh, writer, arrayMid, (byte) arrayLow);
      }

      writer.emitInvoke((short) invokeOpcode, this.classRef, decryptEntry(753, 0x14590eedb0be0309L ^ key), invokeArg, signature);
      writer.emitFieldRef(CodeWriter.PUT_FIELD, fieldName, TypeUtil.toDescriptor(owner));
      return stackSize;
   }

   /**
    * Builds a String array from values with its element type from the table, and returns the extra
    * depth that this sequence needs.
    */
   protected final int emitArrayElements(int keyHigh, CodeWriter writer, int keyMid, byte keyLow) throws ProcessingException {
      try {
         long key = ((long) keyHigh << 32 | (long) keyMid << 40 >>> 32 | (long) keyLow << 56 >>> 56) ^ seed;
         int length = this.values.length;
         writer.pushInt(length);
         writer.newArray(decryptEntry(30690, 0x6930f7c80d6a1095L ^ key));

         try {
            // dup, index, value, aastore for every element
            for (int index = 0; index < length; index++) {
               writer.emitOp(89);
               writer.pushInt(index);
               writer.pushString(this.values[index]);
               writer.emitOp(83);
            }
            // The depth is 4 (array, duplicate, index, value) even when values is empty and the
            // loop does not run.
            return 4;
         } catch (ProcessingException e) {
            throw passThrough(e);
         }
      } catch (Throwable thrown) {
         throw rethrow$(thrown);
      }
   }

   /**
    * Returns the argument unchanged so callers can write throw passThrough(e).
    */
   private static Exception passThrough(Exception exception) {
      return exception;
   }

   private static String decodeModifiedUtf8(byte[] bytes) {
      // Each char uses at least one byte, so bytes.length is a safe upper bound on the number of
      // chars.
      char[] chars = new char[bytes.length];
      int count = 0;

      for (int index = 0; index < bytes.length; ++index) {
         int value = 255 & bytes[index];
         if (value < 192) {
            // Bytes below 0xC0, including stray continuation bytes, map straight to a char.
            chars[count++] = (char) value;
         } else if (value < 224) {
            // For example, 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
            chars[count++] = (char) ((char) ((value & 31) << 6) | (char) (bytes[++index] & 63));
         } else if (index < bytes.length - 2) {
            chars[count++] = (char) ((char) ((value & 15) << 12) | (char) ((bytes[++index] & 63) << 6) | (char) (bytes[++index] & 63));
         }
      }

      return new String(chars, 0, count);
   }

   // Lazily decrypts one string table entry with a per-thread cipher.
   private static String decryptEntry(int index, long key) {
      try {
         // The slot must fall within the ten-entry tables; any other value throws
         // ArrayIndexOutOfBoundsException, which then propagates through rethrow$.
         int slot = index ^ (int) (key & 32767L) ^ 3748;
         // The key is used only on the first request for a slot; after that the cached string is
         // returned.
         if (decryptedNames[slot] == null) {
            Object[] state;
            try {
               // Cipher objects hold state between init and doFinal, so each thread gets its own
               // set.
               Long threadId = Thread.currentThread().getId();
               state = (Object[]) cipherCache.get(threadId);
               if (state == null) {
                  state = new Object[3];
                  state[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  state[1] = SecretKeyFactory.getInstance("DES");
                  state[2] = new IvParameterSpec(new byte[8]);
                  cipherCache.put(threadId, state);
               }
            } catch (Exception e) {
               throw new RuntimeException("selrovo/e2", e);
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));
            for (int position = 1; position < 8; ++position) {
               keyBytes[position] = (byte) ((int) (key << position * 8 >>> 56));
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory) state[1]).generateSecret(spec);
            ((Cipher) state[0]).init(2, secretKey, (IvParameterSpec) state[2]);
            byte[] encrypted = encryptedNames[slot].getBytes("ISO-8859-1");
            decryptedNames[slot] = decodeModifiedUtf8(((Cipher) state[0]).doFinal(encrypted));
         }

         return decryptedNames[slot];
      } catch (Throwable thrown) {
         throw rethrow$(thrown);
      }
   }

   /**
    * T is inferred as an unchecked type at each call site, so checked exceptions propagate without
    * being declared; the return type lets callers write throw rethrow$(...).
    */
   private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
