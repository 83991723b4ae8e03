package meridian.home;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

/**
 * A {@link FrameLayout} which blocks touch events and shows a coloured
 * overlay while it is disabled.
 */
public final class FadeOverlay extends FrameLayout
{
	/**
	 * Kept for the lifetime of the overlay; no method shown here reads it.
	 */
	final HomePagerAdapter owner;
	/**
	 * Child layer that carries the colour; it is added on demand and removed again by
	 * FadeOutListener when a fade-out ends.
	 */
	final FrameLayout dimLayer;
	/**
	 * True while the dim layer is faded in, and while it is shown, every touch is intercepted.
	 */
	public boolean overlayShown = false;

	public FadeOverlay(HomePagerAdapter owner, Context context, int color)
	{
		super(context);
		this.owner = owner;
		dimLayer = new FrameLayout(context);
		dimLayer.setBackgroundColor(color);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// Intercepting here keeps touches from reaching children while the overlay is shown.
		return overlayShown || super.onInterceptTouchEvent(event);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// Stop any existing animation
		dimLayer.clearAnimation();
		// Any running fade is cleared first, so a new fade starts from a clean state instead of
		// stacking on a half-finished one.
		super.setEnabled(enabled);

		// Only act when the overlay state has to change
		if (enabled != overlayShown)
		{
			return;
		}

		// Animation length in milliseconds
		final int length = 400;

		if (enabled)
		{
			// We're enabling this layout. Fade the overlay out.
			Animation fade = new AlphaAnimation(1.0f, 0.0f);
			fade.setDuration(length);
			// Fill-after holds alpha at 0 until the listener detaches the layer.
			fade.setFillAfter(true);

			fade.setAnimationListener(new FadeOutListener(this));
			dimLayer.startAnimation(fade);
			overlayShown = false;
		}
		else
		{
			// We're disabling this layout. Fade to the dimmed state.
			dimLayer.setVisibility(View.VISIBLE);
			// Adding the layer only when it has no parent avoids the exception a second addView of
			// an attached view would throw.
			if (dimLayer.getParent() == null)
			{
				addView(dimLayer);
			}

			// Fade the overlay in
			Animation fade = new AlphaAnimation(0.0f, 1.0f);
			fade.setDuration(length);
			fade.setFillAfter(true);
			dimLayer.startAnimation(fade);

			overlayShown = true;
		}
	}
}
