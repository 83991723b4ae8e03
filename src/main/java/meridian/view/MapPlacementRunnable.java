/*
 * Runnable that later shows the captured map on the given MapView, passing false as showMap's
 * second argument.
 */
package meridian.view;

import meridian.model.MapInfo;

final class MapPlacementRunnable implements Runnable {
    final MapInfo mapInfo;
    final MapView mapView;

    MapPlacementRunnable(MapView mapView, MapInfo mapInfo)
    {
        this.mapView = mapView;
        this.mapInfo = mapInfo;
    }

    public final void run()
    {
        mapView.showMap(this.mapInfo, false);
    }
}
