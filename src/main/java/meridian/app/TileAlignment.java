/*
 * Plain int constants in a class that cannot be instantiated; values other than these three have
 * no name here.
 */
package meridian.app;

/**
 * Where a PlaceCardView tile sits in the tiled home layout; CardShadowView draws its shadow on the
 * side that faces the neighbouring tile.
 */
public final class TileAlignment {
    public static final int FULL_WIDTH = 0;
    public static final int LEFT = 1;
    public static final int RIGHT = 2;

    private TileAlignment() {
    }
}
