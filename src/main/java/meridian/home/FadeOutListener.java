/*
 * Removes the overlay's dim layer from the view tree when the fade-out animation it listens to
 * ends.
 */
package meridian.home;

import android.view.animation.Animation;

final class FadeOutListener implements Animation.AnimationListener
{
	final FadeOverlay overlay;
	
	FadeOutListener(FadeOverlay overlay)
	{
		this.overlay = overlay;
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		// Once removed, the overlay adds the layer back on its next fade-in.
		overlay.removeView(overlay.dimLayer);
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}
}
