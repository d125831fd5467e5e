package selrovo;

import java.io.ObjectInputFilter;
import java.io.Serializable;

// Serializable reference to an object registered on the remote-method server: object index
// plus class name. Written by the server for registered results and by the client for
// Wrappable arguments. Also a static flag holder.
public class NamedCode implements Serializable {

	public int value;
	public String label;

	private static int flagValue = 1;

	// The classes that the call streams of client and server read: this reference, strings, boxed
	// primitives, collections and numbers; any other class in an argument or result is refused.
	static final ObjectInputFilter CALL_FILTER = ObjectInputFilter.Config.createFilter(
			"selrovo.NamedCode;java.lang.*;java.util.*;java.math.*;!*");

	public NamedCode(int value) {
		this(value, null);
	}

	public NamedCode(int value, String label) {
		this.value = value;
		this.label = label;
	}

	public static int checkFlagValue() {
		return flagValue;
	}

	public static void setFlagValue(int value) {
		flagValue = value;
	}
}
