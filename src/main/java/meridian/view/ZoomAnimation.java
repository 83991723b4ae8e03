/*
 * Animation that moves a ZoomScrollView from one zoom and scroll position to another,
 * interpolating all three values linearly.
 */
package meridian.view;

import android.view.animation.Animation;
import android.view.animation.Transformation;

final class ZoomAnimation extends Animation {

	float fromZoom;
	float toZoom;
	float fromScrollX;
	float toScrollX;
	float fromScrollY;
	float toScrollY;

	final ZoomScrollView owner;

	ZoomAnimation(ZoomScrollView view) {
		this.owner = view;
	}

	@Override protected final void applyTransformation(
			float interp, Transformation transformation) {
		// At interp 0.5, going from zoom 1 to 3 gives zoom 2. Scrolling is applied after the zoom,
		// so it is clamped to the range at the new zoom.
		float zoom = fromZoom + (toZoom - fromZoom) * interp;
		float scrollX = fromScrollX + (toScrollX - fromScrollX) * interp;
		float scrollY = fromScrollY + (toScrollY - fromScrollY) * interp;
		owner.setZoom(zoom);
		owner.scrollToClamped(scrollX, scrollY);
	}
}
