/*
 * Timeout action that HomeActivity posts after the splash delay: it logs the give-up event and
 * dismisses the splash as a tap would.
 */
package meridian.home;

import meridian.util.Analytics;

final class AutoLoadRunnable implements Runnable {
    final HomeActivity activity;

    AutoLoadRunnable(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    @Override
    public final void run() {
        Analytics.logEvent("Application", "Gave up Auto Load", null);
        this.activity.dismissSplash();
    }
}
