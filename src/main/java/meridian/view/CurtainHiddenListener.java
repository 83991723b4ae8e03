/*
 * Animation listener that acts only when the animation ends, calling three MapView steps in a
 * fixed order; start and repeat are ignored.
 */
package meridian.view;

import android.view.animation.Animation;

/**
 * Ends a map transition once the curtain has faded: hides it, lets touches through again and
 * refreshes the location marker and overlays on the new map.
 */
final class CurtainHiddenListener implements Animation.AnimationListener {
	final MapView mapView;

	CurtainHiddenListener(MapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public void onAnimationStart(Animation animation) {}
	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Runs before the location refresh and overlay update, so both see the transition
		// finished.
		MapView.finishTransition(mapView);
		MapView.refreshLocation(mapView);
		mapView.updateOverlays();
	}
}
