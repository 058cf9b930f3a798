/*
 * Adds a level and a flag to the CacheKey identity, so keys that differ only in those two fields
 * hash and compare as different.
 */
package unnamed;

/**
 * Cache key extended with a level and a flag
 */
final class FlaggedKey extends CacheKey {

    /**
     * Cache key level
     */
    int level;

    /**
     * Cache key flag
     */
    boolean flag;

    public FlaggedKey(String name, int width, int height, int alpha, boolean flag, int level) {
        super(name, width, height, alpha);
        this.flag = flag;
        this.level = level;
    }

    /**
     * Mixes both extra fields into the parent hash with the 31 multiplier; the flag adds 1231 or
     * 1237, the same constants Boolean.hashCode uses.
     */
    public final int hashCode() {
        int result = super.hashCode();
        result = 31 * result + this.level;
        result = 31 * result + (this.flag ? 1231 : 1237);
        return result;
    }

    public final boolean equals(Object otr) {
        if (this == otr) return true;
        if (!super.equals(otr)) return false;
        // The exact class check keeps a plain CacheKey with equal parent fields from matching this
        // key.
        if (this.getClass() != otr.getClass()) return false;
        FlaggedKey other = (FlaggedKey) otr;
        if (this.level != other.level) return false;
        if (this.flag != other.flag) return false;
        return true;
    }
}
