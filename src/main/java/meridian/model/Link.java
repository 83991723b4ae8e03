/*
 * Serializable pair parsed from JSON.
 */
package meridian.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * An image link of a slideshow: the image url and its caption (never null).
 */
public class Link implements Serializable {
    public String url;
    public String caption;

    public Link(JSONObject json) {
        // A missing url gives "" rather than null.
        url = json.optString("url");
        caption = json.optString("caption");
    }
}
