/*
 * A SearchManager shadow that stands in for the search dialog through two static fields:
 * startSearch records the launching component and app data, and a non-null launching means the
 * dialog is open. Tests check isShowing and then call submit. submit resolves the target activity
 * from the launcher's meta-data, builds the ACTION_SEARCH intent with the query and app data, and
 * closes the dialog. The fields are static, so their state is shared by every SearchManager and
 * stays until submit runs.
 */
package meridian;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host side of the start: the system's search dialog, which Robolectric never shows. startSearch
 * opens it; submitting a query sends ACTION_SEARCH to the searchable activity the launching one
 * names (its own "android.app.searchable", else the "android.app.default_searchable" of the
 * activity or the application), with the app's search data, as the dialog does on a device.
 */
@Implements(SearchManager.class)
public class SearchDialog {
    /**
     * null means no dialog is showing.
     */
    private static ComponentName launching;
    private static Bundle appData;

    @Implementation
    protected void startSearch(String initialQuery, boolean selectInitialQuery, ComponentName launchActivity,
            Bundle appSearchData, boolean globalSearch) {
        // The initial query, selection flag and global flag are dropped; only the launcher and app
        // data are kept.
        launching = launchActivity;
        appData = appSearchData;
    }

    /** True while the dialog shows. */
    static boolean isShowing() {
        return launching != null;
    }

    /** The intent that submitting the query sends; the dialog closes. */
    static Intent submit(Context context, String query) throws PackageManager.NameNotFoundException {
        // Must be called while isShowing() is true, because the launcher's meta-data is looked up
        // here.
        ActivityInfo info = context.getPackageManager().getActivityInfo(launching, PackageManager.GET_META_DATA);
        String target = launching.getClassName();
        if (info.metaData == null || !info.metaData.containsKey("android.app.searchable")) {
            // The activity's own default_searchable is used before the application's one.
            Bundle names = info.metaData != null && info.metaData.containsKey("android.app.default_searchable")
                    ? info.metaData : context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            target = names.getString("android.app.default_searchable");
        }
        // setClassName with a context puts the target in the app's own package.
        Intent search = new Intent(Intent.ACTION_SEARCH).setClassName(context, target)
                .putExtra(SearchManager.QUERY, query);
        if (appData != null) {
            search.putExtra(SearchManager.APP_DATA, appData);
        }
        // The intent is returned, not started, and isShowing() is false from here on.
        launching = null;
        return search;
    }
}
