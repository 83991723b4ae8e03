/*
 * Animation listener that hides the map's fade view once an animation ends; its start and repeat
 * callbacks do nothing.
 */
package meridian.view;

import android.view.View;
import android.view.animation.Animation;

final class HideAnimationListener implements Animation.AnimationListener {

	final SVGMapView map;

	HideAnimationListener(SVGMapView mapView) {
		this.map = mapView;
	}

	@Override
	public void onAnimationStart(Animation animation) {}
	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationEnd(Animation animation) {
		map.fadeView.setVisibility(View.GONE);
	}
}
