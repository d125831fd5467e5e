package selrovo;

import java.lang.reflect.Method;

// An object exported by the remote-method server: the target, its public methods (indexed by
// method id) and its slot in the server's entries vector.
public class MethodBinding {
	public Object target;
	public Method[] methods;
	public int index;
}
