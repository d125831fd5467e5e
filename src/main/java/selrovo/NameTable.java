/*
 * An Attribute2 whose payload is one big-endian two-byte constant-pool index that names a UTF-8
 * entry. The public constructor adds the name to the pool and stores the index through storeBytes.
 * lookupName reads the index back through decodeBytes and resolves it with getPool().getString.
 * copy reads the name from this table's pool and builds a new table, so the name is added to the
 * target pool again rather than the old index being carried over. Every method builds its working
 * keys by packing its arguments into a long and XORing with seed, so the static initializer must
 * set seed before any of them runs.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NameTable extends Attribute2 {
   public static final String label;

   NameTable(ConstantPool2 pool, int nameIndex, DataInputStream in) throws IOException {
      super(pool, nameIndex, in);
   }

   public NameTable(ConstantPool2 pool, long keyHigh, String name, byte keyTag) {
      // The attribute name handed to super comes from decryptString, keyed by the same packed
      // value that is rebuilt on the next two lines.
      super(pool, decryptString(17413, 0x7c0761fc7fd60b39L ^ ((keyHigh << 8 | (long)keyTag << 56 >>> 56) ^ seed)));
      // keyHigh fills the top 56 bits and keyTag the low byte; shifting the tag left 56 and back
      // zero-extends it, so a tag of -1 adds 0xFF rather than all ones.
      long key = keyHigh << 8 | (long)keyTag << 56 >>> 56;
      key ^= seed;
      long storeKey = key ^ 0x3ca0e724f11eL;
      // For storeKey 0x1122334455667788 the split gives storeHigh 0x11223344, storeTag 0x55 and
      // storeLow 0x667788.
      int storeHigh = (int)(storeKey >>> 32);
      int storeTag = (int)(storeKey << 32 >>> 56);
      int storeLow = (int)(storeKey << 40 >>> 40);
      int nameIndex = pool.addUtf8(name);
      // Big-endian, so index 0x0123 becomes {0x01, 0x23}; only the low 16 bits survive.
      byte[] data = new byte[]{(byte)(nameIndex >>> 8), (byte)nameIndex};
      this.storeBytes(storeHigh, data, (byte)storeTag, storeLow);
   }

   public String lookupName(int keyHigh, int keyMiddle, byte keyTag) {
      // keyHigh fills bits 32 to 63, the low 24 bits of keyMiddle fill bits 8 to 31, and keyTag
      // fills the low byte.
      long key = (long)keyHigh << 32 | (long)keyMiddle << 40 >>> 32 | (long)keyTag << 56 >>> 56;
      key ^= seed ^ 0xd3b435ab891L;
      // The top byte becomes the decode tag and the remaining 56 bits the decode key.
      byte decodeTag = (byte)((int)(key >>> 56));
      key = key << 8 >>> 8;
      byte[] data = this.decodeBytes(decodeTag, key);
      // Reads the index in the same big-endian layout the constructor wrote.
      String name = this.getPool().getString(ByteUtil.readUnsignedShort(data, 0));
      return name;
   }

   @Override
   public Attribute2 copy(ConstantPool2 pool, Map mapping, byte keyTag, int keyHigh, int keyLow) {
      // The tag fills the top byte, keyHigh the next 32 bits, and the low 24 bits of keyLow the
      // bottom.
      long key = (long)keyTag << 56 | (long)keyHigh << 32 >>> 8 | (long)keyLow << 40 >>> 40;
      long tableKey = key ^ 0xbe6318b0cd3L;
      // The top 56 bits and low byte line up with the public constructor's keyHigh and keyTag
      // parameters.
      long tableHigh = tableKey >>> 8;
      int tableTag = (int)(tableKey << 56 >>> 56);
      long lookupKey = key ^ 0x5c0864500baaL;
      // lookupKey is split into 32, 24 and 8 bits to match lookupName's three parameters.
      String name = this.lookupName((int)(lookupKey >>> 32), (int)(lookupKey << 32 >>> 40), (byte)((int)(lookupKey << 56 >>> 56)));
      return new NameTable(pool, tableHigh, name, (byte)tableTag);
   }

   /**
    * Decodes modified UTF-8. For example, 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9. A lead byte of
    * 0xE0 or more with fewer than two bytes after it is dropped. The char array can be as long as
    * the byte array because each char takes at least one byte.
    */
   private static String decodeModifiedUtf8(byte[] bytes) {
      int count = 0;
      int length = bytes.length;
      char[] chars = new char[length];

      for(int position = 0; position < length; ++position) {
         int current = 255 & bytes[position];
         if (current < 192) {
            chars[count++] = (char)current;
         } else if (current < 224) {
            char high = (char)((char)(current & 31) << 6);
            ++position;
            chars[count++] = (char)(high | (char)(bytes[position] & 63));
         } else if (position < length - 2) {
            char high = (char)((char)(current & 15) << 12);
            ++position;
            char middle = (char)(high | (char)(bytes[position] & 63) << 6);
            ++position;
            chars[count++] = (char)(middle | (char)(bytes[position] & 63));
         }
      }

      return new String(chars, 0, count);
   }

   private static String decryptString(int index, long key) {
      try {
         int keyBits = (int)(key & 0x7fffL);
         // The slot number is recovered by XORing the index with the low 15 bits of the key and a
         // fixed constant.
         index ^= keyBits ^ 31615;
         // Each slot is decrypted once and then served from decryptedStrings.
         if (decryptedStrings[index] == null) {
            Object[] ciphers;
            try {
               // Cipher objects are kept per thread id, so one thread reuses its own set across
               // calls.
               long threadId = Thread.currentThread().getId();
               ciphers = (Object[])threadCiphers.get(threadId);
               if (ciphers == null) {
                  ciphers = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                  threadCiphers.put(threadId, ciphers);
               }
            } catch (Exception e) {
               throw new RuntimeException("selrovo/dE", e);
            }

            byte[] keyBytes = new byte[8];
            // The eight key bytes are the long's bytes, most significant first.
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int position = 1; position < 8; ++position) {
               keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)ciphers[1]).generateSecret(spec);
            ((Cipher)ciphers[0]).init(2, secretKey, (IvParameterSpec)ciphers[2]);
            // ISO-8859-1 maps each char of the stored text to exactly one byte.
            byte[] encrypted = encryptedStrings[index].getBytes("ISO-8859-1");
            decryptedStrings[index] = decodeModifiedUtf8(((Cipher)ciphers[0]).doFinal(encrypted));
         }

         return decryptedStrings[index];
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * T is erased, so the cast lets any Throwable, checked or not, leave unwrapped; the return type
    * lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static final String[] encryptedStrings;
   private static final String[] decryptedStrings;
   private static final long seed;
   private static final Map threadCiphers = new HashMap(13);

   // Decrypts this class's string constants.
   static {
      // seed is set first because every key derivation in the class uses it.
      seed = CachedBitKey.create(5448419046121349437L, -9021344302378178396L, null).mix(98123781957065L);

      try {
         long key = seed ^ 0x415f8024817L;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int position = 1; position < 8; ++position) {
            keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero eight-byte IV.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         String[] decoded = new String[2];
         int count = 0;
         String packed = "";
         int length = "".length();
         char chunkLength = 32;
         int position = -1;

         while(true) {
            ++position;
            byte[] plain = cipher.doFinal(packed.substring(position, position + chunkLength).getBytes("ISO-8859-1"));
            String value = decodeModifiedUtf8(plain).intern();
            decoded[count++] = value;
            position += chunkLength;
            if (position >= length) {
               break;
            }

            // Each chunk's length is read from the char right after the previous chunk.
            chunkLength = packed.charAt(position);
         }

         encryptedStrings = decoded;
         decryptedStrings = new String[2];
         // label is decrypted only after both arrays are assigned, because decryptString reads
         // them.
         label = decryptString(31923, 0x1453518a28dae60dL ^ key);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }
}
