/*
 * Builds an AppConfig from a site's cache directory in the background and passes it to its
 * AppHost, which shows it and then requests a fresh copy from the network.
 */
package meridian.home;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

import meridian.model.AppConfig;
import meridian.model.Site;
import meridian.util.Analytics;

public final class CachedDataLoadTask extends AsyncTask {
    final AppHost fragment;

    public CachedDataLoadTask(AppHost appFragment) {
        this.fragment = appFragment;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Params come in the order Site, app directory, Context, matching the AppConfig
        // constructor used here.
        return new AppConfig((Site) params[0], (File) params[1], (Context) params[2]);
    }

    @Override
    protected final void onPostExecute(Object result) {
        AppConfig appConfig = (AppConfig) result;
        if (appConfig != null) {
            Analytics.logEvent("Application", "Cached App Loaded From Disk", appConfig.site.getUniqueKey());
            this.fragment.displayApp(appConfig, false);
            this.fragment.setLoadedFromCache();
            this.fragment.loadApp(appConfig.site);
            return;
        }
        this.fragment.clearLoadTasks();
        this.fragment.loadApp(this.fragment.getSite());
    }
}
