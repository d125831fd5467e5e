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
            if (limit <= index) {
                String s = new String(buffer).intern();
                PREFIX = s;
                break;
            }
            state = 0;
        }
    }

    public NameDescriptor(ConsCell cons5, int n4, AbstractNode next5) {
        super(cons5, n4, next5);
    }

    public NameDescriptor(int name4, int param4, AbstractNode child5) {
        super(name4, param4, child5);
    }

    @Override
    public String describe(int testName2, int testParam2, int testFlags2) {
        long key = (long) testName2 << 32 | (long) testParam2 << 48 >>> 32 | (long) testFlags2 << 48 >>> 48;
        return PREFIX + this.major + "" + this.minor;
    }

    @Override
    public void accept(short index6, EmptyVisitor results6, long computeDepth6) throws VisitException {
        long key = ((long) index6 << 48 | computeDepth6 << 16 >>> 16) ^ 0xc35c576b626L;
        results6.visitNameDescriptor((char) (int) (key >>> 48), this, key << 16 >>> 16);
    }
}
