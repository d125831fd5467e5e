/*
 * Represents a bytecode attribute whose info bytes are rebuilt by helper codecs and writers, with
 * its name and error messages taken from a DES-encrypted string table that the static initializer
 * loads. Every method that calls a helper first folds its arguments with the class-wide key into a
 * 64-bit seed. It then splits that seed into shifted fields and passes them to the helper. copy
 * reserializes info into another constant pool, writeHeader and writeLocal replace info through
 * getInfo and setInfo, the shift methods hand a position and length to writers, and print
 * disassembles. decrypt reads encryptedTable and decodedCache, so the static initializer must
 * finish first.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ClassSource extends Attribute2 {
   public static final String label;
   public static final int KIND_ZERO = 0;
   public static final int KIND_ONE = 1;
   public static final int KIND_TWO = 2;
   public static final int KIND_THREE = 3;
   public static final int KIND_FOUR = 4;
   public static final int KIND_FIVE = 5;
   public static final int KIND_SIX = 6;
   public static final int KIND_SEVEN = 7;
   public static final int KIND_EIGHT = 8;
   /**
    * Computed once; every seed that reaches decrypt or a helper call is XORed with this value,
    * directly or through a caller.
    */
   private static final long key = CachedBitKey.create(1923528470114302150L, 6341614294604178915L, null).mix(81909807416006L);
   private static final String[] encryptedTable;
   private static final String[] decodedCache;
   /**
    * Maps a thread id to an Object[3] holding a cipher, a key factory and an IV, so decrypt builds
    * these at most once per thread.
    */
   private static final Map threadCipherCache = new HashMap<>(13);

   // Decrypts the packed string table and the public label
   static {
      try {
         long seed = key ^ 0x44a75b7ca42eL;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         // Key bytes are the seed in big-endian order: byte i takes the eight bits left after
         // shifting i bytes off the top, so 0x0102030405060708 yields 01 through 08.
         keyBytes[0] = (byte)((int)(seed >>> 56));

         for(int index = 1; index < 8; ++index) {
            keyBytes[index] = (byte)((int)(seed << index * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and it uses a fixed eight-byte IV.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         String[] table = new String[4];
         int count = 0;
         String packed = "";
         int length = "".length();
         // Entries are length-prefixed: each pass reads one char as the next chunk length and then
         // that many chars.
         char chunkLength = '\u0018';
         int position = -1;
         outer:
         while(true) {
            ++position;
            String chunk = packed.substring(position, position + chunkLength);
            int state = -1;
            while(true) {
               String decoded = decodeBytes(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
               // State is -1 while the first packed string is read and 0 while the second is read;
               // the default branch switches strings and starts the second with chunk length 40.
               switch(state) {
               case 0:
                  table[count++] = decoded;
                  if ((position += chunkLength) < length) {
                     chunkLength = packed.charAt(position);
                     break;
                  }

                  // The table and a cache of the same size are published only after every chunk is
                  // decrypted, and label is decrypted only then, because decrypt reads both
                  // arrays.
                  encryptedTable = table;
                  decodedCache = new String[4];
                  label = decrypt(1434, 0x12c29716af620f61L ^ seed);
                  break outer;
               default:
                  table[count++] = decoded;
                  if ((position += chunkLength) < length) {
                     chunkLength = packed.charAt(position);
                     continue outer;
                  }

                  packed = "";
                  length = "".length();
                  chunkLength = '(';
                  position = -1;
                  break;
               }

               ++position;
               chunk = packed.substring(position, position + chunkLength);
               state = 0;
            }
         }
      } catch (Throwable thrown) {
         // rethrow lets any checked failure leave the initializer unwrapped.
         throw rethrow(thrown);
      }
   }

   ClassSource(int seedHigh, int seedMiddle, ConstantPool2 pool, byte[] data, byte seedLow) {
      // The seed parts are packed as seedHigh in bits 32 to 63, the low 24 bits of seedMiddle in
      // bits 8 to 31 and the low byte of seedLow in bits 0 to 7, then XORed with key and a
      // constant to pick the attribute name.
      super(pool, decrypt(10554, 0x161fccbea906cce3L ^ (((long)seedHigh << 32 | (long)seedMiddle << 40 >>> 32 | (long)seedLow << 56 >>> 56) ^ key)), data);
   }

   ClassSource(ConstantPool2 pool, int nameIndex, DataInputStream stream) throws IOException {
      super(pool, nameIndex, stream);
   }

   @Override
   public Attribute2 copy(ConstantPool2 newPool, Map mapping, byte seedHigh, int seedMiddle, int seedLow) throws ParseException {
      // seedHigh fills the top byte, the low 32 bits of seedMiddle fill bits 24 to 55, and the low
      // 24 bits of seedLow fill bits 0 to 23.
      long seed = (long)seedHigh << 56 | (long)seedMiddle << 32 >>> 8 | (long)seedLow << 40 >>> 40;
      long mixed = seed ^ 0x187b64f85a48L;
      // The split into 32, 24 and 8 bits mirrors the constructor's packing, so the constructor
      // rebuilds the same mixed value.
      int ctorHigh = (int)(mixed >>> 32);
      int ctorMiddle = (int)(mixed << 32 >>> 40);
      int ctorLow = (int)(mixed << 56 >>> 56);

      try {
         return new ClassSource(ctorHigh, ctorMiddle, newPool, new Serializer(constPool, info, newPool, mapping).toBytes(), (byte)ctorLow);
      } catch (AttributeRegistry e) {
         // Serialization failures become a ParseException whose message is decrypted from the same
         // seed.
         throw new ParseException(decrypt(6790, 0x2b066f0e06939d7L ^ seed));
      }
   }

   @Override
   void write(DataOutputStream stream) throws IOException {
      super.write(stream);
   }

   public void writeHeader(long seedHigh, short seedLow, int localIndex, int typeTag, int typeData) throws AttributeRegistry {
      // seedHigh is shifted past the low 16 bits of seedLow before key is applied.
      long mixed = (seedHigh << 16 | (long)seedLow << 48 >>> 48) ^ key;
      long infoSeed = mixed ^ 0x9bf0755a98cL;
      int infoHigh = (int)(infoSeed >>> 56);
      long infoLow = infoSeed << 8 >>> 8;
      long storeSeed = mixed ^ 0x6fcaf6f0e77aL;
      // ArrayCodec wraps the current info together with the local index and type fields, and the
      // result replaces info; storeSeed supplies its top 32 bits, its byte at bits 24 to 31 and
      // its low 24 bits.
      this.setInfo((int)(storeSeed >>> 32), new ArrayCodec(this.getInfo((byte)infoHigh, infoLow), localIndex, typeTag, typeData).toBytes(), (byte)((int)(storeSeed << 32 >>> 56)), (int)(storeSeed << 40 >>> 40));
   }

   public static int typeSize(char type) {
      Attribute2[] flag = AttributeRegistry.attributes();
      ParseException failure;
      try {
         char current = type;
         // When the registry returns any array, the char code itself is the result.
         if (flag != null) {
            return current;
         }

         // Without a registry array: F gives 2, J gives 4, L or [ gives 7, other chars give 1, and
         // D breaks out to the later return of 3.
         switch(current) {
         case 'D':
            break;
         case 'F':
            return 2;
         case 'J':
            return 4;
         case 'L':
         case '[':
            return 7;
         default:
            return 1;
         }
      } catch (ParseException e) {
         try {
            throw passThrough(e);
         } catch (ParseException rethrown) {
            failure = rethrown;
            throw passThrough(failure);
         }
      }

      try {
         return 3;
      } catch (ParseException e) {
         failure = e;
      }

      throw passThrough(failure);
   }

   public void print(PrintWriter writer) {
      long mixed = key ^ 0x14810ce448b7L ^ 0x7efe9fff2e93L;
      // The mixed value is split into its top 16 bits, its next 16 bits and its low 32 bits.
      OpcodePrinter.disassemble(this, (short)((int)(mixed >>> 48)), (char)((int)(mixed << 16 >>> 48)), (int)(mixed << 32 >>> 32), writer);
   }

   public void print(PrintStream stream) {
      long mixed = key ^ 0x2f28313ef5a7L ^ 0x4557a2259383L;
      // Wraps the stream in an autoflushing PrintWriter so output reaches the stream as it is
      // printed.
      OpcodePrinter.disassemble(this, (short)((int)(mixed >>> 48)), (char)((int)(mixed << 16 >>> 48)), (int)(mixed << 32 >>> 32), new PrintWriter(stream, true));
   }

   void shiftOffsets(int position, int length, boolean exclusive) throws AttributeRegistry {
      long mixed = key ^ 0x644e511aaa6eL;
      long frameSeed = mixed ^ 0x4b3252e341aL;
      int frameHigh = (int)(frameSeed >>> 48);
      int frameMiddle = (int)(frameSeed << 16 >>> 32);
      int frameLow = (int)(frameSeed << 48 >>> 48);
      long lineSeed = mixed ^ 0x36babf366003L;
      // The line writer runs before the frame writer; both get the same position and length, and
      // only the frame writer sees exclusive.
      new LineWriter(this, position, length).write(lineSeed >>> 16, (short)((int)(lineSeed << 48 >>> 48)));
      new FrameWriter(this, position, length, exclusive).write((short)frameHigh, frameMiddle, frameLow);
   }

   void shiftForSwitch(int position, int length) throws AttributeRegistry {
      long mixed = key ^ 0x71c9ab102e5bL ^ 0x1134df24b02fL;
      // The LabelWriter takes the top 16 bits, the middle 32 bits and the low 16 bits of the mixed
      // value.
      new LabelWriter(this, position, length).write((short)((int)(mixed >>> 48)), (int)(mixed << 16 >>> 32), (int)(mixed << 48 >>> 48));
   }

   public void writeLocal(int seedHigh, short seedMiddle, char seedLow, int newOffset) throws ProcessingException {
      // Packs seedHigh into bits 32 to 63, the 16 bits of seedMiddle into bits 16 to 31 and
      // seedLow into bits 0 to 15.
      long mixed = ((long)seedHigh << 32 | (long)seedMiddle << 48 >>> 32 | (long)seedLow << 48 >>> 48) ^ key;
      long infoSeed = mixed ^ 0x425df125b60eL;
      int infoHigh = (int)(infoSeed >>> 56);
      long infoLow = infoSeed << 8 >>> 8;
      long storeSeed = mixed ^ 0x24280080f8f8L;
      int storeHigh = (int)(storeSeed >>> 32);
      int storeMiddle = (int)(storeSeed << 32 >>> 56);
      int storeLow = (int)(storeSeed << 40 >>> 40);

      try {
         this.setInfo(storeHigh, new PairCodec(this.getInfo((byte)infoHigh, infoLow), newOffset).toBytes(), (byte)storeMiddle, storeLow);
         return;
      } catch (AttributeRegistry e) {
         // The codec failure is kept as the cause of the ProcessingException.
         throw new ProcessingException(decrypt(11050, 0x6bd149549c13249aL ^ mixed), e);
      }
   }

   private static ParseException passThrough(ParseException exception) {
      return exception;
   }

   // Decodes bytes in a modified UTF-8 form
   private static String decodeBytes(byte[] bytes) {
      // count trails index because multi-byte sequences produce one char, so the result can be
      // shorter than the input.
      int count = 0;
      int length;
      char[] chars = new char[length = bytes.length];

      for(int index = 0; index < length; ++index) {
         int current;
         // Values below 192 are copied as they are; 192 to 223 start a two-byte form, so C3 A9
         // gives (3 << 6) | 0x29 = 0xE9.
         if ((current = 0xff & bytes[index]) < 192) {
            chars[count++] = (char)current;
         } else if (current < 224) {
            char high = (char)((char)(current & 0x1f) << 6);
            ++index;
            char combined = (char)(high | (char)(bytes[index] & 0x3f));
            chars[count++] = combined;
         } else if (index < length - 2) {
            char high = (char)((char)(current & 0xf) << 12);
            ++index;
            char middle = (char)(high | (char)(bytes[index] & 0x3f) << 6);
            ++index;
            char combined = (char)(middle | (char)(bytes[index] & 0x3f));
            chars[count++] = combined;
         }
      }

      return new String(chars, 0, count);
   }

   // Decrypts the table entry selected by the id and seed, caching the result
   private static String decrypt(int id, long seed) {
      try {
         // The table slot comes from the id, the low 15 bits of the seed and a constant, XORed
         // together.
         int index = id ^ (int)(seed & 0x7fffL) ^ 0x3214;
         if (decodedCache[index] == null) {
            Object[] state;
            try {
               Long threadId = Thread.currentThread().getId();
               state = (Object[])threadCipherCache.get(threadId);
               if (state == null) {
                  state = new Object[3];
                  state[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  state[1] = SecretKeyFactory.getInstance("DES");
                  state[2] = new IvParameterSpec(new byte[8]);
                  threadCipherCache.put(threadId, state);
               }
            } catch (Exception e) {
               throw new RuntimeException("selrovo/d7", e);
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(seed >>> 56));

            for(int position = 1; position < 8; ++position) {
               keyBytes[position] = (byte)((int)(seed << position * 8 >>> 56));
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)state[1]).generateSecret(spec);
            ((Cipher)state[0]).init(2, secretKey, (IvParameterSpec)state[2]);
            byte[] bytes = encryptedTable[index].getBytes("ISO-8859-1");
            // Once stored, the entry is returned from the cache without being decrypted again.
            decodedCache[index] = decodeBytes(((Cipher)state[0]).doFinal(bytes));
         }

         return decodedCache[index];
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // T is inferred as an unchecked type at each call site, so checked exceptions pass without a
      // throws clause; the RuntimeException return type lets callers write throw.
      throw (T)thrown;
   }
}
