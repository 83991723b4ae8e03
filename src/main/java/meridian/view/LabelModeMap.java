/*
 * Fills, once at class load, a table indexed by a DisplayMode value minus one; for example ALWAYS
 * maps to 1, and modes not listed stay 0.
 */
package meridian.view;

import meridian.DisplayMode;

/**
 * Maps the 1-based DisplayMode constants to the case numbers of the destination popup switches in
 * SVGMapView and DirectionsFragment.
 */
public final class LabelModeMap {
    public static final int[] modeOrdinalMap = new int[DisplayMode.values().length];

    static {
        modeOrdinalMap[DisplayMode.ALWAYS - 1] = 1;
        modeOrdinalMap[DisplayMode.NEVER - 1] = 2;
        modeOrdinalMap[DisplayMode.WITH_DESCRIPTION - 1] = 3;
    }

    private LabelModeMap() {
    }
}
