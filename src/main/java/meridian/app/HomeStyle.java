/*
 * Int codes 0 to 5 for the home tab's six layouts, kept as constants in a class that cannot be
 * instantiated.
 */
package meridian.app;

/**
 * Home tab looks, read from the featured config's "style" ("home_style_1" to "home_style_5").
 * MENU is the field's default before any style was read.
 */
public final class HomeStyle {
    public static final int MENU = 0;
    public static final int MENU_WITH_PROMOS = 1;
    public static final int HERO_GLASS = 2;
    public static final int HERO = 3;
    public static final int HERO_GLASS_WHITE = 4;
    public static final int TILED = 5;

    private HomeStyle() {
    }
}
