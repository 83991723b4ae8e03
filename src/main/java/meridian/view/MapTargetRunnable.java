/*
 * Runnable that later shows the captured route step on the MapView, passing false as showStep's
 * second argument.
 */
package meridian.view;

import meridian.routing.RouteStep2;

final class MapTargetRunnable implements Runnable {
    final RouteStep2 step;
    final MapView mapView;

    MapTargetRunnable(MapView mapView, RouteStep2 step)
    {
        this.mapView = mapView;
        this.step = step;
    }

    public final void run()
    {
        this.mapView.showStep(this.step, false);
    }
}
