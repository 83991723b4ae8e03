package meridian.model;

import org.json.JSONObject;

public final class Facility extends ListItem {

    public boolean isFacility;
    public String groupedBy;

    public Facility(JSONObject json) {
        super(json);
        // The display name is taken from "label". groupedBy stays null when the key is absent.
        name = json.optString("label");
        displayName = name;
        isFacility = json.optBoolean("is_facility");
        groupedBy = json.optString("grouped_by", null);
    }
}
