/*
 * Forwards every touch on the banner to its gesture detector without consuming it.
 */
package meridian.app;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

final class BannerTouchListener
		implements View.OnTouchListener {
	final BannerFragment banner;

	BannerTouchListener(BannerFragment banner) {
		this.banner = banner;
	}

	public final boolean onTouch(View v, MotionEvent event) {
		// On touch-down, asks the pager's parents not to intercept the rest of this gesture.
		if ((event.getAction() == MotionEvent.ACTION_DOWN) &&
				((v instanceof ViewGroup))) {
			((ViewGroup) v).requestDisallowInterceptTouchEvent(true);
		}
		this.banner.gestureDetector.onTouchEvent(event);
		return false;
	}
}
