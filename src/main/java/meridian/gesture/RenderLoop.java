/*
 * Repeatedly updates the owner's viewport, then draws a frame, until the owner's running flag
 * turns false.
 */
package meridian.gesture;

final class RenderLoop
    implements Runnable
{

    final TileView owner;

    RenderLoop(TileView owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        while (owner.running) {
            owner.viewport.update();
            owner.drawFrame();
            Thread.yield();
        }
    }
}
