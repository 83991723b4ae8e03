package meridian.app;

/**
 * Clears the fragment's parked layout task, then reapplies its style.
 */
final class FragmentRefreshRunnable implements Runnable {
	final HomeFragment fragment;

	FragmentRefreshRunnable(HomeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		fragment.pendingLayoutTask = null;
		fragment.applyStyle();
	}

}
