/*
 * Turns a ClassNotFoundException into a NoClassDefFoundError that keeps its message but not the
 * exception as cause.
 */
package selrovo;

public class ClassNotFoundWrapper {
   public static NoClassDefFoundError toNoClassDefFoundError(ClassNotFoundException exception) {
      return new NoClassDefFoundError(exception.getMessage());
   }
}
