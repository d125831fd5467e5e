/*
 * Opens a JAR file once at construction and serves entries from it. openStream maps a dotted name
 * to a slash path plus a decrypted suffix and returns that entry's stream, or null if there is
 * none. findResource builds a URL from decrypted parts, the canonical file URL and the entry path.
 * Strings come from a table that the static initializer fills; decryptString decrypts each entry
 * with a long key packed from the caller's parameters and caches the result. close releases the
 * JarFile and clears the field; both lookups need the file to be open.
 */
package selrovo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Loads resources from a JAR file.
 */
final class JarResourceLoader implements ResourceLoader {

  JarFile jarFile;

  /**
   * Canonical path of the JAR as a file URL string, computed once in the constructor and spliced
   * into the URLs that findResource builds.
   */
  String baseUrl;

  @Override
  public InputStream openStream(String name, long keyHigh, int keyLow) throws LoaderException {
     // keyHigh fills the upper 32 bits, and keyLow, zero-extended by the shift pair, fills the
     // lower 32; e.g. keyLow = -1 adds 0xFFFFFFFF rather than sign-extending into the high half.
     long key = keyHigh << 32 | (long)keyLow << 32 >>> 32;

     try {
        String entryName = name.replace('.', '/') + decryptString(27492, 0x10c3b52b56caa0ceL ^ key);
        JarEntry entry = this.jarFile.getJarEntry(entryName);
        // A missing entry yields null, not an exception; only I/O failures become a
        // LoaderException with the JAR name appended.
        return entry == null?null:this.jarFile.getInputStream(entry);
     } catch (IOException ex) {
        throw new LoaderException(decryptString(32167, 0x17b30c5435c5b60eL ^ key) + this.jarFile.getName());
     }
  }

  /**
   * An IOException from opening the file or from resolving its canonical path becomes a
   * LoaderException that carries just the path.
   */
  JarResourceLoader(String path) throws LoaderException {
     try {
        this.jarFile = new JarFile(path);
        this.baseUrl = (new File(path)).getCanonicalFile().toURI().toURL().toString();
     } catch (IOException ex) {
        throw new LoaderException(path);
     }
  }

  @Override
  public URL findResource(char keyHigh, int keyMid, short keyLow, String name) {
     // keyHigh takes bits 48-63, keyMid bits 16-47 and keyLow bits 0-15, zero-extended; e.g.
     // keyLow = (short)-1 adds 0xFFFF.
     long key = (long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48;
     String entryName = name.replace('.', '/') + decryptString(31627, 0x1a5f321bb5cd9dbaL ^ key);
     JarEntry entry = this.jarFile.getJarEntry(entryName);

     try {
        if(entry != null) {
           try {
              // Only a MalformedURLException is swallowed, and it returns null, the same result as
              // a missing entry.
              return new URL(decryptString(27824, 0x773d914a62af8a82L ^ key) + this.baseUrl + decryptString(28676, 0x51b6179f20a9630L ^ key) + entryName);
           } catch (MalformedURLException ex) {
              return null;
           }
        } else {
           return null;
        }
     } catch (DecodeException ex) {
        throw ex;
     }
  }

  @Override
  public void close() {
     try {
        // If close throws, the exception is ignored and jarFile stays set, because the null
        // assignment is skipped.
        this.jarFile.close();
        this.jarFile = null;
     } catch (IOException ex) {
        ;
     }

  }

  @Override
  public String toString() {
     long key = decryptKey ^ 0x68302d6e7b0aL;
     String[] names = BaseType.getStrings();

     try {
        // The decrypted fallback is returned only when BaseType.getStrings() is null and the file
        // has already been closed.
        if(names != null || this.jarFile != null) {
           return this.jarFile.toString();
        }
     } catch (DecodeException ex) {
        throw ex;
     }

     return decryptString(6409, 0x321fc5e0dab25db4L ^ key);
  }

  /**
   * Base from which toString and the static initializer derive their keys, each by XOR with its
   * own constant.
   */
  private static final long decryptKey = CachedBitKey.create(5356578812028439934L, 1004696103217816272L, (Class)null).mix(236294220533478L);
  private static final String[] strings;
  private static final String[] stringCache;
  /**
   * Maps a thread id to that thread's Cipher, key factory and IV spec, so each thread reuses its
   * own cipher objects.
   */
  private static final Map cipherCache = new HashMap<>(13);

  static {
     try {
        long keySeed = decryptKey ^ 0x1008ceea2eb8L;
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        byte[] keyBytes = new byte[8];
        // Spreads the 64-bit seed into eight key bytes, most significant first: byte i is shifted
        // left by 8i and then right by 56; e.g. 0x0102030405060708 gives bytes 01 through 08.
        keyBytes[0] = (byte)((int)(keySeed >>> 56));

        for(int i = 1; i < 8; ++i) {
           keyBytes[i] = (byte)((int)(keySeed << i * 8 >>> 56));
        }

        // Mode 2 is Cipher.DECRYPT_MODE; this one cipher decrypts every chunk of the table.
        cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        String[] decoded = new String[6];
        int count = 0;
        String data = "";
        int length = ""
                .length();
        char chunkLength = '\u0010';
        int pos = -1;

        // Walks the data as length-prefixed chunks: after each chunk, the char at the next
        // position gives the following chunk's length, and pos steps past that char before the
        // substring is taken. The default branch reads the first block and then switches to a
        // second block, which case 0 reads until it runs out.
        outer: while(true) {
           ++pos;
           String chunk = data.substring(pos, pos + chunkLength);
           int phase = -1;

           while(true) {
              // Each decrypted value is decoded and interned, so equal strings share one instance.
              String value = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
              switch(phase) {
              case 0:
                 decoded[count++] = value;
                 if((pos += chunkLength) < length) {
                    chunkLength = data.charAt(pos);
                    break;
                 }

                 // Publishes the table together with a cache of the same size; decryptString fills
                 // the cache on demand.
                 strings = decoded;
                 stringCache = new String[6];
                 break outer;
              default:
                 decoded[count++] = value;
                 if((pos += chunkLength) < length) {
                    chunkLength = data.charAt(pos);
                    continue outer;
                 }

                 data = "";
                 length = ""
                         .length();
                 chunkLength = '\u0010';
                 pos = -1;
                 break;
              }

              ++pos;
              chunk = data.substring(pos, pos + chunkLength);
              phase = 0;
           }
        }
     } catch (Throwable thrown) {
        throw rethrow(thrown);
     }
  }

  /** Decodes modified UTF-8 bytes into a string. */
  private static String decodeUtf8(byte[] bytes) {
     int count = 0;
     int length;
     char[] chars = new char[length = bytes.length];

     for(int pos = 0; pos < length; ++pos) {
        int first;
        // Bytes below 192 map straight to a char; e.g. 0xC3 0xA9 takes the two-byte branch: (0x03
        // << 6) | 0x29 = 0xE9.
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

     // count can be smaller than the array, since a multi-byte sequence yields one char.
     return new String(chars, 0, count);
  }

  private static String decryptString(int id, long key) {
     try {
        // The table slot comes from the id, the low 15 bits of the key and a fixed constant, so
        // the caller's id and key must match for the slot to be valid.
        int index = id ^ (int)(key & 32767L) ^ 0x65ec;
        // Once a slot is cached, later calls return the stored string without decrypting it again.
        if(stringCache[index] == null) {
           Object[] cipherState;
           try {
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
              throw new RuntimeException("selrovo/aU", ex);
           }

           // Uses the same byte spread as the static initializer, applied here to the per-call
           // key, so each string can have its own DES key.
           byte[] keyBytes = new byte[8];
           keyBytes[0] = (byte)((int)(key >>> 56));

           for(int i = 1; i < 8; ++i) {
              keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
           }

           DESKeySpec spec = new DESKeySpec(keyBytes);
           SecretKey secretKey = ((SecretKeyFactory)cipherState[1]).generateSecret(spec);
           ((Cipher)cipherState[0]).init(2, secretKey, (IvParameterSpec)cipherState[2]);
           // The table holds ciphertext at one byte per char, so ISO-8859-1 gives back exactly
           // those bytes.
           byte[] encrypted = strings[index].getBytes("ISO-8859-1");
           stringCache[index] = decodeUtf8(((Cipher)cipherState[0]).doFinal(encrypted));
        }

        return stringCache[index];
     } catch (Throwable thrown) {
        throw rethrow(thrown);
     }
  }

  /**
   * T is inferred as RuntimeException at each call site, so checked exceptions pass through
   * unwrapped and undeclared; the cast is erased at run time.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
     throw (T) thrown;
  }
}
