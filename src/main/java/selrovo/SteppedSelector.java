/*
 * Pairs a source binding with a depth: resolve looks up the name that arrayName builds from the
 * source type's name and the depth, and step removes one depth level until the source itself is
 * returned. matches accepts other cursors by comparing them with the OBJECT, CLONEABLE and
 * SERIALIZABLE types or by depth, and otherwise delegates to the source's addOrMerge. A shared
 * seed supplies both the key in matches and the DES key that decrypts scan's message.
 */
package selrovo;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class SteppedSelector extends Cursor {
   private BindingNode source;
   private int depth;
   /**
    * Used twice, XORed with different constants in matches and in the static initializer.
    */
   private static final long seed = CachedBitKey.create(-5923419126400606992L, 6120232634782360988L, null).mix(89878019623986L);
   private static final String unsupportedMessage;

   public SteppedSelector(BindingNode source, int depth) {
      super(null);
      this.source = source;
      this.depth = depth;
   }

   @Override
   public TypeInfo resolve() {
      TypeInfo type;
      if ((type = this.source.resolve()) == null) {
         return null;
      } else {
         ClassHolder context;
         if ((context = type.getContext()) == null) {
            context = ClassHolder.getDefault();
         }
         String name = arrayName(type.getName2(), this.depth);

         try {
            return context.lookup(name);
         } catch (LoaderException e) {
            throw new RuntimeException(e);
         }
      }
   }

   @Override
   boolean hasPending() {
      return this.source.hasPending();
   }

   @Override
   public int getDepth() {
      return this.depth;
   }

   @Override
   public Cursor step() {
      // Depth 1 unwraps to the source; deeper selectors keep the same source, so depth 3 steps to
      // 2, then 1, then the source.
      if (this.depth == 1) {
         return this.source;
      }
      return new SteppedSelector(this.source, this.depth - 1);
   }

   @Override
   public int getWidth() {
      return 1;
   }

   @Override
   public boolean isTerminal() {
      return true;
   }

   @Override
   public boolean scan(Cursor other, int k1, char k2, char k3) {
      long key = (long)k1 << 32 | (long)k2 << 48 >>> 32 | (long)k3 << 48 >>> 48;
      throw new UnsupportedOperationException(unsupportedMessage);
   }

   @Override
   public boolean isRoot() {
      return true;
   }

   public boolean matches(Cursor other) {
      // split into the key parts passed on to addOrMerge
      long key = seed ^ 0x2563ec86ed82L ^ 0x7b490a8032fdL;
      int keyHigh = (int)(key >>> 32);
      int keyMid = (int)(key << 32 >>> 48);
      int keyLow = (int)(key << 48 >>> 48);
      int mode = OperandStack.getMode();
      // In a nonzero mode this first test is the only gate: only a cursor resolving to OBJECT can
      // go on.
      boolean candidate = isSame(other.resolve(), Cursor.OBJECT.resolve());
      if (mode == 0) {
         if (candidate) {
            return true;
         }

         if (isSame(other.resolve(), Cursor.CLONEABLE.resolve())) {
            return true;
         }

         if (isSame(other.resolve(), Cursor.SERIALIZABLE.resolve())) {
            return true;
         }

         // Mode 0 accepts the three base types outright; any other cursor must be terminal to go
         // on.
         candidate = other.isTerminal();
      }

      if (!candidate) {
         return false;
      }

      Cursor component = componentOf(other);
      int otherDepth = other.getDepth();
      // With this depth 2 and other depth 3, mode 0 fails here, while other modes fall through to
      // addOrMerge.
      if (mode == 0 && otherDepth > this.depth) {
         return false;
      }

      // A shallower other has its component compared with the base types instead of being merged:
      // mode 0 accepts all three, other modes only OBJECT.
      if (otherDepth < this.depth) {
         boolean componentMatch = isSame(component.resolve(), Cursor.OBJECT.resolve());
         if (mode != 0) {
            return componentMatch;
         }

         if (componentMatch) {
            return true;
         }

         if (isSame(component.resolve(), Cursor.CLONEABLE.resolve())) {
            return true;
         }

         return isSame(component.resolve(), Cursor.SERIALIZABLE.resolve());
      }

      // Equal depths, or a deeper other outside mode 0, are settled by the source using the key
      // parts and the component.
      return this.source.addOrMerge(keyHigh, keyMid, (short)keyLow, component);
   }

   @Override
   public boolean equals(Object other) {
      if (other instanceof SteppedSelector) {
         SteppedSelector selector = (SteppedSelector)other;

         if (!this.source.equals(selector.source)) {
            return false;
         }

         if (this.depth != selector.depth) {
            return false;
         }

         return true;
      } else {
         return false;
      }
   }

   @Override
   public String toString() {
      return arrayName(this.source.toString(), this.depth);
   }

   private static String decodeBytes(byte[] bytes) {
      int count = 0;
      int length;
      char[] chars = new char[length = bytes.length];

      for(int i = 0; i < length; i++) {
         int value;
         // Bytes below 192 become one char, leads from 192 to 223 join with the next byte's low
         // six bits, and higher leads take two following bytes or are dropped when fewer than two
         // remain.
         if ((value = 255 & bytes[i]) < 192) {
            chars[count++] = (char)value;
         } else if (value < 224) {
            char high = (char)((char)(value & 31) << 6);
            i++;
            chars[count++] = (char)(high | (char)(bytes[i] & 63));
         } else if (i < length - 2) {
            char high = (char)((char)(value & 15) << 12);
            i++;
            char mid = (char)(high | (char)(bytes[i] & 63) << 6);
            i++;
            chars[count++] = (char)(mid | (char)(bytes[i] & 63));
         }
      }

      return new String(chars, 0, count);
   }

   static {
      try {
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         long key = seed ^ 0x713bd35d9ceL;
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, so the stored bytes are decrypted and then passed to
         // decodeBytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         unsupportedMessage = decodeBytes(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
