/*
 * Keeps per-site user data for web pages as one JSON object per site id in a private preferences
 * file. getUserData reads and parses that object. setUserData reads it through getUserData,
 * replaces one key and writes the whole object back, so each write rewrites the site's entire
 * entry. The site id is looked up in AppConfig on every call, so the data follows whichever site
 * is open.
 */
package meridian.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The native side that template pages reach as the JavaScript object "__localserver__" (their
 * URLs carry apiproxy=__localserver__): a store of the user's data (for example
 * "pinned_placemarks"), kept per site in shared preferences. One instance, set up by the
 * application.
 */
public class LocalServerBridge {
    private static final String TAG = LocalServerBridge.class.getSimpleName();
    private static final String PREFS = "meridian.localserver.userdata";
    private static LocalServerBridge instance;

    private final Context context;

    public LocalServerBridge(Context context) {
        // Holds the application context, so the bridge does not keep an activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * The bridge set by the application, or one on the open app's context when none was set.
     */
    public static synchronized LocalServerBridge getInstance() {
        // Returns null when no instance was set and no app is loaded.
        if (instance == null && AppConfig.getInstance() != null) {
            instance = new LocalServerBridge(AppConfig.getInstance().context);
        }
        return instance;
    }

    public static synchronized void setInstance(LocalServerBridge bridge) {
        instance = bridge;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String siteKey() {
        AppConfig config = AppConfig.getInstance();
        // Without an open site, every call falls back to one shared key.
        return config != null && config.site != null && config.site.siteId != null ? config.site.siteId : "";
    }

    /**
     * The open site's user data: the whole object for a null key, else {key: value} (value null
     * when unset).
     */
    public JSONObject getUserData(String key) {
        JSONObject data;
        try {
            // Stored text that is not a JSON object is logged and treated as an empty object, so a
            // corrupt entry reads as empty.
            data = new JSONObject(prefs().getString(siteKey(), "{}"));
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing JSON", e);
            data = new JSONObject();
        }
        if (key == null) {
            return data;
        }
        JSONObject one = new JSONObject();
        try {
            // An unset key maps to JSONObject.NULL, which becomes null in the JSON text.
            one.put(key, data.opt(key) != null ? data.opt(key) : JSONObject.NULL);
        } catch (JSONException e) {
            Log.e(TAG, "Error", e);
        }
        return one;
    }

    /** JavaScript: the user data as JSON text, all of it for an empty key. */
    @JavascriptInterface
    public String getUserDataJson(String key) {
        return getUserData(key == null || key.length() == 0 ? null : key).toString();
    }

    /** JavaScript: stores one value, given as JSON text (for example a list of pinned placemarks). */
    @JavascriptInterface
    public boolean setUserData(String key, String jsonValue) {
        try {
            JSONObject data = getUserData(null);
            // Wrapping the text as {"v": ...} lets any JSON value be parsed, not only objects:
            // "[1,2]" becomes an array and "3" a number. Invalid text throws, and the method
            // returns false.
            data.put(key, jsonValue == null ? JSONObject.NULL : new JSONObject("{\"v\":" + jsonValue + "}").get("v"));
            // commit writes synchronously, and its result is returned to the page.
            return prefs().edit().putString(siteKey(), data.toString()).commit();
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing JSON", e);
            return false;
        }
    }
}
