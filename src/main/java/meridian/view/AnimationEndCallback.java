/*
 * Listens to a map transition animation and, when it ends, passes the stored place name and
 * callback to MapView.completeTransition; the start and end of the animation are also written to
 * the debug log under the tag TESTING.
 */
package meridian.view;

import android.util.Log;
import android.view.animation.Animation;

final class AnimationEndCallback implements android.view.animation.Animation.AnimationListener {
	final String placeName;
	final Runnable callback;
	final float scale;
	final MapView mapView;

	AnimationEndCallback(MapView mapView, String placeName,
			Runnable callback, float scale) {
		this.mapView = mapView;
		this.placeName = placeName;
		this.callback = callback;
		this.scale = scale;
	}

	public final void onAnimationEnd(Animation animation) {
		Log.d("TESTING", "Animation End!");
		MapView.completeTransition(mapView, placeName, callback);
	}

	public final void onAnimationRepeat(Animation animation) {
	}

	public final void onAnimationStart(Animation animation) {
		Log.d("TESTING", "Animation Start!");
	}
}
