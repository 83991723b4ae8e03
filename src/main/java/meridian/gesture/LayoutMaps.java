/*
 * Turns marker position and scale mode constants into the small case numbers that
 * TileOverlay.findViewAt switches on, filling both lookup tables once in a static initializer.
 */
package meridian.gesture;

import meridian.MarkerStyle;
import meridian.ScaleMode;

/**
 * Maps the marker position and scale mode constants to the case numbers used by TileOverlay.
 */
final class LayoutMaps {
    /**
     * Each constant is used as a 1-based int, so constant minus one is its slot; slots left
     * unfilled stay 0 and fall to the default branches in findViewAt.
     */
    static final int[] positionCases = new int[MarkerStyle.values().length];
    static final int[] scaleModeCases;

    static {
        try {
            // A NoSuchFieldError from a constant missing at run time is swallowed, so the other
            // entries are still filled.
            positionCases[MarkerStyle.CENTER - 1] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            positionCases[MarkerStyle.BOTTOM - 1] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            positionCases[MarkerStyle.TOP - 1] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            positionCases[MarkerStyle.ANCHOR - 1] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        scaleModeCases = new int[ScaleMode.values().length];
        try {
            scaleModeCases[ScaleMode.NONE - 1] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            scaleModeCases[ScaleMode.MIDDLE - 1] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            scaleModeCases[ScaleMode.MINIMUM - 1] = 3;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
