/*
 * Starts map loading, but only while the map's controls are allowed.
 */
package meridian.view;

final class RefreshRunnable implements Runnable {

	final SVGMapView map;

	RefreshRunnable(SVGMapView mapView) {
		this.map = mapView;
	}

	@Override
	public final void run() {
		if (map.controlsAllowed) {
			SVGMapView.getLogTag();
			map.mapView.startLoading();
		}
	}
}
