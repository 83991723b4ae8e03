/*
 * Builds a search row from one server-supplied JSON link object.
 */
package meridian.model;

import android.net.Uri;

import org.json.JSONObject;

public final class SearchLink extends SearchItem {

    public Uri imageUri;
    public Uri decoratorUri;
    public Badge decorator;

    public SearchLink(JSONObject link) {
        title = link.optString("title");
        subtitle = link.optString("subtitle");

        // optString gives an empty string for a missing key, so each URI is parsed only when its
        // key is present and non-empty, and otherwise stays null.
        String link_uri_str = link.optString("link");
        if (link_uri_str.length() > 0) {
            uri = Uri.parse(link_uri_str);
        }

        String image_uri_str = link.optString("image");
        if (image_uri_str.length() > 0) {
            imageUri = Uri.parse(image_uri_str);
        }

        String decorator_link_uri_str = link.optString("decorator_link");
        if (decorator_link_uri_str.length() > 0) {
            decoratorUri = Uri.parse(decorator_link_uri_str);
        }

        // The badge is built only when decorator holds a JSON object.
        JSONObject badge = link.optJSONObject("decorator");
        if (badge != null) {
            decorator = new Badge(badge);
        }
    }
}
