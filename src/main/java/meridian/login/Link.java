/*
 * A serializable title and URL pair built from a JSON object's "title" and "link" keys; optString
 * gives "" for a missing key.
 */
package meridian.login;

import java.io.Serializable;

import org.json.JSONObject;

public final class Link implements Serializable {
    public String url;
    public String title;

    private Link(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public Link(JSONObject json) {
        this(json.optString("title"), json.optString("link"));
    }

}
