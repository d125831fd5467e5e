package selrovo;

import java.util.Comparator;

final class SeedComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        long key = seed ^ 0xe1a5cba8201L ^ 0x39cc5c88ecfbL;
        int n = (int)(key >>> 32);
        int n2 = (int)((key << 32) >>> 56);
        int n3 = (int)((key << 40) >>> 40);
        FieldInfo ci1 = (FieldInfo)o1;
        FieldInfo ci2 = (FieldInfo)o2;
        return ci1.getName(n, (byte)n2, n3).compareTo(ci2.getName(n, (byte)n2, n3));
    }

    private static final long seed = CachedBitKey.create(-6803384969821983005L, 4903461989088002394L, null).mix(2074329014366L);
}
