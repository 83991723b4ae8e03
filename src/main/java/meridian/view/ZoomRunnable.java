/*
 * Runnable that later sets the map's zoom view to the captured scale.
 */
package meridian.view;

final class ZoomRunnable implements Runnable {
	final float scale;
	final MapView mapView;

	ZoomRunnable(MapView mapView, float scale) {
		this.mapView = mapView;
		this.scale = scale;
	}

	public final void run() {
		mapView.zoomView.setZoom(this.scale);
	}
}
