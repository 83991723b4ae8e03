/*
 * Builds a site's app config from JSON, either a given object or the first of two files found in
 * the app folder, then fills indexes for maps, placemarks, pages, events, templates, beacons and
 * access points. A static current instance is shared app-wide: static helpers read it, and
 * setInstance replaces it and broadcasts. Static file helpers place every site under an "apps"
 * folder of internal storage, one subfolder per site id. Parsing runs once per constructor against
 * freshly initialised collections.
 */
package meridian.model;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.valrorio.meridian.editor.EditorKey;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import meridian.login.Account;
import meridian.util.FileUtils;
import meridian.util.ImageCache;
import meridian.util.ResourceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The loaded site's configuration: the parsed app JSON (app.json of a standard-UI site, or
 * appdata.json of an unpacked bundle) indexed by id, the site's file layout on disk, and the
 * current instance (installed with setInstance when an app is shown).
 */
public class AppConfig {
    private static final String TAG = AppConfig.class.getSimpleName();
    /** Local broadcast sent when a new app is installed as the current one. */
    public static final String APP_LOADED = "meridian.AppLoaded";

    /**
     * Shared by every static helper here; null until setInstance runs.
     */
    private static AppConfig instance;

    /**
     * Always the application context, so a config can outlive the screen that built it.
     */
    public Context context;
    public Site site;
    public AppTheme theme;
    public JSONObject json;
    /**
     * Insertion-ordered maps keep the JSON's order, which getDefaultMap and the list lookups rely
     * on.
     */
    public Map<String, MapInfo> maps = new LinkedHashMap<String, MapInfo>();
    public Map<String, MapGroup> mapGroups = new LinkedHashMap<String, MapGroup>();
    public Map<String, Placemark2> placemarks = new LinkedHashMap<String, Placemark2>();
    public Map<String, List<Placemark2>> placemarksByType = new HashMap<String, List<Placemark2>>();
    public Map<String, LinkResolver> pages = new LinkedHashMap<String, LinkResolver>();
    public Map<String, Event> events = new LinkedHashMap<String, Event>();
    public Map<String, SearchCategory> templatesById = new LinkedHashMap<String, SearchCategory>();
    public List<Facility> facilities = new ArrayList<Facility>();
    public List<Placemark2> landmarks = new ArrayList<Placemark2>();
    public List<String> searchExamples = new ArrayList<String>();
    /**
     * Several addresses can point to the same access point object.
     */
    public Map<String, WifiAccessPoint> accessPoints = new HashMap<String, WifiAccessPoint>();
    public Map<String, Beacon> beacons = new HashMap<String, Beacon>();
    public String beaconUuid = "";
    public String locationServer = "";
    public Account organization;
    public boolean standardUi;
    public int mapMode;
    /**
     * Empty when the JSON has no key, which makes the lookup in getDefaultMap fall through.
     */
    private String defaultMapId = "";
    private String editorKey = "";
    private List<String> features = new ArrayList<String>();

    /**
     * A standard-UI app from its JSON (the app response body or the saved app.json).
     */
    public AppConfig(Site site, JSONObject json, Context context) throws JSONException {
        // The site must be set before parse, which reads and updates it.
        this.site = site;
        this.context = context.getApplicationContext();
        parse(json);
    }

    /**
     * An app from its folder: the unpacked bundle's appdata.json (or a standard-UI site's saved
     * app.json).
     */
    public AppConfig(Site site, File appDir, Context context) {
        this.site = site;
        this.context = context.getApplicationContext();
        // appdata.json wins over app.json; with neither readable, "{}" builds an empty config with
        // default values.
        String text = FileUtils.readString(new File(appDir, "appdata.json"));
        if (text == null) {
            text = FileUtils.readString(new File(appDir, "app.json"));
        }
        try {
            parse(new JSONObject(text != null ? text : "{}"));
        } catch (JSONException e) {
            // Turns the checked parse failure into an unchecked one, so a broken file fails the
            // constructor outright.
            throw new IllegalStateException("Bad appdata.json in " + appDir, e);
        }
    }

    /**
     * Any JSONException thrown by an entry's constructor, such as a beacon missing "major" or a
     * page missing "id", aborts the whole parse.
     */
    private void parse(JSONObject json) throws JSONException {
        this.json = json;
        JSONObject siteJson = json.optJSONObject("site");
        if (siteJson != null) {
            // Saved before update, which may overwrite it.
            String id = site.siteId;
            site.update(siteJson);
            // The id comes from the App-Id header or the request; the JSON may not rename it.
            if (id != null && id.length() > 0) {
                site.siteId = id;
            }
        }
        // Read after site.update, so the JSON's site block can change it.
        standardUi = site.standardUi;
        JSONObject themeJson = json.optJSONObject("theme");
        if (themeJson != null) {
            // A theme in the JSON wins; otherwise the shared theme instance is used.
            theme = new AppTheme(context, themeJson);
        } else {
            theme = AppTheme.getInstance(context);
        }
        // Only fills an empty site theme and never replaces one already set.
        if (site.theme == null) {
            site.theme = theme;
        }
        // Missing keys give 0 or the empty string rather than throwing.
        mapMode = json.optInt("map_mode");
        defaultMapId = json.optString("default_map_id");
        editorKey = json.optString("editor_key");
        features = strings(json.optJSONArray("features"));
        searchExamples = strings(json.optJSONArray("search_examples"));
        beaconUuid = json.optString("beacon_uuid");
        locationServer = json.optString("location_server");

        List<MapInfo> mapList = new ArrayList<MapInfo>();
        for (JSONObject o : objects(json, "maps")) {
            mapList.add(new MapInfo(o));
        }
        addMaps(mapList);
        for (JSONObject o : objects(json, "map_groups")) {
            MapGroup group = new MapGroup(o);
            // A later group with the same id replaces the earlier one but keeps its position.
            mapGroups.put(group.id, group);
        }
        List<Placemark2> placemarkList = new ArrayList<Placemark2>();
        for (JSONObject o : objects(json, "placemarks")) {
            placemarkList.add(new Placemark2(o));
        }
        addPlacemarks(placemarkList);
        for (JSONObject o : objects(json, "pages")) {
            LinkResolver page = new LinkResolver(o);
            // Keyed by pageUri, which the page sets equal to its id.
            pages.put(page.pageUri, page);
        }
        for (JSONObject o : objects(json, "events")) {
            Event event = new Event(o);
            events.put(event.eventId, event);
        }
        for (JSONObject o : objects(json, "templates")) {
            // Templates go through an XML element because SearchCategory is built from one.
            SearchCategory template = new SearchCategory(templateElement(o));
            templatesById.put(template.id, template);
        }
        for (JSONObject o : objects(json, "facilities")) {
            facilities.add(new Facility(o));
        }
        JSONObject org = json.optJSONObject("organization");
        if (org != null) {
            organization = new Account(org, context);
        }
        for (JSONObject o : objects(json, "beacons")) {
            Beacon beacon = new Beacon(o);
            beacons.put(beacon.getId(), beacon);
        }
        for (JSONObject o : objects(json, "access_points")) {
            WifiAccessPoint ap = new WifiAccessPoint(o);
            // Scans report BSSIDs, so the AP is found under each of its addresses.
            for (String address : ap.addresses) {
                // A later access point sharing an address takes that key over.
                accessPoints.put(address, ap);
            }
        }
    }

    /**
     * A missing key gives an empty list, and entries that are not objects are skipped, so callers
     * loop without null checks.
     */
    private static List<JSONObject> objects(JSONObject json, String key) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        JSONArray array = json.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    result.add(o);
                }
            }
        }
        return result;
    }

    /**
     * A null array gives an empty list.
     */
    private static List<String> strings(JSONArray array) {
        List<String> result = new ArrayList<String>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                result.add(array.optString(i));
            }
        }
        return result;
    }

    /**
     * The XML element SearchCategory reads, made from a JSON template: its string values become
     * attributes, and each of "searchable_keys" a searchable child.
     */
    private static Element templateElement(JSONObject o) {
        // Example: {"id":"food","searchable_keys":["name"]} becomes a template element with
        // id="food" and one string child with key="name" and searchable="true".
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element element = doc.createElement("template");
            for (java.util.Iterator<String> keys = o.keys(); keys.hasNext();) {
                String key = keys.next();
                Object value = o.get(key);
                // Nested arrays and objects are skipped as attributes, so "searchable_keys"
                // appears only as children.
                if (!(value instanceof JSONArray) && !(value instanceof JSONObject)) {
                    element.setAttribute(key, String.valueOf(value));
                }
            }
            for (String key : strings(o.optJSONArray("searchable_keys"))) {
                Element child = doc.createElement("string");
                child.setAttribute("key", key);
                child.setAttribute("searchable", "true");
                element.appendChild(child);
            }
            return element;
        } catch (Exception e) {
            // Wraps parser configuration and JSON errors in an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- current instance

    public static AppConfig getInstance() {
        // Null before the first setInstance or after closing.
        return instance;
    }

    /**
     * Makes the config the current app (null closes it) and tells the screens that listen for
     * "meridian.AppLoaded".
     */
    public static void setInstance(AppConfig config) {
        // The field is set before the broadcast, so receivers calling getInstance see the new
        // config; closing with null sends nothing.
        instance = config;
        if (config != null && config.context != null) {
            // The local broadcast stays inside this app's process.
            LocalBroadcastManager.getInstance(config.context).sendBroadcast(new Intent(APP_LOADED));
        }
    }

    // ---------------------------------------------------------------- files of a site

    private static File appsRoot(Context context) {
        // Internal files storage, so each site folder is private to the app.
        return new File(context.getFilesDir(), "apps");
    }

    /**
     * The folder of a site's app: app.json, or the unpacked bundle (appdata.json and its files,
     * app.zip and apphash.txt).
     */
    public static File getAppDir(String siteId, Context context) {
        return new File(appsRoot(context), siteId);
    }

    public static File getAppHashFile(String siteId, Context context) {
        return new File(getAppDir(siteId, context), "apphash.txt");
    }

    /**
     * Stores the site's domain beside its app folder.
     */
    public static void writeDomainFile(String siteId, String domain, Context context) {
        // A sibling of the site folder, not inside it: site "abc" gives apps/abc-DOMAIN.
        File file = new File(getAppDir(siteId, context) + "-DOMAIN");
        // Creates the apps folder if this is the first site written.
        file.getParentFile().mkdirs();
        // A null domain is stored as an empty file rather than skipped.
        FileUtils.writeString(file, domain != null ? domain : "");
    }

    public File getDataDir() {
        // Follows site.siteId, so the folder is the one parse left after restoring the id.
        return getAppDir(site.siteId, context);
    }

    public File getAppFile(String name) {
        return new File(getDataDir(), name);
    }

    public static ImageCache getDataStore(Context context) {
        // Every config shares the one ImageCache instance.
        return ImageCache.getInstance(context);
    }

    // ---------------------------------------------------------------- lookups

    /** The Google Maps v1 key for the legacy featured places map (a build setting). */
    public static String getSourceKey() {
        // Fully qualified because the build setting lives in a class with the same simple name.
        return meridian.app.AppConfig.mapsApiKey;
    }

    public String getSiteId() {
        return site.siteId;
    }

    public EditorKey getEditorKey() {
        // A new key object on each call, built from the stored string.
        return new EditorKey(editorKey, null);
    }

    public boolean hasNewSdkFeature() {
        // Exact, case-sensitive match on an entry of the "features" array.
        return features.contains("new_sdk");
    }

    public boolean isLocationDisabled() {
        return site.disableLocationPrompts;
    }

    public static boolean hasOrganization() {
        // Checks the current instance, not a particular config.
        return instance != null && instance.organization != null;
    }

    /**
     * The default map: "default_map_id", else the first map flagged default, else the first map.
     */
    public MapInfo getDefaultMap() {
        // Example: with no "default_map_id" the lookup under "" misses, then the first map flagged
        // default wins, else the first map in JSON order; an app with no maps returns null.
        MapInfo result = maps.get(defaultMapId);
        if (result == null) {
            for (MapInfo map : maps.values()) {
                if (map.isDefault) {
                    return map;
                }
            }
            if (!maps.isEmpty()) {
                result = maps.values().iterator().next();
            }
        }
        return result;
    }

    /**
     * The maps of one map group, in the app's order.
     */
    public List<MapInfo> getMapsByType(String groupId) {
        // A full scan on each call; the result is a new list in map order.
        List<MapInfo> result = new ArrayList<MapInfo>();
        for (MapInfo map : maps.values()) {
            if (map.groupId.equals(groupId)) {
                result.add(map);
            }
        }
        return result;
    }

    /**
     * The placemarks on one map.
     */
    public List<Placemark2> getPlacemarksByGroup(String mapId) {
        // Matches on each placemark's mapId, scanning every placemark.
        List<Placemark2> result = new ArrayList<Placemark2>();
        for (Placemark2 placemark : placemarks.values()) {
            if (placemark.mapId.equals(mapId)) {
                result.add(placemark);
            }
        }
        return result;
    }

    /**
     * The visible placemarks on one map that have their own page.
     */
    public List<Placemark2> getPlacemarksWithContent(String mapId) {
        List<Placemark2> result = new ArrayList<Placemark2>();
        for (Placemark2 placemark : getPlacemarksByGroup(mapId)) {
            if (!placemark.hidden && placemark.hasContent) {
                result.add(placemark);
            }
        }
        return result;
    }

    /**
     * Indoor-positioning map tokens to map ids.
     */
    public HashMap getTokenToMapIds() {
        // Maps with an empty token are skipped; when two maps share a token, the later one wins.
        HashMap<String, String> result = new HashMap<String, String>();
        for (MapInfo map : maps.values()) {
            if (map.token.length() > 0) {
                result.put(map.token, map.id);
            }
        }
        return result;
    }

    public void addMaps(List<MapInfo> list) {
        for (MapInfo map : list) {
            // A map with an existing id replaces the old one in place.
            maps.put(map.id, map);
        }
    }

    /**
     * Adds placemarks to the indexes by id and by type, and the landmarks list.
     */
    public void addPlacemarks(List<Placemark2> list) {
        for (Placemark2 placemark : list) {
            // Replacing a placemark removes the old copy from its type list and from landmarks
            // first, so neither holds it twice. Example: "p1" of type "shop" reloaded as type
            // "cafe" leaves the shop list and joins the cafe list.
            Placemark2 old = placemarks.put(placemark.id, placemark);
            if (old != null) {
                List<Placemark2> sameType = placemarksByType.get(old.type);
                if (sameType != null) {
                    sameType.remove(old);
                }
                landmarks.remove(old);
            }
            List<Placemark2> sameType = placemarksByType.get(placemark.type);
            if (sameType == null) {
                sameType = new ArrayList<Placemark2>();
                placemarksByType.put(placemark.type, sameType);
            }
            sameType.add(placemark);
            // A replaced landmark is re-added at the end, so landmark order follows the latest
            // additions.
            if (placemark.landmark) {
                landmarks.add(placemark);
            }
        }
    }

    /**
     * True for a link into the current app: the app's own url scheme with no host, the
     * "fakedomain" host, or the site's domain or id as host.
     */
    public static boolean matchesAppLink(Uri uri) {
        // Reads the static field once so every check uses the same config even if setInstance runs
        // meanwhile.
        AppConfig config = instance;
        if (uri == null || config == null || uri.getScheme() == null) {
            return false;
        }
        // Scheme and host compare ignoring case.
        String scheme = ResourceUtils.loadString(config.context, "url_scheme");
        if (scheme == null || !scheme.equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String host = uri.getHost();
        return host == null || host.length() == 0 || host.equalsIgnoreCase(Site.FAKE_DOMAIN)
                || host.equalsIgnoreCase(config.site.domain) || host.equalsIgnoreCase(config.site.siteId);
    }

    /**
     * A string resource through the current app's context, or the fallback.
     */
    public static String getResourceString(int resId, String fallback) {
        // Falls back when no app is current or the resource is missing; the missing case is logged
        // as a warning.
        if (instance != null && instance.context != null) {
            try {
                return instance.context.getString(resId);
            } catch (Resources.NotFoundException e) {
                Log.w(TAG, "Missing string resource " + resId);
            }
        }
        return fallback;
    }
}
