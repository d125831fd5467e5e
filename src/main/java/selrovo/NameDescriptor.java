/*
 * Represents a typed node whose description is a fixed prefix followed by its major and minor
 * values, and accept hands the node to the visitor's visitNameDescriptor. PREFIX is built once in
 * the static block by XORing each char of a literal with a mask and a salt chosen by position.
 */
package selrovo;

public class NameDescriptor extends TypedNode {

    private static final String PREFIX;

    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        int remaining = length;
        char[] buffer = chars;
        int mask = 120;
        int state;
        // state 0 transforms the char at index; state 1 checks whether every char has been
        // handled.
        if (length <= 1) {
            state = 0;
        } else {
            state = 1;
        }
        // each char is xored with the mask and a salt picked by its position
        while (true) {
            if (state == 0) {
                int currentMask = mask;
                char[] target = buffer;
                int position = index;
                while (true) {
                    char[] out = target;
                    int outPosition = position;
                    int outMask = currentMask;
                    char c = target[position];
                    int salt;
                    // The salt repeats every seven positions, so index 8 uses the same salt as
                    // index 1.
                    switch (index % 7) {
                        case 0:
                            salt = 40;
                            break;
                        case 1:
                            salt = 122;
                            break;
                        case 2:
                            salt = 19;
                            break;
                        case 3:
                            salt = 50;
                            break;
                        case 4:
                            salt = 19;
                            break;
                        case 5:
                            salt = 61;
                            break;
                        default:
                            salt = 115;
                            break;
                    }
                    out[outPosition] = (char) (c ^ (outMask ^ salt));
                    index++;
                    // mask is 120 and never changes, so the inner loop always handles exactly one
                    // char per pass.
                    if (mask != 0) {
                        break;
                    }
                    currentMask = mask;
                    target = buffer;
                    position = mask;
                }
                state = 1;
                continue;
            }
            int limit = remaining;
            // Once index reaches the length, the transformed chars become the interned PREFIX.
            if (limit <= index) {
                String s = new String(buffer).intern();
                PREFIX = s;
                break;
            }
            state = 0;
        }
    }

    public NameDescriptor(ConsCell typeName, int dims, AbstractNode expr) {
        super(typeName, dims, expr);
    }

    public NameDescriptor(int typeTag, int dims, AbstractNode expr) {
        super(typeTag, dims, expr);
    }

    @Override
    public String describe(int k1, int k2, int k3) {
        long key = (long) k1 << 32 | (long) k2 << 48 >>> 32 | (long) k3 << 48 >>> 48;
        // The empty literal in the middle keeps major and minor as two separate parts of the text.
        return PREFIX + this.major + "" + this.minor;
    }

    @Override
    public void accept(short keyHigh, EmptyVisitor visitor, long keyLow) throws VisitException {
        // keyHigh fills the top 16 bits and keyLow the low 48; after the XOR, the top 16 bits go
        // to the visitor as a char and the low 48 bits as a long.
        long key = ((long) keyHigh << 48 | keyLow << 16 >>> 16) ^ 0xc35c576b626L;
        visitor.visitNameDescriptor((char) (int) (key >>> 48), this, key << 16 >>> 16);
    }
}
