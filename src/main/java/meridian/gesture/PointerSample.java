package meridian.gesture;

import android.graphics.PointF;

/**
 * One snapshot of a two-pointer gesture, stored in a PointerHistory.
 */
public final class PointerSample
{
    /**
     * coordinates of the pointers
     */
    PointF position = new PointF();

    /**
     * Distance between pointers.
     */
    float  span;

    /**
     * angle between pointers
     */
    float  angle;

    /**
     * time of this sample
     */
    long   timestamp;

    public PointerSample(PointF position, float span, float angle, long timestamp)
    {
        // Copies the coordinates into this sample's own PointF, so later changes to the caller's
        // point do not change the stored sample.
        this.position.set(position);
        this.span = span;
        this.angle = angle;
        this.timestamp = timestamp;
    }
}
