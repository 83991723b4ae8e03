/*
 * Redraws the fragment's current step the first time the image map view is laid out, setting
 * imageMapLaidOut so later layout passes do nothing.
 */
package meridian.activity;

import android.view.ViewTreeObserver;

final class ImageMapLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final DirectionsFragment fragment;

	ImageMapLayoutListener(DirectionsFragment directionsFragment) {
		fragment = directionsFragment;
	}

	@Override
	public final void onGlobalLayout() {
		if (!fragment.imageMapLaidOut) {
			fragment.imageMapLaidOut = true;
			fragment.showStep(fragment.stepIndex, false);
		}
	}
}
