/*
 * Prints a readable dump of a parsed class to a writer. It prints a header with the version
 * numbers and raw access flags in hex, a line with the converted class flags and two names from
 * the class object, and an optional interface line. Then it prints each field and each method with
 * its attributes, and finally the class-level attributes. dumpClass supplies a standard-output
 * writer and hands over to writeClass, which walks fields and methods and calls writeAttributes;
 * writeAttributes recurses into a code attribute's nested attributes and sends other attribute
 * types to printers and signature parsers. Every printed label comes from decrypt, which
 * DES-decrypts one entry of the table unpacked by the static initializer and caches the text. Each
 * method takes its key split across several primitive parameters, rebuilds a 64-bit value, XORs it
 * with seed, and derives and splits further keys for its callees, so callers must pass exactly the
 * split values the packing expects.
 */
package selrovo;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Holds only static members: a seed, the ciphertext and plaintext label tables, and a per-thread
 * cipher cache, all shared by every call.
 */
public class ClassDumper2 {
   // Value every packed key argument is combined with.
   private static final long seed = CachedBitKey.create(1484498471598487816L, -4227789565683981991L, null).mix(97420881494213L);
   /**
    * Ciphertext of the 27 labels, one ISO-8859-1 string per entry so that each char maps back to
    * exactly one byte; assigned only at the end of the static block and read by decrypt.
    */
   private static final String[] encryptedStrings;
   /**
    * Plaintext cache parallel to encryptedStrings; a null slot means that entry has not been
    * decrypted yet.
    */
   private static final String[] decryptedStrings;
   /**
    * Keyed by thread id; each value is an Object[3] holding a Cipher, a SecretKeyFactory and an
    * IvParameterSpec, created the first time that thread needs a label that is not yet cached.
    */
   private static final Map cipherCache = new HashMap(13);

   // Decrypts the packed string table once when the class is loaded.
   static {
      // Any failure while unpacking, such as a missing algorithm or a bad key, goes through
      // rethrow, so class initialization fails and the class cannot be used.
      try {
         // The table key depends only on seed and a fixed XOR, so it is the same for every use of
         // the class and independent of any method's key arguments.
         long tableKey = seed ^ 0x56123796eff9L;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         // Unpacks the 64-bit key into eight bytes, most significant first: byte i is the key
         // shifted left by 8*i bits and then right by 56, so for 0x0102030405060708 byte 0 is 0x01
         // and byte 3 is 0x04.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (tableKey >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (tableKey << i * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE; CBC needs an 8-byte IV, and the same fixed IV is used
         // for every chunk, so each chunk decrypts on its own.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // 27 slots, the same count as decryptedStrings; a 28th chunk would throw
         // ArrayIndexOutOfBoundsException.
         String[] strings = new String[27];
         int count = 0;
         String data = "";
         int length = ""
               .length();
         // Chunk layout: the first chunk's length is given here, and after each chunk one char
         // holds the length of the next; pos starts at -1 so the pre-increment lands on the first
         // chunk's start.
         char chunkLength = '\u0018';
         int pos = -1;
         outer: while (true) {
            pos++;
            // Takes chunkLength chars from pos; e.g. with chunkLength 24 and pos 0 this is chars 0
            // to 23, after which pos += 24 lands on the length char at 24 and the next chunk
            // starts at 25.
            String chunk = data.substring(pos, pos + chunkLength);
            // pass -1 marks the first data segment, handled by the default branch; once that
            // segment is used up, pass becomes 0 for the second segment, whose end publishes the
            // table.
            int pass = -1;
            while (true) {
               // Each char in the chunk stands for one byte under ISO-8859-1; the bytes are
               // decrypted and decoded, and interning makes equal labels share one String
               // instance.
               String decoded = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
               switch (pass) {
                  case 0:
                     // Second segment: after storing, either read the next chunk length and let
                     // the inner loop go on, or, at the end, publish both arrays and leave both
                     // loops.
                     strings[count++] = decoded;
                     if ((pos += chunkLength) < length) {
                        chunkLength = data.charAt(pos);
                        break;
                     }
                     // The arrays are assigned only here, after every chunk has decoded, so a
                     // failure part-way leaves the static final fields unset and class
                     // initialization fails.
                     encryptedStrings = strings;
                     decryptedStrings = new String[27];
                     break outer;
                  default:
                     // First segment: more chunks jump back to the top of the outer loop, whose
                     // pos++ skips the length char; at the segment's end the reader switches to
                     // the second segment.
                     strings[count++] = decoded;
                     if ((pos += chunkLength) < length) {
                        chunkLength = data.charAt(pos);
                        continue outer;
                     }
                     // Resets the reader for the second segment, whose first chunk is 40 chars
                     // long ('(').
                     data = "";
                     length = ""
                           .length();
                     chunkLength = '(';
                     pos = -1;
                     break;
               }
               // Reached after either branch breaks out of the switch; skips the length char and
               // takes the next chunk, now handled as pass 0.
               pos++;
               chunk = data.substring(pos, pos + chunkLength);
               pass = 0;
            }
         }
      } catch (Throwable thrown) {
         // rethrow throws by itself; the throw keyword only tells the compiler that this path does
         // not complete normally.
         throw rethrow(thrown);
      }
   }

   /**
    * Dumps to standard output: rebuilds its key, XORs in a constant, and passes the result on
    * split into the three parts writeClass expects; the writer flushes on each println.
    */
   public static void dumpClass(short keyShort, ClassFile2 classFile, int keyInt, char keyChar) {
      // Packs keyShort into bits 48 to 63, keyInt into bits 16 to 47 (the left shift then unsigned
      // right shift clears its sign extension) and keyChar into bits 0 to 15, then XORs seed and a
      // constant.
      long key = ((long)keyShort << 48 | (long)keyInt << 32 >>> 16 | (long)keyChar << 48 >>> 48) ^ seed ^ 0x2b84cf5e805aL;
      // Splits into writeClass's shape: the top 32 bits as an int, bits 24 to 31 as a byte and the
      // low 24 bits as an int; e.g. 0x1122334455667788 becomes 0x11223344, 0x55 and 0x667788.
      // writeClass XORs seed back in, so the key it rebuilds is the packed value XOR
      // 0x2b84cf5e805a, with seed cancelled out.
      writeClass(classFile, new PrintWriter(System.out, true), (int)(key >>> 32), (byte)(int)(key << 32 >>> 56), (int)(key << 40 >>> 40));
   }

   /**
    * Prints the header, interfaces, fields, methods and class attributes in that order; the three
    * key parts are the ones dumpClass produces. Any exception, checked or not, leaves through
    * rethrow unchanged.
    */
   public static void writeClass(ClassFile2 classFile, PrintWriter writer, int keyInt, byte keyByte, int keyLow) {
      try {
         // Reverses dumpClass's split: the int goes to bits 32 to 63, the byte to bits 24 to 31
         // (shifting left 56 then unsigned right 32 drops its sign extension), and the low 24 bits
         // of keyLow to bits 0 to 23, then seed is XORed in.
         long key = ((long)keyInt << 32 | (long)keyByte << 56 >>> 32 | (long)keyLow << 40 >>> 40) ^ seed;
         // One key is derived for all attribute dumps and split into writeAttributes' char, int
         // and short layout: bits 48 to 63, 16 to 47 and 0 to 15. The same three values go to
         // every writeAttributes call below, since that method derives its own sub-keys.
         long attributeKey = key ^ 0x2e88756e348fL;
         int attributeHigh = (int)(attributeKey >>> 48);
         int attributeMid = (int)(attributeKey << 16 >>> 32);
         int attributeLow = (int)(attributeKey << 48 >>> 48);
         // Bit 0x20 is cleared before the flags are converted to modifiers, while the hex value on
         // the header line shows the raw flags with that bit.
         int classFlags = AccessFlags.toModifiers(classFile.getAccessFlags() & ~0x20);
         // Each label is decrypt(id, constant ^ key). decrypt uses the low 15 bits of that long to
         // pick the slot and the whole long as the DES key, so id and constant only work with the
         // key this method rebuilt.
         writer.println(decrypt(13815, 0x249df4fd4f374e2fL ^ key) + classFile.majorVersion + decrypt(15596, 0x3d1558e84233473aL ^ key) + classFile.minorVersion
               + decrypt(14094, 0x4f96d69a2bb9ccd4L ^ key) + Integer.toHexString(classFile.getAccessFlags()));
         writer.println(FlagUtil.describe(classFlags) + decrypt(444, 0xbef0000f46efa7dL ^ key) + classFile.getClassName() + decrypt(32242, 0x6556ad3ca815063cL ^ key)
               + classFile.getName());
         // A null or empty interface array skips the whole interface line, including its closing
         // println.
         String[] interfaces = classFile.getInterfaceNames();
         l1: {
            try {
               if (interfaces == null || interfaces.length <= 0) {
                  break l1;
               }
            } catch (AttributeException e) {
               throw wrap(e);
            }
            // The first name is printed without a separator and every later one is preceded by
            // one, so no trailing separator appears.
            writer.print(decrypt(28528, 0x3c75af0682a514b7L ^ key));
            writer.print(interfaces[0]);
            int index = 1;
            try {
               for (; index < interfaces.length; index++) {
                  writer.print(decrypt(28531, 0x5c01fb44037f94baL ^ key) + interfaces[index]);
               }
            } catch (AttributeException e) {
               throw wrap(e);
            }
            writer.println();
         }

         // A blank line separates the header from the fields, and further blank lines separate the
         // methods and the class attributes.
         writer.println();
         List fields = classFile.getFields();
         int fieldCount = fields.size();

         for (int i = 0; i < fieldCount; i++) {
            // Field entries come from getFields and are cast to ClassFile; their attributes come
            // from getMembers and are dumped with kind 'f', and no blank line follows each field.
            ClassFile field = (ClassFile)fields.get(i);
            int fieldFlags = field.getAccessFlags();
            writer.println(FlagUtil.describe(AccessFlags.toModifiers(fieldFlags)) + " " + field.getName() + "\t" + field.getDescriptor());
            writeAttributes(field.getMembers(), writer, (char)attributeHigh, attributeMid, (short)attributeLow, 'f');
         }

         writer.println();
         List methods = classFile.getMethods();
         int methodCount = methods.size();

         for (int i = 0; i < methodCount; i++) {
            // Method entries are MemberInfo; each prints its flags, name, a tab and its
            // descriptor, then its attributes with kind 'm', then a blank line.
            MemberInfo method = (MemberInfo)methods.get(i);
            int methodFlags = method.getAccessFlags();
            writer.println(FlagUtil.describe(AccessFlags.toModifiers(methodFlags)) + " " + method.getName() + "\t" + method.getDescriptor());
            writeAttributes(method.getAttributes(), writer, (char)attributeHigh, attributeMid, (short)attributeLow, 'm');
            writer.println();
         }

         writer.println();
         // Class-level attributes come last, with kind 'c', which makes pool-string attributes
         // parse as class signatures.
         writeAttributes(classFile.getAttributes(), writer, (char)attributeHigh, attributeMid, (short)attributeLow, 'c');
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // kind is 'c', 'f' or 'm' for class, field or method attributes.
   static void writeAttributes(List attributes, PrintWriter writer, char keyChar, int keyInt, short keyShort, char kind) {
      // Any throwable raised here, including an AttributeException passed along the relay blocks
      // below, leaves through rethrow unchanged.
      try {
         // Same layout writeClass builds for it: keyChar to bits 48 to 63, keyInt to bits 16 to 47
         // with its sign extension cleared, and keyShort's 16 bits to bits 0 to 15, then XOR with
         // seed.
         long key = ((long)keyChar << 48 | (long)keyInt << 32 >>> 16 | (long)keyShort << 48 >>> 48) ^ seed;
         // Split into the same char, int and short shape this method takes, for the recursive call
         // on a code attribute's nested attributes.
         long nestedKey = key ^ 0x45f0b5f3187dL;
         int nestedHigh = (int)(nestedKey >>> 48);
         int nestedMid = (int)(nestedKey << 16 >>> 32);
         int nestedLow = (int)(nestedKey << 48 >>> 48);
         // For parseClassSignature: the top 48 bits as a long and the low 16 as a char.
         long classKey = key ^ 0x6598e34522f6L;
         long classHigh = classKey >>> 16;
         int classLow = (int)(classKey << 48 >>> 48);
         // For disassemble: bits 48 to 63 as a short, bits 32 to 47 as a char and the low 32 bits
         // as an int.
         long disassembleKey = key ^ 0x26ef5a728819L;
         int disassembleHigh = (int)(disassembleKey >>> 48);
         int disassembleMid = (int)(disassembleKey << 16 >>> 48);
         int disassembleLow = (int)(disassembleKey << 32 >>> 32);
         // For getData: the top 8 bits as a byte and the low 56 bits as a long; the default key
         // below uses the same pattern for the type-signature parser.
         long dataKey = key ^ 0x49db8bbd7954L;
         int dataHigh = (int)(dataKey >>> 56);
         long dataLow = dataKey << 8 >>> 8;
         // For readPoolString: bits 48 to 63 as a short, bits 16 to 47 as an int and bits 0 to 15
         // as an int.
         long poolKey = key ^ 0x795caa20f59L;
         int poolHigh = (int)(poolKey >>> 48);
         int poolMid = (int)(poolKey << 16 >>> 32);
         int poolLow = (int)(poolKey << 48 >>> 48);
         // For parseMethodSignature: the top 32 bits, bits 16 to 31, and the low 16 bits as a
         // char.
         long methodKey = key ^ 0x7f91eacc3703L;
         int methodHigh = (int)(methodKey >>> 32);
         int methodMid = (int)(methodKey << 32 >>> 48);
         int methodLow = (int)(methodKey << 48 >>> 48);
         long defaultKey = key ^ 0x608e922709a9L;
         int defaultHigh = (int)(defaultKey >>> 56);
         long defaultLow = defaultKey << 8 >>> 8;
         // For writeDebug: bits 48 to 63 and 32 to 47 as shorts and the low 32 bits as an int.
         long dumpKey = key ^ 0x1d7b915b282eL;
         int dumpHigh = (int)(dumpKey >>> 48);
         int dumpMid = (int)(dumpKey << 16 >>> 48);
         int dumpLow = (int)(dumpKey << 32 >>> 32);
         // marker steers the branches below. When it is null, each attribute goes through the full
         // chain of type checks. When it is not null, the null test on attributes is skipped and
         // the loop stops after its first pass.
         Attribute2[] marker = AttributeException.marker();
         List checkedList;
         try {
            if (false) {
               throw (AttributeException) null;
            }
            checkedList = attributes;
            if (marker == null) {
               // With a null marker, a null list prints nothing and returns.
               if (checkedList == null) {
                  return;
               }
               checkedList = attributes;
            }
         } catch (AttributeException e) {
            throw wrap(e);
         }
         // size is read once, so the list must not change length while it is being dumped.
         int size = checkedList.size();
         int index = 0;
         // Each pass handles attributes.get(index); break l3 leads to index++, while break l2
         // bypasses it and goes straight to the marker test at the end of the loop body.
         while (index < size) {
            Attribute2 attribute = (Attribute2)attributes.get(index);
            Attribute2[] markerCheck;
            l2: {
               l3: {
                  AttributeException ex1;
                  l4: {
                     AttributeException ex2;
                     l5: {
                        AttributeException ex3;
                        l6: {
                           boolean matches;
                           Attribute2[] markerCopy;
                           l7: {
                              l8: {
                                 AttributeException ex4;
                                 l9: {
                                    try {
                                       if (false) {
                                          throw (AttributeException) null;
                                       }
                                       // Type checks run in this order: CodeAttribute2,
                                       // ConstantInstruction, CipherBackedText, ClassSource,
                                       // CodeAttribute, StringPoolEntry2. The first match prints
                                       // its form and ends the pass, and an attribute matching
                                       // none gets the generic line. An object that is an instance
                                       // of two of these types is printed only by the earlier
                                       // check.
                                       matches = attribute instanceof CodeAttribute2;
                                       markerCopy = marker;
                                       // The sign tests on key parts, here and further down, jump
                                       // past parts of the chain; the printing paths run when they
                                       // fall through.
                                       if (keyShort < 0) {
                                          break l7;
                                       }
                                       if (markerCopy != null) {
                                          break l8;
                                       }
                                       if (!matches) {
                                          break l9;
                                       }
                                    } catch (AttributeException e) {
                                       throw wrap(e);
                                    }
                                    // Code attribute: a header with its name and runtime class, a
                                    // line with max stack, max locals and code length, then its
                                    // nested attributes between two label lines, dumped by
                                    // recursion with the nested key and the same kind.
                                    CodeAttribute2 code = (CodeAttribute2)attribute;
                                    try {
                                       if (false) {
                                          throw (AttributeException) null;
                                       }
                                       writer.println(decrypt(8498, 0x59840003e3d9f600L ^ key) + attribute.getName()
                                             + decrypt(26102, 0xabf5dd49b2732cfL ^ key) + attribute.getClass().getName());
                                       writer.println(decrypt(5643, 0x5528c6af9723c136L ^ key) + code.getMaxStack()
                                             + decrypt(14135, 0x71ac1a0e5560600fL ^ key) + code.getMaxLocals()
                                             + decrypt(13363, 0x653ea2a521aee314L ^ key) + code.getCodeLength()
                                             + decrypt(29773, 0x1c4000f3860a236cL ^ key));
                                       writer.println(decrypt(5971, 0x746897610ec84078L ^ key));
                                       writeAttributes(code.getAttributes(), writer, (char)nestedHigh, nestedMid, (short)nestedLow, kind);
                                       writer.println(decrypt(28776, 0x1e35cd5df8d7a748L ^ key));
                                       markerCheck = marker;
                                       if (keyShort < 0) {
                                          break l2;
                                       }
                                       if (markerCheck == null) {
                                          break l3;
                                       }
                                    } catch (AttributeException e) {
                                       ex4 = e;
                                       throw wrap(ex4);
                                    }
                                 }
                                 try {
                                    if (false) {
                                       throw (AttributeException) null;
                                    }
                                    // Not a CodeAttribute2, so the next check is
                                    // ConstantInstruction; control then moves on with markerCopy
                                    // refreshed.
                                    matches = attribute instanceof ConstantInstruction;
                                    break l8;
                                 } catch (AttributeException e) {
                                    ex4 = e;
                                 }
                                 throw wrap(ex4);
                              }
                              try {
                                 if (false) {
                                    throw (AttributeException) null;
                                 }
                                 markerCopy = marker;
                              } catch (AttributeException e) {
                                 ex3 = e;
                                 break l6;
                              }
                           }
                           AttributeException ex4;
                           l10: {
                              AttributeException ex5;
                              l11: {
                                 AttributeException ex6;
                                 l12: {
                                    l13: {
                                       l14: {
                                          try {
                                             if (false) {
                                                throw (AttributeException) null;
                                             }
                                             if (keyInt < 0) {
                                                break l13;
                                             }
                                             if (markerCopy != null) {
                                                break l14;
                                             }
                                             try {
                                                if (false) {
                                                   throw (AttributeException) null;
                                                }
                                                if (matches) {
                                                   try {
                                                      if (false) {
                                                         throw (AttributeException) null;
                                                      }
                                                      // ConstantInstruction matches, and CipherBackedText
                                                      // matches further down, print as a label followed by
                                                      // toString.
                                                      writer.println(decrypt(1214, 0x77591cd84b8c538fL ^ key)
                                                            + attribute.toString());
                                                      markerCheck = marker;
                                                      if (keyInt < 0) {
                                                         break l2;
                                                      }
                                                      if (markerCheck == null) {
                                                         break l3;
                                                      }
                                                   } catch (AttributeException e) {
                                                      ex1 = e;
                                                      break l4;
                                                   }
                                                }
                                             } catch (AttributeException e) {
                                                ex2 = e;
                                                break l5;
                                             }
                                          } catch (AttributeException e) {
                                             ex3 = e;
                                             break l6;
                                          }
                                          try {
                                             if (false) {
                                                throw (AttributeException) null;
                                             }
                                             // Not a ConstantInstruction, so the next check is
                                             // CipherBackedText.
                                             matches = attribute instanceof CipherBackedText;
                                          } catch (AttributeException e) {
                                             ex1 = e;
                                             break l4;
                                          }
                                       }
                                       try {
                                          if (false) {
                                             throw (AttributeException) null;
                                          }
                                          markerCopy = marker;
                                       } catch (AttributeException e) {
                                          ex6 = e;
                                          break l12;
                                       }
                                    }
                                    AttributeException ex7;
                                    l15: {
                                       AttributeException ex8;
                                       l16: {
                                          AttributeException ex9;
                                          l17: {
                                             l18: {
                                                l19: {
                                                   try {
                                                      if (false) {
                                                         throw (AttributeException) null;
                                                      }
                                                      if (keyInt <= 0) {
                                                         break l18;
                                                      }
                                                      if (markerCopy != null) {
                                                         break l19;
                                                      }
                                                      try {
                                                         if (false) {
                                                            throw (AttributeException) null;
                                                         }
                                                         if (matches) {
                                                            try {
                                                               if (false) {
                                                                  throw (AttributeException) null;
                                                               }
                                                               writer.println(decrypt(1454, 0x46561f2f8e6a528bL ^ key)
                                                                     + attribute.toString());
                                                               markerCheck = marker;
                                                               if (keyInt <= 0) {
                                                                  break l2;
                                                               }
                                                               if (markerCheck == null) {
                                                                  break l3;
                                                               }
                                                            } catch (AttributeException e) {
                                                               ex4 = e;
                                                               break l10;
                                                            }
                                                         }
                                                      } catch (AttributeException e) {
                                                         ex5 = e;
                                                         break l11;
                                                      }
                                                   } catch (AttributeException e) {
                                                      ex6 = e;
                                                      break l12;
                                                   }
                                                   try {
                                                      if (false) {
                                                         throw (AttributeException) null;
                                                      }
                                                      // Not a CipherBackedText, so the next check is
                                                      // ClassSource.
                                                      matches = attribute instanceof ClassSource;
                                                   } catch (AttributeException e) {
                                                      ex4 = e;
                                                      break l10;
                                                   }
                                                }
                                                try {
                                                   if (false) {
                                                      throw (AttributeException) null;
                                                   }
                                                   markerCopy = marker;
                                                } catch (AttributeException e) {
                                                   ex9 = e;
                                                   break l17;
                                                }
                                             }
                                             AttributeException ex10;
                                             l20: {
                                                AttributeException ex11;
                                                l21: {
                                                   AttributeException ex12;
                                                   l22: {
                                                      AttributeException ex13;
                                                      l23: {
                                                         l24: {
                                                            l25: {
                                                               try {
                                                                  if (false) {
                                                                     throw (AttributeException) null;
                                                                  }
                                                                  if (keyInt < 0) {
                                                                     break l24;
                                                                  }
                                                                  if (markerCopy != null) {
                                                                     break l25;
                                                                  }
                                                                  try {
                                                                     if (false) {
                                                                        throw (AttributeException) null;
                                                                     }
                                                                     if (matches) {
                                                                        try {
                                                                           if (false) {
                                                                              throw (AttributeException) null;
                                                                           }
                                                                           // A ClassSource is disassembled by OpcodePrinter
                                                                           // between two label lines, writing to the same
                                                                           // writer.
                                                                           writer.println(decrypt(576, 0x44e0c6323fa15562L ^ key));
                                                                           OpcodePrinter.disassemble((ClassSource)attribute, (short)disassembleHigh, (char)disassembleMid, disassembleLow, writer);
                                                                           writer.println(decrypt(12493, 0x1cd213de839167f7L ^ key));
                                                                           markerCheck = marker;
                                                                           if (keyInt < 0) {
                                                                              break l2;
                                                                           }
                                                                           if (markerCheck == null) {
                                                                              break l3;
                                                                           }
                                                                        } catch (AttributeException e) {
                                                                           ex7 = e;
                                                                           break l15;
                                                                        }
                                                                     }
                                                                  } catch (AttributeException e) {
                                                                     ex8 = e;
                                                                     break l16;
                                                                  }
                                                               } catch (AttributeException e) {
                                                                  ex9 = e;
                                                                  break l17;
                                                               }
                                                               try {
                                                                  if (false) {
                                                                     throw (AttributeException) null;
                                                                  }
                                                                  // Not a ClassSource, so the next check is
                                                                  // CodeAttribute.
                                                                  matches = attribute instanceof CodeAttribute;
                                                               } catch (AttributeException e) {
                                                                  ex7 = e;
                                                                  break l15;
                                                               }
                                                            }
                                                            try {
                                                               if (false) {
                                                                  throw (AttributeException) null;
                                                               }
                                                               markerCopy = marker;
                                                            } catch (AttributeException e) {
                                                               ex13 = e;
                                                               break l23;
                                                            }
                                                         }
                                                         AttributeException ex14;
                                                         l26: {
                                                            Attribute2 entry;
                                                            l27: {
                                                               l28: {
                                                                  try {
                                                                     if (false) {
                                                                        throw (AttributeException) null;
                                                                     }
                                                                     if (markerCopy != null) {
                                                                        break l28;
                                                                     }
                                                                     try {
                                                                        if (false) {
                                                                           throw (AttributeException) null;
                                                                        }
                                                                        if (matches) {
                                                                           try {
                                                                              if (false) {
                                                                                 throw (AttributeException) null;
                                                                              }
                                                                              // A CodeAttribute writes its own debug text between
                                                                              // two labels, using the dump key parts.
                                                                              writer.println(decrypt(2781, 0x2e6700f0cab0ddeaL ^ key));
                                                                              ((CodeAttribute)attribute).writeDebug((short)dumpHigh, (short)dumpMid, dumpLow,
                                                                                    writer);
                                                                              writer.println(decrypt(5903, 0x3cff5ea50892c03bL ^ key));
                                                                              markerCheck = marker;
                                                                              if (keyShort < 0) {
                                                                                 break l2;
                                                                              }
                                                                              if (markerCheck == null) {
                                                                                 break l3;
                                                                              }
                                                                           } catch (AttributeException e) {
                                                                              ex11 = e;
                                                                              break l21;
                                                                           }
                                                                        }
                                                                     } catch (AttributeException e) {
                                                                        ex12 = e;
                                                                        break l22;
                                                                     }
                                                                  } catch (AttributeException e) {
                                                                     ex13 = e;
                                                                     break l23;
                                                                  }
                                                                  try {
                                                                     if (false) {
                                                                        throw (AttributeException) null;
                                                                     }
                                                                     try {
                                                                        if (false) {
                                                                           throw (AttributeException) null;
                                                                        }
                                                                        // With a null marker, entry is tested against
                                                                        // StringPoolEntry2; a non-null marker skips the test
                                                                        // and goes straight to the cast to StringPoolEntry2.
                                                                        entry = attribute;
                                                                        if (marker != null) {
                                                                           break l27;
                                                                        }
                                                                        matches = entry instanceof StringPoolEntry2;
                                                                     } catch (AttributeException e) {
                                                                        ex10 = e;
                                                                        break l20;
                                                                     }
                                                                  } catch (AttributeException e) {
                                                                     ex11 = e;
                                                                     break l21;
                                                                  }
                                                               }
                                                               // An attribute that matched none of the types goes
                                                               // to the generic line.
                                                               if (!matches) {
                                                                  break l26;
                                                               }
                                                               entry = attribute;
                                                            }
                                                            // The pool string is printed first, then parsed as a
                                                            // signature chosen by kind.
                                                            String poolString = ((StringPoolEntry2)entry).readPoolString((short)poolHigh, poolMid, poolLow);
                                                            writer.println(decrypt(26202, 0x5d9c0ccf3e3eb17cL ^ key)
                                                                  + poolString);
                                                            l29: {
                                                               try {
                                                                  // kind 'c' parses a class signature, 'm' a method
                                                                  // signature, and any other kind, 'f' included, a
                                                                  // type signature; e.g. a field attribute fails both
                                                                  // comparisons and reaches parseTypeSignature. If a
                                                                  // parser throws AttributeRegistry, a fixed label
                                                                  // line is printed instead of the parsed one.
                                                                  char kindToMatch = kind;
                                                                  int expectedKind = 'c';
                                                                  String decoded;
                                                                  l30: {
                                                                     l31: {
                                                                        if (marker == null) {
                                                                           AttributeException ex15;
                                                                           if (kindToMatch == expectedKind) {
                                                                              decoded = StringPoolEntry2.parseClassSignature(classHigh, (char)classLow, poolString).toString();
                                                                              try {
                                                                                 if (false) {
                                                                                    throw (AttributeException) null;
                                                                                 }
                                                                                 // On the class branch, a keyShort of zero or less
                                                                                 // skips printing the parsed line.
                                                                                 if (keyShort <= 0) {
                                                                                    break l29;
                                                                                 }
                                                                                 if (marker == null) {
                                                                                    break l30;
                                                                                 }
                                                                              } catch (AttributeException e) {
                                                                                 ex15 = e;
                                                                                 throw wrap(ex15);
                                                                              }
                                                                           }
                                                                           try {
                                                                              if (false) {
                                                                                 throw (AttributeException) null;
                                                                              }
                                                                              kindToMatch = kind;
                                                                              expectedKind = 'm';
                                                                              break l31;
                                                                           } catch (AttributeException e) {
                                                                              ex15 = e;
                                                                           }
                                                                           throw wrap(ex15);
                                                                        }
                                                                     }
                                                                     if (kindToMatch == expectedKind) {
                                                                        decoded = StringPoolEntry2.parseMethodSignature(methodHigh, poolString, methodMid, (char)methodLow).toString();
                                                                        // A char is never below '\0', so this test does not
                                                                        // skip the print.
                                                                        if (keyChar < '\0') {
                                                                           break l29;
                                                                        }
                                                                        // With a non-null marker, the method-signature
                                                                        // result is replaced by a type-signature parse.
                                                                        if (marker != null) {
                                                                           decoded = StringPoolEntry2.parseTypeSignature(poolString, (byte)defaultHigh, defaultLow).toString();
                                                                        }
                                                                     } else {
                                                                        decoded = StringPoolEntry2.parseTypeSignature(poolString, (byte)defaultHigh, defaultLow).toString();
                                                                     }
                                                                  }
                                                                  writer.println(decrypt(19237, 0x4652f06ebde39c1bL ^ key)
                                                                        + decoded);
                                                               } catch (AttributeRegistry e) {
                                                                  writer.println(decrypt(25552, 0x4f5f08b4861934efL ^ key));
                                                               }
                                                            }
                                                            // After a pool entry, the pass ends through break l3
                                                            // when keyShort is positive and marker is null.
                                                            try {
                                                               if (false) {
                                                                  throw (AttributeException) null;
                                                               }
                                                               markerCheck = marker;
                                                               if (keyShort <= 0) {
                                                                  break l2;
                                                               }
                                                               if (markerCheck == null) {
                                                                  break l3;
                                                               }
                                                            } catch (AttributeException e) {
                                                               ex14 = e;
                                                               throw wrap(ex14);
                                                            }
                                                         }
                                                         // Generic line: the name, the length of the array
                                                         // from getData, and the runtime class name.
                                                         try {
                                                            if (false) {
                                                               throw (AttributeException) null;
                                                            }
                                                            writer.println(decrypt(15409, 0x4ecd5062ef68eb12L ^ key)
                                                                  + attribute.getName()
                                                                  + decrypt(18148, 0x23fcc78fd85691d2L ^ key)
                                                                  + attribute.getData((byte)dataHigh, dataLow).length
                                                                  + decrypt(8126, 0x327475c7e3cf488eL ^ key)
                                                                  + attribute.getClass().getName());
                                                            break l3;
                                                         } catch (AttributeException e) {
                                                            ex14 = e;
                                                         }
                                                         throw wrap(ex14);
                                                      }
                                                      // Exception relay: each handler above stores the
                                                      // AttributeException and breaks outward. Each block
                                                      // here throws it again, the catch around it stores
                                                      // the same object one level further out, and the
                                                      // outermost throw reaches the method's catch. wrap
                                                      // returns its argument, so the exception that leaves
                                                      // is the one first thrown.
                                                      try {
                                                         throw wrap(ex13);
                                                      } catch (AttributeException e) {
                                                         ex12 = e;
                                                      }
                                                   }
                                                   try {
                                                      throw wrap(ex12);
                                                   } catch (AttributeException e) {
                                                      ex11 = e;
                                                   }
                                                }
                                                try {
                                                   throw wrap(ex11);
                                                } catch (AttributeException e) {
                                                   ex10 = e;
                                                }
                                             }
                                             throw wrap(ex10);
                                          }
                                          try {
                                             throw wrap(ex9);
                                          } catch (AttributeException e) {
                                             ex8 = e;
                                          }
                                       }
                                       try {
                                          throw wrap(ex8);
                                       } catch (AttributeException e) {
                                          ex7 = e;
                                       }
                                    }
                                    throw wrap(ex7);
                                 }
                                 try {
                                    throw wrap(ex6);
                                 } catch (AttributeException e) {
                                    ex5 = e;
                                 }
                              }
                              try {
                                 throw wrap(ex5);
                              } catch (AttributeException e) {
                                 ex4 = e;
                              }
                           }
                           throw wrap(ex4);
                        }
                        try {
                           throw wrap(ex3);
                        } catch (AttributeException e) {
                           ex2 = e;
                        }
                     }
                     try {
                        throw wrap(ex2);
                     } catch (AttributeException e) {
                        ex1 = e;
                     }
                  }
                  throw wrap(ex1);
               }
               // After index++, marker is copied into markerCheck so that the test below sees it
               // on every path.
               index++;
               markerCheck = marker;
            }
            // A non-null marker ends the loop after this first attribute.
            if (markerCheck != null) {
               break;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Returns its argument unchanged, so throw wrap(e) throws e itself.
    */
   private static Exception wrap(Exception exception) {
      return exception;
   }

   // Decodes modified UTF-8 bytes into a string.
   private static String decodeUtf8(byte[] bytes) {
      // chars is sized to the byte count because each char takes at least one byte; count records
      // how many chars were filled.
      int count = 0;
      char[] chars = new char[bytes.length];

      for(int i = 0; i < chars.length; ++i) {
         int value = 255 & bytes[i];
         // Any byte below 0xC0 becomes a char of the same value, including continuation bytes 0x80
         // to 0xBF that appear without a lead byte.
         if (value < 192) {
            chars[count++] = (char)value;
         } else if (value < 224) {
            // Two-byte form: five bits from the lead and six from the next byte; e.g. 0xC3 0xA9
            // gives (3 << 6) | 0x29 = 233, 'é'. A lead byte in the last position makes bytes[++i]
            // throw ArrayIndexOutOfBoundsException.
            char twoByte = (char)((char)((char)(value & 31) << 6) | (char)(bytes[++i] & 63));
            chars[count++] = twoByte;
         } else if (i < chars.length - 2) {
            char threeByte = (char)((char)((char)(value & 15) << 12) | (char)(bytes[++i] & 63) << 6 | (char)(bytes[++i] & 63));
            chars[count++] = threeByte;
         }
      }

      return new String(chars, 0, count);
   }

   // Decrypts a table entry on first use, keeping one cipher set per thread.
   private static String decrypt(int id, long key) {
      // Any failure, such as a bad key or padding error from doFinal, leaves unchanged through
      // rethrow.
      try {
         // The slot is id XOR the key's low 15 bits XOR 0x25cd; e.g. id 0x25cf with low bits
         // 0x0001 gives 0x0002 ^ 0x0001 = 3. The result must fall between 0 and 26, or the array
         // access throws.
         int index = id ^ (int) (key & 0x7fffL) ^ 0x25cd;
         // Once a slot is filled, it is returned for any later key, so only the first call for a
         // slot uses that call's key.
         if (decryptedStrings[index] == null) {
            Object[] cached;
            try {
               // A Cipher keeps state between init and doFinal, so each thread gets its own set,
               // created on that thread's first miss and reused after.
               Long threadId = Thread.currentThread().getId();
               cached = (Object[]) cipherCache.get(threadId);
               if (cached == null) {
                  cached = new Object[3];
                  cached[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  cached[1] = SecretKeyFactory.getInstance("DES");
                  cached[2] = new IvParameterSpec(new byte[8]);
                  cipherCache.put(threadId, cached);
               }
            } catch (Exception e) {
               // Failure to obtain the DES algorithms is wrapped in a RuntimeException with a
               // fixed message.
               throw new RuntimeException("selrovo/ek", e);
            }
            // Same big-endian unpacking as the static block: byte 0 holds the key's top 8 bits and
            // byte 7 its lowest 8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
               keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory) cached[1]).generateSecret(spec);
            ((Cipher) cached[0]).init(2, secretKey, (IvParameterSpec) cached[2]);
            // ISO-8859-1 turns each char back into the byte it was built from.
            byte[] encrypted = encryptedStrings[index].getBytes("ISO-8859-1");
            decryptedStrings[index] = decodeUtf8(((Cipher) cached[0]).doFinal(encrypted));
         }
         return decryptedStrings[index];
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Throws any throwable without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The unchecked cast to T is erased, so the original throwable is thrown as is. Callers
      // infer T as RuntimeException, which lets checked exceptions pass without a throws clause,
      // and the RuntimeException return type lets them write throw rethrow(e).
      throw (T) thrown;
   }
}
