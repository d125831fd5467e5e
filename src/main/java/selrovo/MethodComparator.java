package selrovo;

import java.util.Comparator;

/** Orders methods by name, then by descriptor (the order the serialVersionUID digest needs). */
final class MethodComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        long key = seed ^ 0x4b1c6e2f9a37L;
        int n = (int) (key >>> 32);
        int n2 = (int) ((key << 32) >>> 56);
        int n3 = (int) ((key << 40) >>> 40);
        FieldInfo m1 = (FieldInfo) o1;
        FieldInfo m2 = (FieldInfo) o2;
        int byName = m1.getName(n, (byte) n2, n3).compareTo(m2.getName(n, (byte) n2, n3));
        if (byName != 0) {
            return byName;
        }
        return m1.getOwner().getDescriptor().compareTo(m2.getOwner().getDescriptor());
    }

    private static final long seed = CachedBitKey.create(3155017432619288851L, -5408863212297724169L, null).mix(91744527331806L);
}
