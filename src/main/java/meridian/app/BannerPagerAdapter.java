/*
 * Supplies the banner pager with one BannerItemView per page, cycling through the places list, and
 * uses each view itself as the page key.
 */
package meridian.app;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import meridian.model.Site;

final class BannerPagerAdapter extends PagerAdapter {
	final BannerFragment banner;

	BannerPagerAdapter(BannerFragment banner) {
		this.banner = banner;
	}

	public final void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	// The items are repeated so the pager can keep scrolling in a loop.
	public final int getCount() {
		return this.banner.places.size() * 100;
	}

	public final Object instantiateItem(ViewGroup container, int position) {
		// Page 7 with 3 places maps to index 7 % 3 = 1.
		int i = position % this.banner.places.size();
		Site site = this.banner.places.get(i);
		BannerItemView itemView = new BannerItemView(this.banner, this.banner.getActivity(), site);
		container.addView(itemView);
		return itemView;
	}

	public final boolean isViewFromObject(View view, Object object) {
		// Identity check, matching instantiateItem returning the added view as the key.
		return view == object;
	}
}
