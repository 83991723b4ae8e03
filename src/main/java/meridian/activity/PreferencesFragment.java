/*
 * Builds the settings screen on API 11 and up by stacking preference XML resources in order: user
 * settings, then the version entry, then debug settings in debug builds.
 */
package meridian.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import meridian.app.PrefResIds;
import meridian.util.AppConfig;

/**
 * The settings list of UserPreferenceActivity (API 11 and up): the same screens that
 * UserPreferenceLegacyActivity shows on older devices.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PreferencesFragment extends PreferenceFragment {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(PrefResIds.user_prefs_settings);
		addPreferencesFromResource(PrefResIds.user_prefs_mversion);
		if (AppConfig.debug) {
			// Added last, and only when meridian.util.AppConfig.debug is set.
			addPreferencesFromResource(PrefResIds.debug_settings);
		}
	}
}
