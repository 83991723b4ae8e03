/*
 * Pairs an overlay view with its panel layout params, source placemark and bounds;
 * TileIntersectFilter tests the bounds and ZOrderComparator orders by the source's zIndex.
 */
package meridian.gesture;

import android.graphics.RectF;
import android.view.View;

import meridian.PanelLayoutParams;
import meridian.model.Placemark2;

final class ViewEntry {

    final TileOverlay owner;
    RectF bounds;

    PanelLayoutParams layoutParams;
    View view;
    Placemark2 source;

    public ViewEntry(TileOverlay owner,
                     View view,
                     PanelLayoutParams layoutParams,
                     Placemark2 source)
    {
        this.owner = owner;
        this.bounds = new RectF();
        this.layoutParams = layoutParams;
        this.view = view;
        this.source = source;

    }
}
