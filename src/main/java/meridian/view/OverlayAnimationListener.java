package meridian.view;

import android.view.View;
import android.view.animation.Animation;

/**
 * Toggles the overlay's enabled flag after each show or hide animation finishes.
 */
final class OverlayAnimationListener implements android.view.animation.Animation.AnimationListener {
	final MapView mapView;

	OverlayAnimationListener(MapView mapView) {
		this.mapView = mapView;
	}

	public final void onAnimationEnd(Animation animation) {
		// Hides the layer at the end of a hide, just before the flag flips.
		if (!mapView.overlayLayer.enabled)
			mapView.overlayLayer.setVisibility(View.INVISIBLE);
		mapView.overlayLayer.enabled = !mapView.overlayLayer.enabled;
	}

	public final void onAnimationRepeat(Animation animation) {
	}

	public final void onAnimationStart(Animation animation) {
		// Makes the layer visible before the show animation starts.
		if (mapView.overlayLayer.enabled)
			mapView.overlayLayer.setVisibility(View.VISIBLE);
	}
}
