package meridian.app;

import meridian.model.AppConfig;

/**
 * Clears the fragment's parked refresh first, then applies the session with the given startup
 * flag.
 */
final class ViewRefreshRunnable implements Runnable {
	final HomeFragment fragment;
	final AppConfig config;
	final boolean startup;

	ViewRefreshRunnable(HomeFragment fragment, AppConfig config, boolean startup) {
		this.fragment = fragment;
		this.config = config;
		this.startup = startup;
	}

	@Override
	public final void run() {
		fragment.pendingStartTask = null;
		fragment.applySession(config, startup);
	}
}
