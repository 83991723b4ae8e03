/*
 * Named row styles with a lenient string lookup.
 */
package meridian.model;

/**
 * How a list page draws its rows (the "display_mode" of a list page).
 */
public enum DisplayMode {
    DEFAULT, GLASS, FAT, FLIGHTS, CALENDAR;

    /**
     * Reads a "display_mode" value; unknown or missing values give DEFAULT.
     */
    public static DisplayMode fromString(String name) {
        for (DisplayMode mode : values()) {
            // Case is ignored, so "glass" gives GLASS; a null name matches nothing and gives
            // DEFAULT.
            if (mode.name().equalsIgnoreCase(name)) {
                return mode;
            }
        }
        return DEFAULT;
    }
}
