/*
 * Starts loading on the map view of the task it was created with, unconditionally.
 */
package meridian.view;

final class ReloadRunnable implements Runnable {

	final MapLoadTask task;

	ReloadRunnable(MapLoadTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		SVGMapView.getLogTag();
		task.map.mapView.startLoading();
	}
}
