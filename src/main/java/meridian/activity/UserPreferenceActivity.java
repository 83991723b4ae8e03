/*
 * Hosts the preferences fragment on Honeycomb and later, and applies settings changes when the
 * screen is left. onCreate records a hash of the current preferences. onPause compares it with a
 * fresh hash and, on a difference, applies the preferences, takes a new snapshot and resets
 * location when it is no longer allowed. In debug builds, create, resume and destroy are reported
 * to ActivityTracker.
 */
package meridian.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import meridian.location.LocationHelper;
import meridian.util.ActivityTracker;
import meridian.util.DeviceInfo;
import meridian.util.AppConfig;

/**
 * Provides a simple list of settings and allows the user to modify them.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class UserPreferenceActivity extends Activity {

    /**
     * Taken in onCreate, so onPause always compares against the hash from this activity's own
     * start.
     */
    private int prefSnapshot = 0;
    private Fragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppConfig.debug) {
            ActivityTracker.getInstance((Context) this).onActivityCreated(this);
        }

        prefSnapshot = DeviceInfo.getPrefsHash(this);

        // create the fragment if it doesn't exist
        if (savedInstanceState == null) {
            fragment = new PreferencesFragment();
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    /**
     * Compares the prefs hash with the one taken earlier.
     * If they differ, the prefs are applied and, when location is no longer allowed,
     * the location helper is cleared and restarted.
     */
    @Override
    protected void onPause() {
        if (this.prefSnapshot != DeviceInfo.getPrefsHash(this)) {
            DeviceInfo.applyPrefs(this);
            // A new snapshot ensures a later pause with no further edits does not apply the
            // preferences again.
            this.prefSnapshot = DeviceInfo.getPrefsHash(this);

            if (!DeviceInfo.isLocationAllowed(this)) {
                LocationHelper.clearCache(this);
                LocationHelper.restartProviders();
            }
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (AppConfig.debug) {
            ActivityTracker.getInstance((Context) this).onActivityDestroyed(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (AppConfig.debug) {
            ActivityTracker.getInstance((Context) this).onActivityResumed(this);
        }
    }
}
