/*
 * Runs once the double-tap timeout after a tap ends, posted through a Handler. It converts the
 * recorded tap point to content coordinates and reports one of three listener events, depending on
 * the double-tap flag and timing, then clears the pending-tap state.
 */
package meridian.gesture;

final class TapRunnable implements Runnable
{
    final Viewport owner;
    final long eventTime;
    
    TapRunnable(final Viewport owner, final long eventTime) {
        this.owner = owner;
        this.eventTime = eventTime;
    }
    
    @Override
    public final void run() {
        final float[] array = { this.owner.tapPoint.x, this.owner.tapPoint.y };
        // Mapping through the inverse matrix turns view pixels into content coordinates.
        this.owner.inverseMatrix().mapPoints(array);
        if (!this.owner.doubleTapDetected) {
            // lastEventTime marks when a two-finger gesture dropped a finger. With
            // longPressTimeout 500, a drop at 1000 and a tap at 1300 give 300 < 500, so this
            // reports onZoomOut.
            if (this.eventTime - this.owner.lastEventTime < this.owner.config.longPressTimeout) {
                final float x = array[0];
                final float y = array[1];
                if (this.owner.listener != null) {
                    this.owner.listener.onZoomOut(x, y);
                }
            }
            else {
                final float x = array[0];
                final float y = array[1];
                if (this.owner.listener != null) {
                    this.owner.listener.onUp(x, y);
                }
            }
        }
        else {
            // Double taps closer together than flingDuration report nothing here.
            if (this.owner.lastTapHandledTime + this.owner.config.flingDuration < this.eventTime) {
                final float x = array[0];
                final float y = array[1];
                if (this.owner.listener != null) {
                    this.owner.listener.onCancel(x, y);
                }
            }
            this.owner.lastTapHandledTime = this.eventTime;
        }
        this.owner.lastTapTime = 0L;
        // Clearing this flag lets the next tap post a new runnable.
        this.owner.tapPending = false;
    }
}
