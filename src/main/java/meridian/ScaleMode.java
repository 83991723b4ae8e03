/*
 * Plain 1-based int constants used in place of an enum. values() hands out a copy of the private
 * array, so the shared list of modes cannot be altered.
 */
package meridian;

/**
 * How an overlay view that scales with the map is sized: NONE keeps its size at scale 1, MIDDLE
 * keeps the size it has at the maximum zoom and MINIMUM the size it has at the minimum zoom. The
 * values are 1-based.
 */
public final class ScaleMode {
    public static final int NONE = 1;
    public static final int MIDDLE = 2;
    public static final int MINIMUM = 3;

    private static final int[] VALUES = {NONE, MIDDLE, MINIMUM};

    private ScaleMode() {
    }

    public static int[] values() {
        // A clone is returned so that writing into the result leaves VALUES intact.
        return VALUES.clone();
    }
}
