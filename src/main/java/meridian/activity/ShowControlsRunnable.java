/*
 * Makes the host's tiled map view controls visible when run, after the delay chosen by its poster.
 */
package meridian.activity;

final class ShowControlsRunnable implements Runnable {
	
	final MapHostFragment host;
	
	ShowControlsRunnable(MapHostFragment host) {
		this.host = host;
	}

	@Override
	public final void run() {
		host.mapView.getMapButtonsLayout().setControlsVisible(true);
	}
}
