package meridian.model;

/**
 * Integer constants for innerStyle and outerStyle.
 */
public final class ThemeStyle {
    protected ThemeStyle() {} 
    public static final int LIGHT = 1; // use dark text on light backgrounds
    public static final int DARK = 2; // use light text on dark backgrounds
    public static final int INNER = 3; // inner pages drawn as inset panels
    public static final int TEXTURED = 4; // inner pages drawn over the page texture
    private static final int[] values = {LIGHT, DARK, INNER, TEXTURED};
}
