/*
 * Immutable record of one exit read from a JSONObject, with timing, type and accessibility fields.
 */
package meridian.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExitInfo {

    public final String exitId;
    public final float fixedSeconds;
    public final float perFloorSeconds;
    public final String type;
    public final String name;
    public final boolean accessible;
    public final String exitText;

    public ExitInfo(JSONObject json) throws JSONException {
        // getString throws JSONException when "id" is missing; other absent fields become empty
        // strings, 0 seconds or false.
        exitId = json.getString("id");
        name = json.optString("name");
        type = json.optString("type");
        exitText = json.optString("exit_text");
        fixedSeconds = (float) json.optDouble("fixed_seconds", 0.0);
        perFloorSeconds = (float) json.optDouble("per_floor_seconds", 0.0);
        accessible = json.optBoolean("accessible");
    }
}
