/*
 * Animates curtain alpha and map scale together by linear interpolation between start and end
 * values, which must be set before the animation starts; e.g. scale 1 to 3 at time 0.5 gives 2.
 */
package meridian.view;

import android.view.animation.Animation;
import android.view.animation.Transformation;

final class CurtainScaleAnimation extends Animation
{
	float startAlpha;
	float endAlpha;
	float startScale;
	float endScale;
	final MapView mapView;

	CurtainScaleAnimation(MapView mapView) {
		this.mapView = mapView;
	}

	protected final void applyTransformation(float interpolatedTime,
			Transformation transformation) {
		this.mapView.setCurtainAlpha(this.startAlpha + interpolatedTime
				* (this.endAlpha - this.startAlpha));
		this.mapView.setMapScale(this.startScale + interpolatedTime
				* (this.endScale - this.startScale));
	}
}
