/*
 * Int constants for row accessories; the class cannot be instantiated.
 */
package meridian.model;

/**
 * The accessory drawn at the end of a list row (ItemCellView.accessoryType). Any other value
 * draws the theme's disclosure bitmap.
 */
public final class AccessoryType {
    public static final int NONE = 0;
    public static final int DISCLOSURE = 1;
    public static final int THEMED_DISCLOSURE = 2;

    private AccessoryType() {
    }
}
