/*
 * Models one list or home entry read from JSON. setJson copies the common keys into public fields
 * with defaults and keeps the JSON text, so that Java serialization can rebuild the transient JSON
 * objects in readObject. The Uri constructor builds the same shape of JSON for a hosted web page
 * and passes it through setJson, so both paths fill the fields alike.
 */
package meridian.model;

import android.net.Uri;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry of a list or of the home screen: a page, placemark, event or other item that
 * IntentRouter.pageIntent turns into an Intent.
 */
public class ListItem implements ListEntry, Serializable {
    public String id;
    public String title;
    public String name;
    public String displayName;
    public String description;
    public String kind;
    public String style;
    public String imageUrl;
    public String loginRequiredFlag;
    // JSONObject is not Serializable; the JSON travels as text and is parsed again on read.
    public transient JSONObject json;
    public transient JSONObject data;
    public transient JSONObject options;
    /**
     * Taken when setJson runs; later edits to json, data or options are not in it, so they are
     * lost across serialization.
     */
    private String jsonText;

    public ListItem(JSONObject json) {
        setJson(json);
    }

    /**
     * A link opened as a hosted web page, for example the inbox of the signed-in account.
     */
    public ListItem(Uri uri) {
        JSONObject json = new JSONObject();
        try {
            JSONObject options = new JSONObject();
            options.put("url", uri.toString());
            options.put("mode", "hosted");
            json.put("kind", "page");
            json.put("style", "webpage");
            json.put("title", "");
            // Stored as the string "true", matching the string type of loginRequiredFlag.
            json.put("login_required", "true");
            json.put("options", options);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        setJson(json);
    }

    private void setJson(JSONObject json) {
        this.json = json;
        jsonText = json.toString();
        id = json.optString("id");
        title = json.optString("title");
        // name falls back to title, and displayName always equals name after this.
        name = json.optString("name", title);
        displayName = name;
        description = json.optString("description");
        kind = json.optString("kind", "page");
        style = json.optString("style", "default");
        imageUrl = json.optString("image_url");
        // Kept as text; an absent key gives the string "false".
        loginRequiredFlag = json.optString("login_required", "false");
        data = json.optJSONObject("data");
        // data and options are never null after setJson, so callers can call opt on them directly.
        if (data == null) {
            data = new JSONObject();
        }
        options = json.optJSONObject("options");
        if (options == null) {
            options = new JSONObject();
        }
    }

    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            // Only the three JSON fields are transient; the string fields come back through
            // defaultReadObject. Stored text that does not parse fails the read with
            // InvalidObjectException.
            JSONObject parsed = new JSONObject(jsonText);
            json = parsed;
            data = parsed.optJSONObject("data");
            if (data == null) {
                data = new JSONObject();
            }
            options = parsed.optJSONObject("options");
            if (options == null) {
                options = new JSONObject();
            }
        } catch (JSONException e) {
            throw new java.io.InvalidObjectException(e.getMessage());
        }
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
