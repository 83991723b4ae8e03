/*
 * Static accessors over the app's default shared preferences: a generated device id, permission
 * switches that read true when unset, location-sending options that read off, and the stored push
 * registration id. Changes are put into effect by applyPrefs, which broadcasts inside the app and
 * then logs the push state through syncRegistration; getPrefsHash lets a caller compare the
 * settings before and after an edit.
 */
package meridian.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.UUID;

/**
 * The device's identity and the user's settings: a stable device id, the location and push
 * preferences of the settings screen (res/xml/user_prefs_settings.xml), the location-sending
 * settings and the push registration id.
 */
public final class DeviceInfo {
    private static final String TAG = DeviceInfo.class.getSimpleName();

    static final String KEY_DEVICE_ID = "meridian.device_id";
    static final String KEY_REGISTRATION_ID = "meridian.registration_id";

    // keys of the settings screen
    static final String ALLOW_LOCATION = "allow_location";
    static final String ALLOW_WIFI_LOCATION = "allow_wifi_location";
    static final String ALLOW_SYSTEM_LOCATION = "allow_system_location";
    static final String ALLOW_PUSH = "allow_push";
    static final String ALLOW_PUSH_LOCATION = "allow_push_location";

    // location-sending settings (no screen; defaults apply)
    static final String LOCATION_THROTTLE = "location_throttle";
    static final String LOCATION_THROTTLE_SECONDS = "location_throttle_seconds";
    static final String LOCATION_REALTIME = "location_realtime";
    static final String LOCATION_DEBUG = "location_debug";

    private DeviceInfo() {
    }

    private static SharedPreferences prefs(Context context) {
        // Using the application context ties the preference file to the app, not to whichever
        // component is calling.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * A random id made on first use and kept in the preferences.
     */
    public static synchronized String getDeviceId(Context context) {
        // Synchronized so two first calls cannot each generate and store a different id; commit
        // writes synchronously, so the id is saved before it is returned.
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).commit();
        }
        return id;
    }

    public static boolean isLocationAllowed(Context context) {
        return prefs(context).getBoolean(ALLOW_LOCATION, true);
    }

    /**
     * Location is allowed and at least one way of locating is.
     */
    public static boolean isLocationEnabled(Context context) {
        // With nothing stored every switch reads true, so location counts as enabled on a fresh
        // install.
        return isLocationAllowed(context) && (canScanWifi(context) || canUseSystemLocation(context));
    }

    public static boolean canScanWifi(Context context) {
        // Also requires the master location switch, so turning ALLOW_LOCATION off disables Wi-Fi
        // scanning even when its own key is true.
        return isLocationAllowed(context) && prefs(context).getBoolean(ALLOW_WIFI_LOCATION, true);
    }

    public static boolean canUseSystemLocation(Context context) {
        return isLocationAllowed(context) && prefs(context).getBoolean(ALLOW_SYSTEM_LOCATION, true);
    }

    public static boolean isPushEnabled(Context context) {
        return prefs(context).getBoolean(ALLOW_PUSH, true);
    }

    public static boolean isThrottleEnabled(Context context) {
        return prefs(context).getBoolean(LOCATION_THROTTLE, false);
    }

    public static String getThrottleSeconds(Context context) {
        // Stored and returned as text, so callers must parse it into a number.
        return prefs(context).getString(LOCATION_THROTTLE_SECONDS, "2");
    }

    public static boolean isRealtimeMode(Context context) {
        return prefs(context).getBoolean(LOCATION_REALTIME, false);
    }

    public static boolean isDebugEnabled(Context context) {
        // The fallback reads AppConfig.debug at call time, so with no stored value it follows the
        // debug switch.
        return prefs(context).getBoolean(LOCATION_DEBUG, AppConfig.debug);
    }

    /**
     * A debuggable (test) build of the app.
     */
    public static boolean isTestBuild(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Whether the device has the Google services framework that push delivery needs.
     */
    public static boolean isSupported(Context context) {
        try {
            // Only the presence of the package matters; the lookup throws NameNotFoundException
            // when it is not installed.
            context.getPackageManager().getPackageInfo("com.google.android.gsf", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A hash of the settings-screen values, to see whether the user changed any.
     */
    public static int getPrefsHash(Context context) {
        SharedPreferences prefs = prefs(context);
        int hash = 0;
        String[] keys = {ALLOW_LOCATION, ALLOW_WIFI_LOCATION, ALLOW_SYSTEM_LOCATION, ALLOW_PUSH, ALLOW_PUSH_LOCATION};
        for (String key : keys) {
            // Each key adds one bit, first key highest: all true gives 31, and turning only
            // ALLOW_PUSH off gives 11101 in binary = 29. Hashes are only comparable when made with
            // the same key list in the same order.
            hash = hash * 2 + (prefs.getBoolean(key, true) ? 1 : 0);
        }
        return hash;
    }

    /**
     * Puts changed settings into effect: the push receiver of the application hears the
     * "meridian.settings.updated" broadcast and the registration is synced.
     */
    public static void applyPrefs(Context context) {
        // setPackage limits delivery to receivers inside this app; the broadcast goes out before
        // the registration is synced.
        context.sendBroadcast(new Intent("meridian.settings.updated").setPackage(context.getPackageName()));
        syncRegistration(context);
    }

    /**
     * Stores the push registration id; null clears it.
     */
    public static void setRegistrationId(Context context, String registrationId) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (registrationId == null) {
            // Removing the key rather than storing a value makes later reads fall back to their
            // null default.
            editor.remove(KEY_REGISTRATION_ID);
        } else {
            editor.putString(KEY_REGISTRATION_ID, registrationId);
        }
        // commit is synchronous, so a syncRegistration called right after sees the new id.
        editor.commit();
    }

    /**
     * Hands the push registration state to the push service. Push is not part of this build (no
     * push keys, no registration endpoint), so the state is only logged.
     */
    public static void syncRegistration(Context context) {
        String registrationId = prefs(context).getString(KEY_REGISTRATION_ID, null);
        // E.g. "push registration: none, push allowed" on a fresh install.
        Log.d(TAG, "push registration: " + (registrationId == null ? "none" : registrationId)
                + ", push " + (isPushEnabled(context) ? "allowed" : "off"));
    }

    /**
     * Re-applies the device state after the session changed.
     */
    public static void refresh(Context context) {
        syncRegistration(context);
    }
}
