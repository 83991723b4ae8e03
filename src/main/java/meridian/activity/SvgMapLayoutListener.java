/*
 * Marks the SVG map as laid out on its first global layout and redraws the current step, which
 * showStep does not do for the SVG map until then.
 */
package meridian.activity;

import android.view.ViewTreeObserver;

final class SvgMapLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final DirectionsFragment fragment;

	SvgMapLayoutListener(DirectionsFragment directionsFragment) {
		fragment = directionsFragment;
	}

	@Override
	public final void onGlobalLayout() {
		if (!fragment.svgMapLaidOut) {
			fragment.svgMapLaidOut = true;
			fragment.showStep(fragment.stepIndex, false);
		}
	}
}
