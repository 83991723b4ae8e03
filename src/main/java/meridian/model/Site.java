/*
 * Holds one site's id, domain, details and flags, filled from site JSON through update or from a
 * deep link. update only overwrites keys present in the JSON, so it can merge partial JSON into an
 * existing site, and toJson writes the same keys back. The theme is rebuilt from its kept JSON
 * text after deserialization through a static application context. The first constructor given a
 * context stores that context, so themes can only be built once such a site has been made in the
 * process.
 */
package meridian.model;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

import meridian.util.ResourceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One site (app) of the directory: its id, domain, place details and UI flags. Built from the
 * site list JSON, from a deep link, or from the app response headers (AppUnpacker).
 */
public class Site implements Serializable {
    private static final String TAG = Site.class.getSimpleName();
    /** Deep-link host that means "the site already open". */
    static final String FAKE_DOMAIN = "fakedomain";
    /** The application context, kept to rebuild the theme of a deserialized site. */
    private static Context appContext;

    public String siteId = "";
    public String domain = "";
    public String name = "";
    public String address = "";
    public String phone = "";
    public boolean standardUi;
    public boolean enabled = true;
    public boolean featured;
    public boolean isDefault;
    public boolean isHosted;
    public boolean legacyMode;
    public boolean searchEnabled;
    public boolean landmarksEnabled;
    public boolean templatesEnabled;
    public boolean useTemplateFragment;
    public boolean autoLoadPlaces;
    public boolean remotePlacemarks;
    public boolean embedsPlacemarkMaps;
    public boolean disableLocationPrompts;
    public double latitude;
    public double longitude;
    public double distance;
    public transient AppTheme theme;
    private String themeJson;

    public Site() {
    }

    public Site(String siteId, String domain) {
        this.siteId = siteId;
        this.domain = domain;
    }

    public Site(Context context, JSONObject json) throws JSONException {
        // Stores the context before update, so buildTheme can work inside it.
        keepContext(context);
        // getString throws JSONException when id is missing; update then reads the same value
        // again.
        siteId = json.getString("id");
        update(json);
        // A site JSON without a theme gets the default theme.
        if (theme == null) {
            theme = buildTheme(null);
        }
    }

    /**
     * A site named by a deep link: the link's host is the site's domain, and the host
     * "fakedomain" means the site already open.
     */
    public Site(Context context, Uri uri) {
        keepContext(context);
        String host = uri.getHost();
        // A link without a host leaves every field at its default.
        if (host == null || host.length() == 0) {
            return;
        }
        if (host.equalsIgnoreCase(FAKE_DOMAIN)) {
            // Copies only id, domain, name and standardUi from the open site; without an open
            // site, this site stays blank.
            AppConfig current = AppConfig.getInstance();
            if (current != null && current.site != null) {
                siteId = current.site.siteId;
                domain = current.site.domain;
                name = current.site.name;
                standardUi = current.site.standardUi;
            }
        } else {
            domain = host;
        }
    }

    private static void keepContext(Context context) {
        // The first non-null context wins; later contexts are ignored.
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Sets the fields present in the JSON (site list entry or the app JSON's "site" object).
     */
    final void update(JSONObject json) {
        // Each read falls back to the current value, so absent keys leave fields unchanged:
        // {"name": "A"} changes only name.
        siteId = json.optString("id", siteId);
        domain = json.optString("domain", domain);
        name = json.optString("name", name);
        address = json.optString("address", address);
        phone = json.optString("phone", phone);
        standardUi = json.optBoolean("standard_ui", standardUi);
        enabled = json.optBoolean("enabled", enabled);
        featured = json.optBoolean("featured", featured);
        isDefault = json.optBoolean("is_default", isDefault);
        isHosted = json.optBoolean("is_hosted", isHosted);
        legacyMode = json.optBoolean("legacy_mode", legacyMode);
        searchEnabled = json.optBoolean("search_enabled", searchEnabled);
        landmarksEnabled = json.optBoolean("landmarks_enabled", landmarksEnabled);
        templatesEnabled = json.optBoolean("templates_enabled", templatesEnabled);
        useTemplateFragment = json.optBoolean("use_template_fragment", useTemplateFragment);
        autoLoadPlaces = json.optBoolean("auto_load_places", autoLoadPlaces);
        remotePlacemarks = json.optBoolean("remote_placemarks", remotePlacemarks);
        embedsPlacemarkMaps = json.optBoolean("embeds_placemark_maps", embedsPlacemarkMaps);
        disableLocationPrompts = json.optBoolean("disable_location_prompts", disableLocationPrompts);
        latitude = json.optDouble("latitude", latitude);
        longitude = json.optDouble("longitude", longitude);
        distance = json.optDouble("distance", distance);
        JSONObject themeObject = json.optJSONObject("theme");
        // The theme and its kept text change only when the JSON has a theme object.
        if (themeObject != null) {
            themeJson = themeObject.toString();
            theme = buildTheme(themeObject);
        }
    }

    /**
     * The site's theme, or the default theme when the site names none.
     */
    private static AppTheme buildTheme(JSONObject json) {
        if (appContext == null) {
            // Returns null until some constructor with a context has run in this process.
            return null;
        }
        return json != null ? new AppTheme(appContext, json) : AppTheme.getInstance(appContext);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            // theme is transient. It is rebuilt from the kept text, or as the default theme when
            // no text was kept. A parse error is logged, and theme stays null.
            theme = buildTheme(themeJson != null ? new JSONObject(themeJson) : null);
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing JSON", e);
        }
    }

    /**
     * The same keys the constructor reads, so new Site(context, toJson()) gives this site back.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", siteId);
        json.put("domain", domain);
        json.put("name", name);
        json.put("address", address);
        json.put("phone", phone);
        json.put("standard_ui", standardUi);
        json.put("enabled", enabled);
        json.put("featured", featured);
        json.put("is_default", isDefault);
        json.put("is_hosted", isHosted);
        json.put("legacy_mode", legacyMode);
        json.put("search_enabled", searchEnabled);
        json.put("landmarks_enabled", landmarksEnabled);
        json.put("templates_enabled", templatesEnabled);
        json.put("use_template_fragment", useTemplateFragment);
        json.put("auto_load_places", autoLoadPlaces);
        json.put("remote_placemarks", remotePlacemarks);
        json.put("embeds_placemark_maps", embedsPlacemarkMaps);
        json.put("disable_location_prompts", disableLocationPrompts);
        json.put("latitude", latitude);
        json.put("longitude", longitude);
        json.put("distance", distance);
        // The theme is written back only when one came from JSON.
        if (themeJson != null) {
            json.put("theme", new JSONObject(themeJson));
        }
        return json;
    }

    /**
     * True when the host is one of the app's supported web domains (the string resource
     * mr_supported_domains: a JSON array of {domain, is_regex}).
     */
    public static boolean isSupportedDomain(String host, Context context) {
        String domains = ResourceUtils.loadString(context, "mr_supported_domains");
        // A null host, or an empty or missing resource, means no domain is supported.
        if (host == null || domains == null || domains.length() == 0) {
            return false;
        }
        try {
            JSONArray list = new JSONArray(domains);
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.optJSONObject(i);
                // Array items that are not objects are skipped.
                if (entry == null) {
                    continue;
                }
                String domain = entry.optString("domain");
                if (entry.optBoolean("is_regex")) {
                    // matches requires the whole host to fit the pattern, not just a part of it;
                    // both branches ignore case.
                    if (Pattern.compile(domain, Pattern.CASE_INSENSITIVE).matcher(host).matches()) {
                        return true;
                    }
                } else if (domain.equalsIgnoreCase(host)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            // A malformed resource is logged and treated as listing no domains.
            Log.e(TAG, "Error parsing JSON", e);
        }
        return false;
    }

    /**
     * This and the four getters below all return siteId under different names.
     */
    public String getUniqueKey() {
        return siteId;
    }

    public String getSiteKey() {
        return siteId;
    }

    public String getSiteId() {
        return siteId;
    }

    public String getKey() {
        return siteId;
    }

    public String getAppId() {
        return siteId;
    }

    public String getName() {
        return name;
    }

    /**
     * The site's position as E6 integers: x is the latitude, y the longitude.
     */
    public Point getPoint() {
        // Scales degrees by a million and rounds: a latitude of 12.3456789 gives 12345679.
        return new Point((int) Math.round(latitude * 1e6), (int) Math.round(longitude * 1e6));
    }

    @Override
    public String toString() {
        // The site's name is what shows wherever the object is turned into text.
        return name;
    }
}
