/*
 * Turns the annotation sections of a class file into AnnotationInstance and BaseValue objects by
 * overriding the callbacks of BytecodeReader2. Each callback leaves its product in a field
 * (lastValue, annotation, annotations, parameterAnnotations). The enclosing callback or public
 * parse method reads that field right after the nested read returns, so an instance serves one
 * parse at a time. Byte offsets are passed through every read and returned to the caller. Key
 * arguments for the reader methods are derived from the static seed by XOR with fixed constants.
 */
package selrovo;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class CodeParser extends BytecodeReader2 {
   ConstantPool2 pool;
   /**
    * Result of the last parameterList callback: one annotation array per parameter, in parameter
    * order.
    */
   AnnotationInstance[][] parameterAnnotations;
   AnnotationInstance[] annotations;
   /**
    * Annotation being filled; memberValuePair adds pairs to it, and nestedAnnotation swaps it out
    * and back.
    */
   AnnotationInstance annotation;
   /**
    * Value from the most recent member-value callback; each caller must read it before the next
    * read overwrites it.
    */
   BaseValue lastValue;
   /**
    * Fixed when the class loads; every key in this class is this value XORed with one or more
    * constants.
    */
   private static final long seed = CachedBitKey.create(-5245481846821083334L, 1296714263819977436L, (Class)null).mix(25825310463029L);
   /**
    * Text placed before the tag character in the exception for an unrecognised element tag; set by
    * the static initializer.
    */
   private static final String errorPrefix;

   /**
    * The pool is kept so each value and annotation built here can resolve its constant indexes.
    */
   CodeParser(byte[] bytes, ConstantPool2 pool) {
      super(bytes);
      this.pool = pool;
   }

   /**
    * Returns whatever the parameterList callback last stored; on a fresh instance that is never
    * reached, this is null.
    */
   AnnotationInstance[][] parseParameterAnnotations() throws Exception {
      this.readParameterAnnotations();
      return this.parameterAnnotations;
   }

   AnnotationInstance[] parseAnnotations() throws Exception {
      this.readAnnotations();
      return this.annotations;
   }

   /**
    * Splits the key for the reader into its top 48 bits as a long and its low 16 bits as a char,
    * reads from offset zero and picks the parsed value up from lastValue.
    */
   BaseValue parseMemberValue() throws Exception {
      long partial = seed ^ 0x51564f4effecL;
      long key = partial ^ 0x16d5e45c9546L;
      this.readMemberValue(key >>> 16, (char)((int)(key << 48 >>> 48)), 0);
      return this.lastValue;
   }

   /**
    * Reads one annotation list per parameter into a new array of count slots, carrying each
    * returned offset into the next read; each list is copied out of the annotations field before
    * the next read replaces it. The key parts are bits 32-63, 16-31 and 0-15 of the derived key.
    */
   @Override
   void parameterList(int count, int offset) throws Exception {
      long partial = seed ^ 0x4c86f1c468f0L;
      long key = partial ^ 0x2a91eb94839dL;
      int keyHigh = (int)(key >>> 32);
      int keyMid = (int)(key << 32 >>> 48);
      int keyLow = (int)(key << 48 >>> 48);
      AnnotationInstance[][] groups = new AnnotationInstance[count][];

      for(int index = 0; index < count; ++index) {
         offset = this.readAnnotationList(keyHigh, (short)keyMid, (char)keyLow, offset);
         groups[index] = this.annotations;
      }

      this.parameterAnnotations = groups;
   }

   /**
    * Reads count annotations back to back, taking each finished object from the annotation field;
    * a count of zero stores an empty array and returns the offset unchanged.
    */
   @Override
   int annotationList(short keyHigh, int keyMid, short keyLow, int offset, int count) throws Exception {
      AnnotationInstance[] read = new AnnotationInstance[count];

      for(int index = 0; index < count; ++index) {
         offset = this.readAnnotation(offset);
         read[index] = this.annotation;
      }

      this.annotations = read;
      return offset;
   }

   /**
    * The instance is created before the superclass reads the pairs, so memberValuePair callbacks
    * made during that read attach to it.
    */
   @Override
   int annotationBody(int offset, int typeIndex, int count) throws Exception {
      this.annotation = new AnnotationInstance(typeIndex, this.pool);
      return super.annotationBody(offset, typeIndex, count);
   }

   /**
    * The superclass call must come first: it parses the value and sets lastValue, which is then
    * stored under the name's pool index.
    */
   @Override
   int memberValuePair(int offset, int nameIndex) throws Exception {
      int result = super.memberValuePair(offset, nameIndex);
      this.annotation.putByIndex(nameIndex, this.lastValue);
      return result;
   }

   /**
    * Builds the BaseValue subtype for a constant element tag (B, C, D, F, I, J, S, Z or s) from
    * the pool index; any other tag ends in a RuntimeException made from errorPrefix and the tag.
    */
   @Override
   void constValue(int keyHigh, char keyMid, int tag, char keyLow, int valueIndex) throws Exception {
      // Packs keyHigh into bits 32-63, keyMid into 16-31 and keyLow into 0-15, then splits it
      // again: 1, 2, 3 give 0x0000000100020003 and back 1, 2, 3. The XOR with zero leaves the
      // value unchanged.
      long key = ((long)keyHigh << 32 | (long)keyMid << 48 >>> 32 | (long)keyLow << 48 >>> 48) ^ 0L;
      int superHigh = (int)(key >>> 32);
      int superMid = (int)(key << 32 >>> 48);
      int superLow = (int)(key << 48 >>> 48);
      Attribute2[] attributes = AttributeRegistry.getAttributes();
      ConstantPool2 pool = this.pool;
      Attribute2[] attributeFlags = attributes;
      BaseValue value;

      // Each labelled block ends where the value for the named tag is built
      store: {
         Exception failure;
         unknownTag: {
            tagZ: {
               tagLowerS: {
                  tagS: {
                     tagJ: {
                        tagI: {
                           tagF: {
                              tagD: {
                                 // Each case breaks out to the label whose block ends just before
                                 // its constructor, so 'D' leaves tagD and builds a DoubleValue,
                                 // and 'C' leaves only the switch and builds a CharReference. The
                                 // sign checks on the key parts return early, leaving lastValue
                                 // untouched.
                                 switch(tag) {
                                 case 'B':
                                    value = new ArrayType(valueIndex, pool);
                                    if (keyHigh > 0) {
                                       if (attributeFlags != null) {
                                          break;
                                       }

                                       break store;
                                    }

                                    return;
                                 case 'C':
                                    break;
                                 case 'D':
                                    break tagD;
                                 case 'F':
                                    break tagF;
                                 case 'I':
                                    break tagI;
                                 case 'J':
                                    break tagJ;
                                 case 'S':
                                    break tagS;
                                 case 'Z':
                                    break tagZ;
                                 case 's':
                                    break tagLowerS;
                                 default:
                                    break unknownTag;
                                 }

                                 value = new CharReference(valueIndex, pool);
                                 if (keyHigh < 0) {
                                    return;
                                 }

                                 if (attributeFlags == null) {
                                    break store;
                                 }
                              }

                              value = new DoubleValue(valueIndex, pool);
                              if (keyMid < '\0') {
                                 return;
                              }

                              if (attributeFlags == null) {
                                 break store;
                              }
                           }

                           value = new FloatWriter(valueIndex, pool);
                           if (keyHigh < 0) {
                              return;
                           }

                           if (attributeFlags == null) {
                              break store;
                           }
                        }

                        value = new IntWriter(valueIndex, pool);
                        if (keyMid <= '\0') {
                           return;
                        }

                        if (attributeFlags == null) {
                           break store;
                        }
                     }

                     value = new LongWriter(valueIndex, pool);
                     if (keyMid <= '\0') {
                        return;
                     }

                     if (attributeFlags == null) {
                        break store;
                     }
                  }

                  value = new InnerClassType(valueIndex, pool);
                  if (keyHigh <= 0) {
                     return;
                  }

                  if (attributeFlags == null) {
                     break store;
                  }
               }

               value = new StringWriter(valueIndex, pool);
               if (keyHigh < 0) {
                  return;
               }

               if (attributeFlags == null) {
                  break store;
               }
            }

            value = new BooleanValue(valueIndex, pool);
            try {
               if (keyLow < '\0') {
                  return;
               }

               if (attributeFlags == null) {
                  break store;
               }
            } catch (Exception caught) {
               failure = caught;
               throw unwrap(failure);
            }
         }

         // An unrecognised tag reaches this point; the exception is caught and thrown again
         // through unwrap, which returns it unchanged.
         try {
            throw new RuntimeException(errorPrefix + tag);
         } catch (Exception caught) {
            failure = caught;
         }

         throw unwrap(failure);
      }

      // Reached only by break store, so a value is stored only on the branches that jump here.
      this.lastValue = value;
      super.constValue(superHigh, (char)superMid, tag, (char)superLow, valueIndex);
   }

   @Override
   void enumConstValue(int offset, int typeIndex, int nameIndex) throws Exception {
      this.lastValue = new NamedReference(typeIndex, nameIndex, this.pool);
      super.enumConstValue(offset, typeIndex, nameIndex);
   }

   @Override
   void classInfoValue(int offset, int classIndex) throws Exception {
      this.lastValue = new PrimitiveClassResolver(classIndex, this.pool);
      super.classInfoValue(offset, classIndex);
   }

   /**
    * The inner annotation body replaces the annotation field, so the outer one is saved first. It
    * is restored after the inner one is wrapped in a ClassType, so later pairs of the outer
    * annotation still go to it.
    */
   @Override
   int nestedAnnotation(int offset) throws Exception {
      AnnotationInstance saved = this.annotation;
      int result = super.nestedAnnotation(offset);
      this.lastValue = new ClassType(this.annotation, this.pool);
      this.annotation = saved;
      return result;
   }

   /**
    * Collects each element from lastValue in turn, then replaces lastValue with the composite so
    * the caller sees the whole array rather than its last element. Zero elements give an empty
    * child array.
    */
   @Override
   int arrayValue(int offset, int count) throws Exception {
      long partial = seed ^ 0x3328a6eb37e8L;
      long key = partial ^ 0x74ab0df95d42L;
      long keyHigh = key >>> 16;
      int keyLow = (int)(key << 48 >>> 48);
      CompositeWriter composite = new CompositeWriter(this.pool);
      BaseValue[] children = new BaseValue[count];

      for(int index = 0; index < count; ++index) {
         offset = this.readMemberValue(keyHigh, (char)keyLow, offset);
         children[index] = this.lastValue;
      }

      composite.setChildren(children);
      this.lastValue = composite;
      return offset;
   }

   private static Exception unwrap(Exception exception) {
      return exception;
   }

   /**
    * Decodes one-, two- and three-byte UTF-8 style sequences: 0xC3 0xA9 gives (3 << 6) | 0x29 =
    * 0xE9, and 0xE2 0x82 0xAC gives 0x20AC. Lead bytes below 0xC0 are copied as one char, and a
    * three-byte lead with fewer than two bytes after it is skipped.
    */
   private static String decodeUtf8(byte[] bytes) {
      int count = 0;
      int length;
      char[] chars = new char[length = bytes.length];

      for(int index = 0; index < length; ++index) {
         int lead = 255 & bytes[index];
         if (lead < 192) {
            chars[count++] = (char)lead;
         } else if (lead < 224) {
            char high = (char)((char)(lead & 31) << 6);
            char combined = (char)(high | (char)(bytes[++index] & 63));
            chars[count++] = combined;
         } else if (index < length - 2) {
            char high = (char)((char)(lead & 15) << 12);
            char middle = (char)(high | (char)(bytes[++index] & 63) << 6);
            char combined = (char)(middle | (char)(bytes[++index] & 63));
            chars[count++] = combined;
         }
      }

      return new String(chars, 0, count);
   }

   /**
    * Throws any Throwable without declaring it, since the cast to T is unchecked; the return type
    * lets callers write throw rethrow(x) so the compiler sees the path end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   static {
      // Decrypts the embedded text with DES/CBC, PKCS5 padding and an all-zero IV; mode 2 is
      // Cipher.DECRYPT_MODE. Any failure is rethrown, so the class fails to initialise.
      try {
         long key = seed ^ 0x44165b6e61acL;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         // Spread the 64-bit key over eight bytes, most significant first
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int index = 1; index < 8; ++index) {
            // Shifts byte number index to the top and back down: for 0x0102030405060708, index 3
            // gives 0x04.
            keyBytes[index] = (byte)((int)(key << index * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         errorPrefix = decodeUtf8(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }
}
