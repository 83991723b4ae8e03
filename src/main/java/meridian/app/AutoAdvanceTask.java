package meridian.app;

final class AutoAdvanceTask implements Runnable {
	final BannerFragment banner;

	AutoAdvanceTask(BannerFragment banner) {
		this.banner = banner;
	}

	/**
	 * The last index is places.size() * 100 - 1, for example 299 with three places, and from there
	 * it jumps back to 0.
	 */
	public final void run() {
		int currentItem = this.banner.pager.getCurrentItem();

		// Wrap back to the first page after the last repeated page.
		if (currentItem >= this.banner.places.size() * 100 - 1) {
			currentItem = 0;
		} else {
			currentItem++;
		}
		this.banner.pager.setCurrentItem(currentItem, true);
		this.banner.handler.postDelayed(this.banner.autoAdvanceTask, 6000L);
	}
}
