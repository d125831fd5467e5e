/*
 * Unchecked exception with a message, rethrown unchanged by catch blocks here.
 */
package selrovo;

public class DecodeException extends RuntimeException {
   public DecodeException(String message) {
      super(message);
   }
}
