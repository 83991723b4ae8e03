/*
 * Turns a list page's JSON into a model. The constructor reads the display mode, the layout flags
 * and one AppEntry per section object. load fetches the page through ApiHelper and hands the
 * response JSON to that constructor. getSection cuts a one-section page out of the kept JSON.
 */
package meridian.model;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import meridian.cache.ApiHelper;
import meridian.cache.ApiResponse;
import meridian.cache.ResponseParseException;
import meridian.cache.ResponseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list page: its sections, display mode and layout flags. info is the JSON it was read from,
 * so a section can be shown again from an Intent extra.
 */
public class ListData {
    private static final String TAG = ListData.class.getSimpleName();

    public List<AppEntry> entries = new ArrayList<AppEntry>();
    /**
     * sections is the same list object as entries, not a copy; assigning a new list to either
     * field breaks that link.
     */
    public List<AppEntry> sections = entries;
    public boolean flat;
    public boolean hideSections;
    public double layoutVersion;
    public JSONObject info;
    private DisplayMode mode;

    public ListData(JSONObject json) {
        info = json;
        mode = DisplayMode.fromString(json.optString("display_mode"));
        flat = json.optBoolean("flat");
        hideSections = json.optBoolean("hide_sections");
        // A missing or non-numeric layout_version gives 0.
        layoutVersion = json.optDouble("layout_version", 0);
        // A missing sections array leaves the list empty; items that are not JSON objects are
        // skipped, so entry indexes can differ from the JSON array indexes that getSection uses.
        JSONArray list = json.optJSONArray("sections");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject section = list.optJSONObject(i);
                if (section != null) {
                    entries.add(new AppEntry(section));
                }
            }
        }
    }

    /**
     * Fetches and parses a list page (an API endpoint such as "list?id=..&page_id=.."). Runs on a
     * background thread; returns null on any failure.
     */
    public static ListData load(Context context, String url) {
        ApiHelper helper = new ApiHelper(context);
        try {
            // The parser's result is cast here; a response without JSON makes parse throw, which
            // the catch below turns into a null return.
            return (ListData) helper.get(url, new ResponseParser() {
                public Object parse(ApiResponse response) throws ResponseParseException {
                    JSONObject json = response.getJson();
                    if (json == null) {
                        throw new ResponseParseException();
                    }
                    return new ListData(json);
                }

                public boolean isValid(ApiResponse response, Object result) {
                    return false;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error loading list " + url, e);
            return null;
        } finally {
            // Runs on success and on failure, so the helper is always released.
            helper.release();
        }
    }

    /**
     * The list made of the one section at the index, with the same display mode.
     */
    public ListData getSection(int index) {
        JSONObject json;
        try {
            // Copies info through its text so the put calls below leave this page's JSON
            // untouched.
            json = new JSONObject(info.toString());
            JSONArray all = info.optJSONArray("sections");
            JSONArray one = new JSONArray();
            // An out-of-range index or a page without sections yields a page with no sections
            // rather than an exception.
            if (all != null && index >= 0 && index < all.length()) {
                one.put(all.get(index));
            }
            json.put("sections", one);
            // The single-section page is never flat, whatever this page says.
            json.put("flat", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new ListData(json);
    }

    public DisplayMode getMode() {
        return mode;
    }

    public DisplayMode getDisplayMode() {
        return mode;
    }
}
