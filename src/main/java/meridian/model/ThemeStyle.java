package meridian.model;

/**
 * Integer constants for innerStyle and outerStyle.
 */
public final class ThemeStyle {
    protected ThemeStyle() {} 
    public static final int LIGHT = 1; // use dark text on light backgrounds
    public static final int DARK = 2; // use light text on dark backgrounds
    private static final int[] values = {LIGHT, DARK};
}
