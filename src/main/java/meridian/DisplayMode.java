/*
 * Plain 1-based int constants used in place of an enum. values() gives callers a fresh copy, so
 * the shared array cannot be changed from outside.
 */
package meridian;

/**
 * When the destination popup of a route is shown: always, never, or only when the destination
 * placemark has a description. The values are 1-based.
 */
public final class DisplayMode {
    public static final int ALWAYS = 1;
    public static final int NEVER = 2;
    public static final int WITH_DESCRIPTION = 3;
    public static final int DEFAULT = ALWAYS;

    private static final int[] VALUES = {ALWAYS, NEVER, WITH_DESCRIPTION};

    private DisplayMode() {
    }

    public static int[] values() {
        // A clone is returned so that writing into the result leaves VALUES intact.
        return VALUES.clone();
    }
}
