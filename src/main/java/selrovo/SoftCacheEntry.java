/*
 * Soft reference that also holds a key object and is registered with a queue, so code polling the
 * queue after the referent is cleared can still see which key the entry stood for. Instances come
 * only from create, which returns null instead of an entry when the referent is null.
 */
package selrovo;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

class SoftCacheEntry extends SoftReference {
   /**
    * Held strongly, unlike the referent, so it stays available after the referent is cleared.
    */
   public Object key;

   private SoftCacheEntry(Object key, Object referent, ReferenceQueue queue) {
      super(referent, queue);
      this.key = key;
   }

   private static SoftCacheEntry createIfPresent(Object key, Object referent, ReferenceQueue queue) {
      try {
         // A null referent yields no entry at all rather than a reference that is empty from the
         // start.
         if (referent == null) {
            return null;
         }
      } catch (DecodeException e) {
         throw unwrap(e);
      }

      return new SoftCacheEntry(key, referent, queue);
   }

   static SoftCacheEntry create(Object key, Object referent, ReferenceQueue queue) {
      return createIfPresent(key, referent, queue);
   }

   private static DecodeException unwrap(DecodeException exception) {
      return exception;
   }
}
