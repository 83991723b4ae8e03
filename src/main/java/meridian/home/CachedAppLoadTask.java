/*
 * Reads a site's cached app.json off the main thread, builds an AppConfig from it, then hands the
 * result to its AppHost on the main thread.
 */
package meridian.home;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

import meridian.model.AppConfig;
import meridian.model.Site;
import meridian.util.Analytics;
import meridian.util.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class CachedAppLoadTask extends AsyncTask {
    final AppHost fragment;

    public CachedAppLoadTask(AppHost appFragment) {
        this.fragment = appFragment;
    }

    /**
     * Expects params in the order Site, app directory, Context, as AppFragment passes them;
     * unparsable JSON yields null.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
        AppConfig appConfig = null;
        Site info = (Site) params[0];
        File appDir = (File) params[1];
        Context context = (Context) params[2];
        String fileContents = FileUtils.readString(new File(appDir, "app.json"));
        try {
            appConfig = new AppConfig(info, new JSONObject(fileContents), context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return appConfig;
    }

    @Override
    protected final void onPostExecute(Object result) {
        AppConfig appConfig = (AppConfig) result;
        // On success the cached app is shown at once and marked as cached, so a later network
        // failure stays silent, and a fresh copy is still requested.
        if (appConfig != null) {
            Analytics.logEvent("Application", "Cached App Loaded From Disk", appConfig.site.getUniqueKey());
            this.fragment.displayApp(appConfig, false);
            this.fragment.setLoadedFromCache();
            this.fragment.loadApp(appConfig.site);
            return;
        }
        // On failure the task fields are cleared and a network load of the host's site takes over.
        this.fragment.clearLoadTasks();
        this.fragment.loadApp(this.fragment.getSite());
    }
}
