/*
 * Field record whose handler node starts as null, can be set later through setHandler, and is
 * returned by the overridden getHandler. The constructor passes the superclass an int and two
 * shorts sliced from one seed-derived long.
 */
package selrovo;

public class BoundElement extends FieldInfo {
    private AbstractNode handler = null;
    private static final long seed = CachedBitKey.create(6968001927552918425L, -7408517036397139658L, null).mix(101964978033141L);

    BoundElement(TypeInfo fieldType, String name, TypeInfo declaring) throws ProcessingException {
        // The same long supplies all three values: its high 32 bits, bits 16-31, and its low 16
        // bits.
        super((int) ((seed ^ 0x46ff8e6be410L ^ 0x3d9b7898da56L) >>> 32), fieldType, (short) ((int) ((seed ^ 0x46ff8e6be410L ^ 0x3d9b7898da56L) << 32 >>> 48)), name, (short) ((int) ((seed ^ 0x46ff8e6be410L ^ 0x3d9b7898da56L) << 48 >>> 48)), declaring);
    }

    protected void setHandler(AbstractNode handler) {
        this.handler = handler;
    }

    @Override
    protected AbstractNode getHandler() {
        return this.handler;
    }
}
