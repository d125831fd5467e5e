/*
 * Gives each thread its own Counter through initialValue, and enter, leave and depth work on the
 * calling thread's Counter. label is a single static value shared by all threads and starts empty.
 */
package selrovo;

public class NestingCounter extends ThreadLocal {
   @Override
   protected synchronized Object initialValue() {
      return new Counter();
   }

   public void leave() {
      ((Counter)this.get()).leave();
   }

   public void enter() {
      ((Counter)this.get()).enter();
   }

   public int depth() {
      return ((Counter)this.get()).depth();
   }

   public static void setLabel(String newLabel) {
      label = newLabel;
   }

   public static String getLabel() {
      return label;
   }

   private static String label;

   static {
      if (getLabel() == null) {
         setLabel("");
      }

   }
}
