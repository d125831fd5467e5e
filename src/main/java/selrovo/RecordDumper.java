/*
 * Command-line entry point that reads the one file named in args into a ClassFile2. It then prints
 * a decrypted heading, the constant pool, a blank line, another heading and the ClassDumper2
 * rendering to standard output. The key arguments for each call are unpacked from one class-wide
 * long. All message text comes from decryptString, which decrypts entries of a table that the
 * static initializer builds and caches them by slot. A wrong argument count prints a decrypted
 * message to standard error instead, and main returns at once when ClassDumper.getArgs() is
 * non-null.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Reads the file named on the command line and prints its contents to standard output.
 */
public class RecordDumper {
  /**
   * Base for the seed in main and for the key in the static initializer, each derived by XOR with
   * its own constant.
   */
  private static final long key = CachedBitKey.create(-3819493262239423509L, 2158752296759365436L, (Class)null).mix(107105492076359L);
  private static final String[] strings;
  private static final String[] stringCache;
  private static final Map cipherCache = new HashMap<>(13);

  /** Prints the information from the given file. */
  public static void main(String[] args) throws Exception {
     long seed = key ^ 0x3efad3bc672eL;
     long packed = seed ^ 0x480df93d2527L;

      // Splits one derived long into fields: writeKeyHigh takes bits 32-63, writeKeyMid bits 24-31
      // and writeKeyLow the low 24 bits.
      int writeKeyHigh = (int)(packed >>> 32);
      int writeKeyMid = (int)(packed << 32 >>> 56);
      int writeKeyLow = (int)(packed << 40 >>> 40);
      packed = seed ^ 0x5bdf5001c8cL;
      // loadKeyHigh keeps bits 16-63, and loadKeyLow keeps the low 16 bits, which the short cast
      // below preserves.
      long loadKeyHigh = packed >>> 16;
      int loadKeyLow = (int)(packed << 48 >>> 48);
      packed = seed ^ 0x777abfc6d84fL;
      // poolKeyHigh takes bits 48-63, poolKeyMid bits 16-47 and poolKeyLow bits 0-15, each then
      // cast to the parameter type that print expects.
      int poolKeyHigh = (int)(packed >>> 48);
      int poolKeyMid = (int)(packed << 16 >>> 32);
      int poolKeyLow = (int)(packed << 48 >>> 48);
      String[] checkArgs = ClassDumper.getArgs();

      try {
        if (checkArgs != null) {
            return;
        } else if (args.length != 1) {
           System.err.println(decryptString(12863, 0x7f53ef19fde79853L ^ seed));
        }
        else {
           ClassFile2 classFile;
           // try-with-resources closes the stream once ClassFile2 is built, so parsing finishes
           // before any output; a read failure propagates out of main.
           try (DataInputStream input = new DataInputStream(new FileInputStream(args[0]))) {
              classFile = new ClassFile2(loadKeyHigh, input, (short)loadKeyLow);
           }
           // Autoflush is on, so each println reaches standard output at once.
           PrintWriter writer = new PrintWriter(System.out, true);
           writer.println(decryptString(19105, 0x455d48a1cb5560ceL ^ seed));
           classFile.getConstantPool().print((short)poolKeyHigh, poolKeyMid, (char)poolKeyLow, writer);
           writer.println();
           writer.println(decryptString(8584, 0x34b685df6c578be5L ^ seed));
           ClassDumper2.writeClass(classFile, writer, writeKeyHigh, (byte)writeKeyMid, writeKeyLow);
        }
     } catch (Exception ex) {
        throw ex;
     }
  }

  /**
   * Private constructor; the class is used only through its static members.
   */
  private RecordDumper() {
  }

  /** Decodes modified UTF-8 bytes into a string. */
  private static String decodeUtf8(byte[] bytes) {
     int count = 0;
     int length;
     char[] chars = new char[length = bytes.length];

     for(int pos = 0; pos < length; ++pos) {
        int first;
        // A three-byte example: 0xE2 0x82 0xAC gives (0x2 << 12) | (0x02 << 6) | 0x2C = 0x20AC.
        if((first = 0xff & bytes[pos]) < 192) {
           chars[count++] = (char)first;
        } else if(first < 224) {
           char high = (char)((char)(first & 0x1f) << 6);
           ++pos;
           char combined = (char)(high | (char)(bytes[pos] & 0x3f));
           chars[count++] = combined;
        } else if(pos < length - 2) {
           char high = (char)((char)(first & 0xf) << 12);
           ++pos;
           char middle = (char)(high | (char)(bytes[pos] & 0x3f) << 6);
           ++pos;
           char combined = (char)(middle | (char)(bytes[pos] & 0x3f));
           chars[count++] = combined;
        }
     }

     return new String(chars, 0, count);
  }

  private static String decryptString(int id, long key) {
     try {
        // The slot comes from the id, the low 15 bits of the key and a constant; it must land
        // within the three-entry table.
        int index = id ^ (int)(key & 32767L) ^ '\u493a';
        if(stringCache[index] == null) {
           Object[] cipherState;
           try {
              // Cipher objects are kept per thread id because a Cipher holds state between init
              // and doFinal.
              Long threadId = Long.valueOf(Thread.currentThread().getId());
              cipherState = (Object[])cipherCache.get(threadId);
              if(cipherState == null) {
                 cipherState = new Object[3];
                 cipherState[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                 cipherState[1] = SecretKeyFactory.getInstance("DES");
                 cipherState[2] = new IvParameterSpec(new byte[8]);
                 cipherCache.put(threadId, cipherState);
              }
           } catch (Exception ex) {
              throw new RuntimeException("selrovo/aV", ex);
           }

           // Key bytes are taken most significant first: byte i is the key shifted left by 8i and
           // then right by 56.
           byte[] keyBytes = new byte[8];
           keyBytes[0] = (byte)((int)(key >>> 56));

           for(int i = 1; i < 8; ++i) {
              keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
           }

           DESKeySpec spec = new DESKeySpec(keyBytes);
           SecretKey secretKey = ((SecretKeyFactory)cipherState[1]).generateSecret(spec);
           ((Cipher)cipherState[0]).init(2, secretKey, (IvParameterSpec)cipherState[2]);
           // ISO-8859-1 maps each char of the stored text back to exactly one ciphertext byte.
           byte[] encrypted = strings[index].getBytes("ISO-8859-1");
           stringCache[index] = decodeUtf8(((Cipher)cipherState[0]).doFinal(encrypted));
        }

        // Repeated calls for a slot return the cached string without decrypting again.
        return stringCache[index];
     } catch (Throwable thrown) {
        throw rethrow(thrown);
     }
  }

  /**
   * Lets a checked Throwable escape undeclared: at call sites T is inferred as RuntimeException,
   * and the cast is erased at run time.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
     throw (T) thrown;
  }

  static {
     try {
        // Derives the table key from the class-wide key, spreads it into DES key bytes and sets
        // the cipher to decrypt mode (2).
        long keySeed = key ^ 0x29fb01ac1cdfL;
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte)((int)(keySeed >>> 56));

        for(int i = 1; i < 8; ++i) {
           keyBytes[i] = (byte)((int)(keySeed << i * 8 >>> 56));
        }

        cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        String[] decoded = new String[3];
        int count = 0;
        String data = "";
        int length = ""
                .length();
        char chunkLength = '\u0018';
        int pos = -1;

        // Reads length-prefixed chunks: the first length is fixed, and after each chunk the next
        // char gives the following length, with pos stepping past it; the loop ends once pos
        // reaches the data length.
        while(true) {
           ++pos;
           String value = decodeUtf8(cipher.doFinal(data.substring(pos, pos + chunkLength).getBytes("ISO-8859-1"))).intern();
           decoded[count++] = value;
           if((pos += chunkLength) >= length) {
              break;
           }

           chunkLength = data.charAt(pos);
        }

        // The table and cache are assigned only after every chunk has decrypted; any failure goes
        // through rethrow and fails class initialization.
        strings = decoded;
        stringCache = new String[3];
     } catch (Throwable thrown) {
        throw rethrow(thrown);
     }
  }
}
