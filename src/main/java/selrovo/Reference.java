/*
 * An abstract expression whose transform and matches both go through render, using parts sliced
 * from their packed arguments after an XOR with a fixed value; subclasses supply visit and the
 * rendering.
 */
package selrovo;

public abstract class Reference extends Expr {
	public abstract void visit(short k1, short k2, int k3, Expr expr);

	@Override
	public int arity() {
		// Every subclass reports arity 7 unless it overrides this method.
		return 7;
	}

	@Override
	public int transform(short k1, ConstantPool2 pool, int k2, short k3) {
		// k1, k2 and k3 are packed, XORed, and then sliced as two 16-bit chars and a 32-bit int
		// for render; the value pool.add returns for the rendered text is the result.
		long packed = ((long) k1 << 48 | (long) k2 << 32 >>> 16 | (long) k3 << 48 >>> 48);
		packed ^= 0xAEA689BFACL;
		return pool.add(render(
				(char) (int) (packed >>> 48), (char) (int) (packed << 16 >>> 48), (int) (packed << 32 >>> 32)));
	}

	@Override
	public boolean matches(int k1, byte k2, Expr expected, int k3) {
		long packed = ((long) k1 << 32 | (long) k2 << 56 >>> 32
				| (long) k3 << 40 >>> 40);
		packed ^= 0x4E4112942284L;
		int renderHigh = (int) (packed >>> 48);
		int renderMid = (int) (packed << 16 >>> 48);
		int renderLow = (int) (packed << 32 >>> 32);
		// Both expressions are rendered with the same three parts, so a match means their rendered
		// strings are equal under String.equals.
		String name = render((char) renderHigh, (char) renderMid, renderLow);
		String expectedName = expected.render((char) renderHigh, (char) renderMid, renderLow);
		return name.equals(expectedName);
	}
}
