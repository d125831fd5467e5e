/*
 * An Attribute2 that holds a list of IntBlock entries, each made of a size value and an array of
 * values, all stored as big-endian 16-bit fields. The public constructor works out the byte
 * length, writes the block count and then each block's size, value count and values, and hands the
 * buffer to storeBytes. loadEntries reverses that layout through decodeBytes. copy loads the
 * blocks, remaps each size and value from this table's pool into a target pool with
 * ConstantPool2.remap and the given mapping, then builds a new table. Keys are packed from the
 * arguments and XORed with the class-wide seed, which the static initializer sets first.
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

public class StringTable extends Attribute2 {
   public static final String label;

   StringTable(ConstantPool2 pool, int nameIndex, DataInputStream in) throws IOException {
      super(pool, nameIndex, in);
   }

   // Serializes the blocks as a count followed by (size, length, values...) entries.
   public StringTable(ConstantPool2 pool, int keyHigh, int keyLow, IntBlock[] blocks) {
      // The attribute name comes from decryptString, keyed by the same packed value that is
      // rebuilt on the next line.
      super(pool, decryptString(24946, 0x35306db5664eeaadL ^ (((long)keyHigh << 32 | (long)keyLow << 32 >>> 32) ^ seed)));
      // keyHigh fills the top 32 bits, and keyLow is zero-extended into the bottom 32 so a
      // negative keyLow cannot set the high bits.
      long key = ((long)keyHigh << 32 | (long)keyLow << 32 >>> 32) ^ seed;
      long storeKey = key ^ 0x183eff7fabedL;
      // This split matches storeBytes: top 32 bits, then bits 24 to 31 as the tag, then the low 24
      // bits.
      int storeHigh = (int)(storeKey >>> 32);
      int storeTag = (int)(storeKey << 32 >>> 56);
      int storeLow = (int)(storeKey << 40 >>> 40);
      Attribute2[] defaults = AttributeRegistry.defaultAttributes();
      Attribute2[] guard = defaults;
      // The 2 bytes at the start hold the block count.
      int size = 2;
      int blockIndex = 0;
      int total;

      sizing:
      while(true) {
         int state;
         if (blockIndex < blocks.length) {
            // Each block adds a 4-byte header plus 2 bytes per value; two blocks with 3 and 1
            // values give 2 + (4 + 6) + (4 + 2) = 18 bytes.
            total = size + (4 + blocks[blockIndex].values.length * 2);
            if (guard != null) {
               break;
            }

            size = total;
            blockIndex++;
            state = 0;
         } else {
            state = 1;
         }

         while(true) {
            if (state == 0) {
               if (guard != null) {
                  state = 1;
                  continue;
               }

               continue sizing;
            }

            if (keyLow < 0) {
               total = size;
               break;
            }

            state = 0;
         }

         break;
      }

      byte[] data = new byte[total];
      // The block count goes at offset 0, big-endian; counts above 65535 keep only their low 16
      // bits.
      ByteUtil.writeShort(blocks.length, data, 0);
      int offset = 2;
      int entry = 0;

      while(true) {
         int state;
         if (entry < blocks.length) {
            // Each header holds the block's size and then its value count, each in two bytes.
            ByteUtil.writeShort(blocks[entry].size, data, offset);
            ByteUtil.writeShort(blocks[entry].values.length, data, offset + 2);
            state = 0;
         } else {
            state = 1;
         }

         while(true) {
            if (state != 0) {
               // The buffer is handed to storeBytes after the entries have been written.
               storeBytes(storeHigh, data, (byte)storeTag, storeLow);
               if (keyLow >= 0) {
                  state = 0;
                  continue;
               }
            } else {
               // Values follow the 4-byte header, so offset skips past it first.
               int[] values = blocks[entry].values;
               offset += 4;
               if (guard == null) {
                  int valueIndex = 0;
                  Attribute2[] check;

                  writing:
                  while(true) {
                     advance: {
                        next: {
                           if (valueIndex < values.length) {
                              DecodeException error;
                              try {
                                 // Each value is written as two big-endian bytes, and offset then
                                 // moves on by 2.
                                 ByteUtil.writeShort(values[valueIndex], data, offset);
                                 offset += 2;
                                 valueIndex++;
                              } catch (DecodeException caught) {
                                 error = caught;
                                 // unwrap returns the same exception, so it propagates unchanged.
                                 throw unwrap(error);
                              }

                              while(true) {
                                 try {
                                    check = guard;
                                    if (keyHigh <= 0) {
                                       break writing;
                                    }

                                    if (check != null) {
                                       break advance;
                                    }

                                    if (guard == null) {
                                       continue writing;
                                    }
                                 } catch (DecodeException caught) {
                                    error = caught;
                                    break;
                                 }

                                 if (keyLow < 0) {
                                    break next;
                                 }
                              }

                              throw unwrap(error);
                           }
                        }

                        entry++;
                     }

                     check = guard;
                     break;
                  }

                  if (check != null) {
                     state = 1;
                     continue;
                  }

                  break;
               }
            }

            return;
         }
      }
   }

   public IntBlock[] loadEntries(int keyHigh, long keyLow) {
      // Only the low 32 bits of keyLow are used; the packed key is then XORed with seed and a
      // fixed constant.
      long key = ((long)keyHigh << 32 | keyLow << 32 >>> 32) ^ seed ^ 0xe317cc41a70L;
      // The top byte is the decode tag and the low 56 bits the decode key, the same split
      // NameTable uses.
      byte[] data = decodeBytes((byte)((int)(key >>> 56)), key << 8 >>> 8);
      // A count of 0 yields an empty array.
      int count = ByteUtil.readUnsignedShort(data, 0);
      IntBlock[] blocks = new IntBlock[count];
      int offset = 2;

      for(int entry = 0; entry < count; entry++) {
         int index = ByteUtil.readUnsignedShort(data, offset);
         int length = ByteUtil.readUnsignedShort(data, offset + 2);
         int[] values = new int[length];
         offset += 4;

         try {
            // The increment clause moves offset by 2 for each value read.
            for(int valueIndex = 0; valueIndex < length; offset += 2) {
               values[valueIndex++] = ByteUtil.readUnsignedShort(data, offset);
            }
         } catch (DecodeException caught) {
            throw unwrap(caught);
         }

         // The first header field becomes the IntBlock's size, matching the order the constructor
         // writes.
         blocks[entry] = new IntBlock(index, values);
      }

      return blocks;
   }

   @Override
   public Attribute2 copy(ConstantPool2 pool, Map mapping, byte keyTag, int keyHigh, int keyLow) {
      // The tag fills the top byte, keyHigh the next 32 bits, and the low 24 bits of keyLow the
      // bottom.
      long key = (long)keyTag << 56 | (long)keyHigh << 32 >>> 8 | (long)keyLow << 40 >>> 40;
      long tableKey = key ^ 0x28d9171dea91L;
      // The two 32-bit halves line up with the public constructor's keyHigh and keyLow.
      int tableHigh = (int)(tableKey >>> 32);
      int tableLow = (int)(tableKey << 32 >>> 32);
      long loadKey = key ^ 0x58a3650315faL;
      // loadEntries builds new IntBlock objects and arrays, so remapping them below leaves this
      // table's stored bytes untouched.
      IntBlock[] blocks = this.loadEntries((int)(loadKey >>> 32), loadKey << 32 >>> 32);
      ConstantPool2 source = this.getPool();

      for(int entry = 0; entry < blocks.length; ++entry) {
         IntBlock block = blocks[entry];
         // The size field is remapped along with the values, since both are indexes into the
         // source pool.
         block.size = source.remap(block.size, pool, mapping);
         int valueIndex = 0;

         try {
            while(valueIndex < block.values.length) {
               block.values[valueIndex] = source.remap(block.values[valueIndex], pool, mapping);
               ++valueIndex;
            }
         } catch (DecodeException caught) {
            throw unwrap(caught);
         }
      }

      // Building the new table serializes the remapped blocks into the target pool's attribute.
      return new StringTable(pool, tableHigh, tableLow, blocks);
   }

   /** Static flag holder use of the name: the normal value, null, unless a caller sets it. */
   private static String[] strings;

   /**
    * Returns the array reference itself, not a copy.
    */
   static String[] getStrings() {
      return strings;
   }

   private static DecodeException unwrap(DecodeException exception) {
      return exception;
   }

   /**
    * Decodes modified UTF-8 the same way as NameTable's copy of this method: one, two or three
    * bytes per char, and a three-byte lead near the end is dropped.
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
         // This fixed constant differs from NameTable's, so the same index and key give different
         // slots in the two classes.
         index ^= keyBits ^ 0x656f;
         if (decryptedStrings[index] == null) {
            Object[] ciphers;
            try {
               long threadId = Thread.currentThread().getId();
               ciphers = (Object[])threadCiphers.get(threadId);
               if (ciphers == null) {
                  ciphers = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                  threadCiphers.put(threadId, ciphers);
               }
            } catch (Exception e) {
               // A failure to get the cipher objects is reported with this class's own message.
               throw new RuntimeException("selrovo/dD", e);
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int position = 1; position < 8; ++position) {
               keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)ciphers[1]).generateSecret(spec);
            ((Cipher)ciphers[0]).init(2, secretKey, (IvParameterSpec)ciphers[2]);
            // The stored text goes back to raw bytes through ISO-8859-1, one byte per char.
            byte[] encrypted = encryptedStrings[index].getBytes("ISO-8859-1");
            // The decrypted text is cached in decryptedStrings, so this slot is never decrypted
            // again.
            decryptedStrings[index] = decodeModifiedUtf8(((Cipher)ciphers[0]).doFinal(encrypted));
         }

         return decryptedStrings[index];
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * The erased cast lets checked exceptions pass without being wrapped.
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
      // seed must exist before the key below and any later method that packs a key.
      seed = CachedBitKey.create(-7527479528002055404L, 610703989522889862L, null).mix(92533898562520L);

      try {
         long key = seed ^ 0x3553b1b7ea6fL;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int position = 1; position < 8; ++position) {
            keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
         }

         // The same DES/CBC setup as decryptString uses, with a zero IV in decrypt mode.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         String[] decoded = new String[2];
         int count = 0;
         String packed = "";
         int length = "".length();
         // The first chunk's length is fixed here; each later one is read from the packed text.
         char chunkLength = 40;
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

            chunkLength = packed.charAt(position);
         }

         encryptedStrings = decoded;
         decryptedStrings = new String[2];
         // label is decrypted last, after encryptedStrings and decryptedStrings are set.
         label = decryptString(15142, 0xa3f18aeefd12141L ^ key);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }
}
