/*
 * Spatial query filter that confirms a tree candidate by testing the query box against the exact
 * bounds of the ViewEntry stored in that node.
 */
package meridian.gesture;

import android.graphics.RectF;

import meridian.util.SpatialFilter;

final class TileIntersectFilter
        implements SpatialFilter
{

    final TileOverlay owner;

    TileIntersectFilter(TileOverlay owner) {
        this.owner = owner;
    }

    @Override
    public final boolean intersects(RectF boundingBox, int proxyId) {
        assert proxyId >= 0 && proxyId < owner.spatialIndex.nodeCapacity : "Proxy Id out of bounds!";
        // The node's userData must be a ViewEntry, or the cast throws.
        ViewEntry entry = (ViewEntry) owner.spatialIndex.nodes.get(proxyId).userData;
        return RectF.intersects(boundingBox, entry.bounds);
    }
}
