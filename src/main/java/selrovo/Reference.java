package selrovo;

public abstract class Reference extends Expr {
	public abstract void visit(short s, short s2, int i, Expr expr);

	@Override
	public int arity() {
		return 7;
	}

	@Override
	public int transform(short s, ConstantPool2 constantpool, int paramInt2, short s1) {
		long long1 = ((long) s << 48 | (long) paramInt2 << 32 >>> 16 | (long) s1 << 48 >>> 48);
		long1 ^= 0xAEA689BFACL;
		return constantpool.add(render(
				(char) (int) (long1 >>> 48), (char) (int) (long1 << 16 >>> 48), (int) (long1 << 32 >>> 32)));
	}

	@Override
	public boolean matches(int key, byte paramByte, Expr expr, int paramInt) {
		long long1 = ((long) key << 32 | (long) paramByte << 56 >>> 32
				| (long) paramInt << 40 >>> 40);
		long1 ^= 0x4E4112942284L;
		int key2 = (int) (long1 >>> 48);
		int key3 = (int) (long1 << 16 >>> 48);
		int key4 = (int) (long1 << 32 >>> 32);
		String s = render((char) key2, (char) key3, key4);
		String s2 = expr.render((char) key2, (char) key3, key4);
		return s.equals(s2);
	}
}
