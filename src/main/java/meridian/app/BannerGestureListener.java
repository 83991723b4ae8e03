/*
 * Reacts to gestures on the banner pager: a fling stops auto-advance and a confirmed single tap
 * opens the current place.
 */
package meridian.app;

import android.view.GestureDetector;
import android.view.MotionEvent;

import meridian.model.Site;

final class BannerGestureListener extends GestureDetector.SimpleOnGestureListener {
	final BannerFragment banner;

	BannerGestureListener(BannerFragment banner) {
		this.banner = banner;
	}

	public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		this.banner.stopAutoScroll();
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	public final boolean onSingleTapConfirmed(MotionEvent e) {
		// Maps the repeated page back to a place, e.g. page 205 with 3 places gives 205 % 3 = 1,
		// the second place.
		int position = this.banner.pager.getCurrentItem() % this.banner.places.size();
		Site place = this.banner.places.get(position);
		this.banner.listener.showDetail(place);
		return false;
	}
}
