/*
 * Shows the settings screen from XML preference resources on pre-Honeycomb devices, with the same
 * apply-on-pause handling as the newer activity.
 */
package meridian.activity;

import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import meridian.app.PrefResIds;
import meridian.location.LocationHelper;
import meridian.util.DeviceInfo;
import meridian.util.AppConfig;

/**
 * Preference activity used on devices with Android SDK < 11 (pre-Honeycomb).
 * Provides a simple list of settings and allows the user to modify them.
 */
public class UserPreferenceLegacyActivity extends PreferenceActivity {

	/**
	 * Assigned only when the preference resources are loaded; otherwise onPause compares against
	 * 0.
	 */
	private int prefSnapshot = 0;
	
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // On SDK 11 and above nothing is added here, so the screen shows no preferences.
        if (Build.VERSION.SDK_INT < 11) {
        	addPreferencesFromResource(PrefResIds.user_prefs_settings);
        	addPreferencesFromResource(PrefResIds.user_prefs_mversion);
        	 if (AppConfig.debug) {
        		 // The debug section appears only in debug builds, after the regular settings and
        		 // version entries.
        		 addPreferencesFromResource(PrefResIds.debug_settings);
        	 }
            prefSnapshot = DeviceInfo.getPrefsHash(this);
        }
    }

    /**
     * Compares the prefs hash with the one taken earlier.
     * If they differ, the prefs are applied and, when location is no longer allowed,
     * the location helper is cleared and restarted.
     */ 
    @Override
    protected void onPause()
    {
        if (this.prefSnapshot != DeviceInfo.getPrefsHash(this)) {
            DeviceInfo.applyPrefs(this);
            // A new snapshot ensures a later pause with no further edits does not apply the
            // preferences again.
            this.prefSnapshot = DeviceInfo.getPrefsHash(this);

            if (!DeviceInfo.isLocationAllowed(this))
            {
            	LocationHelper.clearCache(this);
            	LocationHelper.restartProviders();
            }
        }
        
        super.onPause();
    }
}
