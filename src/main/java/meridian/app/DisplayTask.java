/*
 * Holds an activity and a site config and, when run, passes the config to the activity's tabs with
 * refresh false, so the tabs must exist by then.
 */
package meridian.app;

import meridian.model.AppConfig;

/**
 * A display of the site that AppActivity put off while stopped; onStart runs it.
 */
final class DisplayTask implements Runnable {
    final AppActivity activity;
    final AppConfig config;

    DisplayTask(AppActivity activity, AppConfig config) {
        this.activity = activity;
        this.config = config;
    }

    @Override
    public final void run() {
        this.activity.tabs.display(this.config, false);
    }
}
