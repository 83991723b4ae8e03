/*
 * Int constants only; the private constructor keeps the class from being instantiated.
 */
package meridian.app;

/**
 * Drawing styles of a PlaceRowView: the plain row, the list row, and the row with the distance to
 * the place.
 */
public final class ViewMode {
    public static final int DEFAULT = 0;
    public static final int LIST = 1;
    public static final int DISTANCE = 2;

    private ViewMode() {
    }
}
