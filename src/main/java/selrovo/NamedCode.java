package selrovo;

import java.io.Serializable;

// Serializable reference to an object registered on the remote-method server: object index
// plus class name. Written by the server for registered results and by the client for
// Wrappable arguments. Also a static flag holder.
public class NamedCode implements Serializable {

	public int value;
	public String label;

	private static int flagValue = 1;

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

	public static void setFlagValue(int v) {
		flagValue = v;
	}
}
