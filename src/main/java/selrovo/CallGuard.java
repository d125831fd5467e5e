package selrovo;

// Static flag holder used by RemoteMethodServer (the remote reference itself is NamedCode).
public class CallGuard {

	private static int invocationFlag;
	private static int lookupFlag = 1;

	public static int invocationFlag() {
		return invocationFlag;
	}

	public static int lookupFlag() {
		return lookupFlag;
	}
}
