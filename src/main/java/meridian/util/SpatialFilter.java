/*
 * Single-method callback that decides whether a leaf found by an AabbTree query truly intersects
 * the query box.
 */
package meridian.util;

import android.graphics.RectF;

/**
 * Callback of an AabbTree query: told of each leaf whose box overlaps the query box, it answers
 * whether that leaf really intersects it.
 */
public interface SpatialFilter {
    boolean intersects(RectF boundingBox, int proxyId);
}
