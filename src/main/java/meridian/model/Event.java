/*
 * Serializable JSON record; missing keys give empty strings and an empty category list instead of
 * failing.
 */
package meridian.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An event of the app (AppConfig.events, keyed by eventId).
 */
public class Event implements Serializable {
    public String eventId;
    public String name;
    public List<String> categories = new ArrayList<String>();

    public Event(JSONObject json) {
        // Events without an "id" all get "", so in AppConfig.events the last one wins.
        eventId = json.optString("id");
        name = json.optString("name");
        JSONArray list = json.optJSONArray("categories");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                categories.add(list.optString(i));
            }
        }
    }
}
