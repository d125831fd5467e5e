package selrovo;

/**
 * The per-class key factory the obfuscator left behind: it folds two seeds and a salt into one long.
 * It decodes nothing; the classes keep the value as their packed key.
 */
public final class CachedBitKey {

    private final long seed;

    private CachedBitKey(long high, long low) {
        this.seed = high ^ Long.rotateLeft(low, 17);
    }

    public static CachedBitKey create(long high, long low, Class<?> owner) {
        return new CachedBitKey(high, low);
    }

    public static CachedBitKey createMutable(long high, long low, Class<?> owner) {
        return create(high, low, owner);
    }

    public static CachedBitKey getInstance(long high, long low, Class<?> owner) {
        return create(high, low, owner);
    }

    public long mix(long salt) {
        return seed ^ salt;
    }

    public long extract(long salt) {
        return mix(salt);
    }

    public long derive(long salt) {
        return mix(salt);
    }

    public long deriveKey(long salt) {
        return mix(salt);
    }

    public long getKey(long salt) {
        return mix(salt);
    }

    public long createKey(long salt) {
        return mix(salt);
    }
}
