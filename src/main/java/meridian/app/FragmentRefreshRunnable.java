package meridian.app;

/**
 * Runs the fragment's refresh hook, then reapplies its style.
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
