/*
 * Plain 1-based int constants used in place of an enum. values() hands out a copy of the private
 * array, so callers can iterate or modify it without affecting other callers.
 */
package meridian;

/**
 * Where an overlay view sits relative to its point: centred on it, standing on it (a pin or
 * pointer), hanging below it, or offset by the view's own anchor. The values are 1-based.
 */
public final class MarkerStyle {
    public static final int CENTER = 1;
    public static final int BOTTOM = 2;
    public static final int TOP = 3;
    public static final int ANCHOR = 4;

    private static final int[] VALUES = {CENTER, BOTTOM, TOP, ANCHOR};

    private MarkerStyle() {
    }

    public static int[] values() {
        // A clone is returned so that writing into the result leaves VALUES intact.
        return VALUES.clone();
    }
}
