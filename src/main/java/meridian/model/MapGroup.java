/*
 * Holds a map group's id and name read from JSON; absent keys give empty strings.
 */
package meridian.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A group of maps (for example the floors of one building); maps name it by MapInfo.groupId.
 */
public class MapGroup implements Serializable {
    public String id;
    public String name;

    public MapGroup(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
    }
}
