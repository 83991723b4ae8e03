/*
 * Runnable that keeps a map view and a starting scale and, when run, passes both to
 * MapView.hideCurtain.
 */
package meridian.view;

/**
 * Posted once the new map is in place under the curtain: starts fading the curtain away.
 */
final class CurtainHideRunnable implements Runnable {
	final MapView mapView;
	final float startScale;

	CurtainHideRunnable(MapView mapView, float startScale) {
		this.mapView = mapView;
		this.startScale = startScale;
	}

	public final void run() {
		MapView.hideCurtain(mapView, startScale);
	}
}
