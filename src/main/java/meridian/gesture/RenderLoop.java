package meridian.gesture;

final class RenderLoop
    implements Runnable
{

    final TileView owner;

    private RenderLoop(TileView owner) {
        this.owner = owner;
    }

    RenderLoop(TileView owner, byte unused) {
        this(owner);
    }

    @Override
    public final void run() {
        // Busy loop until running is cleared; yield only gives up the CPU, it does not sleep.
        while (owner.running) {
            owner.viewport.update();
            owner.drawFrame();
            Thread.yield();
        }
    }
}
