/*
 * Parses one list section from JSON and serves it through the ListEntry accessors; the description
 * and image are fixed, so only the title varies per section.
 */
package meridian.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A section of a list page: its title (shown as a header row) and its items.
 */
public class AppEntry implements ListEntry {
    public String title;
    public List<ListItem> items = new ArrayList<ListItem>();

    /**
     * A missing title gives "", a missing "items" array gives an empty list, and entries that are
     * not objects are skipped.
     */
    public AppEntry(JSONObject json) {
        title = json.optString("title");
        JSONArray list = json.optJSONArray("items");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item != null) {
                    items.add(new ListItem(item));
                }
            }
        }
    }

    public String getTitle() {
        return title;
    }

    /**
     * Always empty, and the image url always null, so callers must accept a null image.
     */
    public String getDescription() {
        return "";
    }

    public String getImageUrl() {
        return null;
    }
}
