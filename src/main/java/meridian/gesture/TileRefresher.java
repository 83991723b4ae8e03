/*
 * Runnable whose only work is calling the owning TileView's onInitialized.
 */
package meridian.gesture;

final class TileRefresher
        implements Runnable
{

    final TileView owner;

    TileRefresher(TileView owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.onInitialized();
    }
}
