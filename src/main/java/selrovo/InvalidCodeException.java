/*
 * Processing exception that only passes its message on to ProcessingException.
 */
package selrovo;

public class InvalidCodeException extends ProcessingException {
  public InvalidCodeException(String message) {
    super(message);
  }
}
