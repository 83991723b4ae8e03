/*
 * Tab screen for places. It themes the header, adds a featured tab and, in debug builds, an
 * all-places tab, then restores the tab chosen last time. It listens for the app-closed broadcast
 * through PlacesCloseReceiver. onPause saves the current tab under "selectedTab" and onCreate
 * reads it back, so the two share that key.
 */
package meridian.app;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TabHost;

import meridian.util.ActivityTracker;
import meridian.util.Analytics;
import meridian.util.AppConfig;
import meridian.view.HeaderView;

public class PlacesActivity extends TabActivity {
    static int instanceCount = 0;
    public HeaderView header;
    /**
     * Each new instance takes the next value of the static counter, so the first instance gets 1.
     */
    int instanceId = ++instanceCount;
    private BroadcastReceiver closeReceiver = new PlacesCloseReceiver(this);

    public static Intent createIntent(Context context) {
        return new Intent(context, PlacesActivity.class);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each configuration change requests orientation 1, the portrait constant, so the screen
        // does not follow rotation.
        setRequestedOrientation(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppConfig.debug) {
            ActivityTracker.getInstance((Context) this).onActivityCreated(this);
        }

        setContentView(LayoutResources.places);
        header = (HeaderView) findViewById(IdResources.header);
        header.setHasTabs(true);
        header.setSearchButtonVisible(false);
        header.applyTheme(Color.rgb(126, 156, 177), -1, true);
        header.setTitle(getResources().getDrawable(DrawableIds.meridian_title));

        TabHost tabHost = getTabHost();
        tabHost.addTab(tabHost.newTabSpec("featured")
                .setIndicator(header.createTitleView(this, getString(StringIds.header_featured)))
                .setContent(new Intent().setClass(this, meridian.app.FeaturedPlacesActivity.class)));
        // The "all" tab is only added in debug builds, so the tab count depends on AppConfig.debug.
        if (AppConfig.debug) {
            Intent allIntent = (new Intent()).setClass(this, meridian.app.AllPlacesActivity.class);
            TabHost.TabSpec allTab = tabHost.newTabSpec("all")
                    .setIndicator(header.createTitleView(this, getString(StringIds.header_all)))
                    .setContent(allIntent);
            tabHost.addTab(allTab);
        }

        // Without a saved value, the featured tab at index 0 is shown.
        int lastTab = getPreferences(0).getInt("selectedTab", 0);
        tabHost.setCurrentTab(lastTab);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("meridian.AppClosed");
        // The receiver registered here is unregistered in onDestroy, which pairs the two calls
        // over the activity's lifetime.
        registerReceiver(closeReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (AppConfig.debug) {
            ActivityTracker.getInstance((Context) this).onActivityDestroyed(this);
        }
        unregisterReceiver(closeReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This activity logs the background event in onPause and the foreground event in onResume.
        Analytics.logEvent("Application", "Entered Background", null);

        // commit writes synchronously; the stored index is what onCreate restores next time.
        SharedPreferences.Editor prefs = getPreferences(0).edit();
        prefs.putInt("selectedTab", getTabHost().getCurrentTab());
        prefs.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppConfig.debug) {
            ActivityTracker.getInstance((Context) this).onActivityResumed(this);
        }
        Analytics.logEvent("Application", "Entering Foreground", null);
    }
}
