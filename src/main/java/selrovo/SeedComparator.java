/*
 * Orders FieldInfo objects by the names they return, using name-lookup arguments derived from a
 * class-wide seed; other object types cause a ClassCastException.
 */
package selrovo;

import java.util.Comparator;

final class SeedComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        // Split into the top 32 bits, the next 8 bits as a byte, and the low 24 bits.
        long key = seed ^ 0xe1a5cba8201L ^ 0x39cc5c88ecfbL;
        int nameHigh = (int)(key >>> 32);
        int nameMid = (int)((key << 32) >>> 56);
        int nameLow = (int)((key << 40) >>> 40);
        FieldInfo field1 = (FieldInfo)o1;
        FieldInfo field2 = (FieldInfo)o2;
        return field1.getName(nameHigh, (byte)nameMid, nameLow).compareTo(field2.getName(nameHigh, (byte)nameMid, nameLow));
    }

    private static final long seed = CachedBitKey.create(-6803384969821983005L, 4903461989088002394L, null).mix(2074329014366L);
}
