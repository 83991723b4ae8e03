/*
 * Shows the location selection screen, fixed to portrait, whose button opens PlacesActivity.
 * closeReceiver listens for the "meridian.AppClosed" action that MeridianApplication.startApp
 * broadcasts. requestWhitelist sends a whitelist code to the API through this activity's
 * ApiHelper. requestCache and the receiver registration are set up in onCreate and released in
 * onDestroy, so the two must stay paired.
 */
package meridian.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import java.util.Locale;

import meridian.cache.ApiHelper;
import meridian.cache.RequestInProgressException;
import meridian.util.ActivityTracker;
import meridian.util.Analytics;
import meridian.util.AppConfig;

public class MeridianActivity extends Activity {
    private SelectLocationLayout contentView;
    Context context;
    ApiHelper requestCache;

    static void requestWhitelist(MeridianActivity activity, String code) {
        // The code is formatted into the query with Locale.US; a request already pending for the
        // same URL is not sent again.
        String url = String.format(Locale.US, "devices/whitelist_ip?code=%s", code);
        if (!activity.requestCache.isPending(url)) {
            try {
                activity.requestCache.request(url, new WhitelistResponseHandler(activity));
            } catch (RequestInProgressException e) {
                // the request could not be started; nothing to do
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Every configuration change re-requests portrait orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppConfig.debug) {
            ActivityTracker.getInstance((Context) this).onActivityCreated(this);
        }

        requestCache = new ApiHelper(this);

        context = this;
        contentView = new SelectLocationLayout(this);

        setContentView(contentView);

        handler = new Handler();
        Button submitButton = contentView.getSelectLocationButton();
        submitButton.setOnClickListener(new SelectLocationClickListener(this));
        // The submit button gets both a click listener and a touch listener, each bound to this
        // activity.
        submitButton.setOnTouchListener(new TouchDelayListener(this));

        refreshRunnable = new WhitelistPromptTask(this);

        final IntentFilter appFilter = new IntentFilter();
        appFilter.addAction("meridian.AppClosed");
        // closeReceiver already exists here because it is a field initializer, created when the
        // activity object is constructed.
        registerReceiver(closeReceiver, appFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (AppConfig.debug) {
            ActivityTracker.getInstance((Context) this).onActivityDestroyed(this);
        }

        requestCache.release();

        // Must mirror the registration in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(closeReceiver);
    }

    private BroadcastReceiver closeReceiver = new ActivityFinishReceiver(this);

    @Override
    public void onResume() {
        super.onResume();

        if (AppConfig.debug) {
            ActivityTracker.getInstance((Context) this).onActivityResumed(this);
        }

        // Expects AppConfig to already hold a site; a null site throws here.
        Analytics.trackPageView(String.format("/%s/meridian", meridian.model.AppConfig.getInstance().site.getUniqueKey()));
    }

    Handler handler;
    Runnable refreshRunnable;

    /**
     * The View parameter is ignored; it lets the method serve as a click handler.
     */
    public void selectLocation(View view) {
        startActivity(PlacesActivity.createIntent(this));
    }
}
