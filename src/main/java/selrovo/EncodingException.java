/*
 * Checked exception type carrying no message, cause or extra state.
 */
package selrovo;

class EncodingException extends Exception {
	EncodingException() {
	}
}
