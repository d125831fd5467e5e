/*
 * Sets a reflected field to a value inside a PrivilegedExceptionAction, so the assignment can run
 * under AccessController.doPrivileged. run returns null and lets exceptions from Field.set
 * propagate.
 */
package selrovo;

import java.lang.reflect.Field;
import java.security.PrivilegedExceptionAction;

// Privileged reflective field assignment.
final class FieldSetAction
    implements PrivilegedExceptionAction
{
    final Field field;

    /**
     * Field.set ignores this object when the field is static.
     */
    final Object target;

    final Object value;

    FieldSetAction(Field field, Object target, Object value) {
        this.field = field;
        this.target = target;
        this.value = value;
    }

    @Override
    public Object run()
        throws Exception
    {
        field.set(target, value);
        return null;
    }
}
