/*
 * Type-signature node holding a single char. appendTo writes the char raw, toString formats it
 * through TypeUtil.describe, and getType maps it to a TypeInfo with TypeUtil.typeOf.
 */
package selrovo;

public class CharNode extends JavaTypeSignature {
  char value;

  private static final long seed = CachedBitKey.create(-2191031555989647470L, -7913671698203845924L, null)
		.mix(267265654285283L);

  CharNode(char value) {
    this.value = value;
  }

  public CharNode(int k1, int k2, String typeName, int k3) {
		// The three ints are packed into one long (k1 in the high 32 bits, the low 16 bits of k2
		// next, the low 16 bits of k3 last) and XORed with the seed and a constant. The result is
		// split into its top byte, bits 24-55 and its low 24 bits for TypeUtil.expand, and the
		// first char of the returned string becomes the value.
		this(TypeUtil.expand((byte) (int) ((((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48)
				^ seed ^ 0x3a7abd28c5abL) >>> 56),
				(int) ((((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ seed ^ 0x3a7abd28c5abL) << 8 >>> 32),
				typeName,
				(int) ((((long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48) ^ seed ^ 0x3a7abd28c5abL) << 40 >>> 40)).charAt(0));
	}

  public char getValue() {
    return value;
  }

  public TypeInfo getType() {
    return TypeUtil.typeOf(this.value);
  }

  @Override
  public String toString() {
  	long key = seed ^ 0x1045b7570dc2L ^ 0x163123da1f22L;
  	// The key's top 16 bits go in as a char and its low 48 bits as a long.
  	return TypeUtil.describe((char) (int) (key >>> 48), key << 16 >>> 16, Character.toString(this.value));
  }

  @Override
  void appendTo(StringBuffer buf) {
		buf.append(this.value);
	}
}
