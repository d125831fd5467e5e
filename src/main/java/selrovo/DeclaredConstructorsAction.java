/*
 * Wraps one Class so a privileged action can return its declared constructors, typed as Object.
 */
package selrovo;

import java.security.PrivilegedAction;

final class DeclaredConstructorsAction implements PrivilegedAction
{
	final Class type;
	
	DeclaredConstructorsAction(final Class type) {
		this.type = type;
	}
	
	@Override
	public Object run() {
		return this.type.getDeclaredConstructors();
	}
}
