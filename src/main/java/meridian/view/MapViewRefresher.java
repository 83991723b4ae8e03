/*
 * Runnable that makes the map view's placemark layer visible, calls its updateOverlays, then
 * invalidates it.
 */
package meridian.view;

import android.view.View;

final class MapViewRefresher implements Runnable {
	final MapView mapView;
	
	MapViewRefresher(MapView mapView) {
		this.mapView = mapView;
	}
	
	@Override
	public final void run() {
		mapView.placemarkLayer.setVisibility(View.VISIBLE);
		mapView.updateOverlays();
		mapView.invalidate();
	}
}
