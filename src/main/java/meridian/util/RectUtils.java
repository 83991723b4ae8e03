/*
 * Rectangle helpers for fitting one rectangle's size into another and centring a size in a frame.
 */
package meridian.util;

import android.graphics.RectF;

public final class RectUtils {
    private RectUtils() {
    }

    /**
     * Scales src in place, keeping its aspect ratio and top-left corner, to the largest size that
     * fits inside bounds.
     */
    public static void fit(RectF src, RectF bounds) {
        if (src.width() <= 0 || src.height() <= 0) {
            return;
        }
        // Only the size of bounds counts, not its position: src 0,0,100,50 in a 200 x 200 bounds
        // gets scale min(2, 4) = 2, giving 0,0,200,100.
        float scale = Math.min(bounds.width() / src.width(), bounds.height() / src.height());
        src.right = src.left + src.width() * scale;
        src.bottom = src.top + src.height() * scale;
    }

    /**
     * A width x height rectangle centred in frame.
     */
    public static RectF placeRect(RectF frame, float width, float height) {
        // E.g. frame 0,0,100,100 with 40 x 20 gives 30,40,70,60.
        float left = frame.centerX() - width / 2f;
        float top = frame.centerY() - height / 2f;
        return new RectF(left, top, left + width, top + height);
    }
}
