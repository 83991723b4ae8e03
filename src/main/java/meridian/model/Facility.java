/*
 * Reads a facility list entry from JSON on top of ListItem's fields and parses nested
 * sub-facilities recursively into more Facility objects; placemarks starts empty and is not filled
 * here.
 */
package meridian.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Facility extends ListItem {

    public boolean isFacility;
    public String groupedBy;
    public String category;
    public String type; // the placemark type, for directions to the nearest one
    public List<Placemark2> placemarks = new ArrayList<Placemark2>(); // loaded on demand
    public List<Facility> subFacilities = new ArrayList<Facility>();

    public Facility(JSONObject json) {
        super(json);
        name = json.optString("label");
        displayName = name;
        isFacility = json.optBoolean("is_facility");
        // The explicit null default leaves groupedBy null rather than an empty string when the key
        // is absent.
        groupedBy = json.optString("grouped_by", null);
        // An empty title falls back to the label.
        if (title.length() == 0) {
            title = name;
        }
        category = json.optString("category");
        type = json.optString("type");
        JSONArray subs = json.optJSONArray("sub_facilities");
        if (subs != null) {
            for (int i = 0; i < subs.length(); i++) {
                JSONObject sub = subs.optJSONObject(i);
                // Array entries that are not JSON objects are skipped.
                if (sub != null) {
                    subFacilities.add(new Facility(sub));
                }
            }
        }
    }
}
