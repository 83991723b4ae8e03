/*
 * Two-field holder read from JSON.
 */
package meridian.model;

import org.json.JSONObject;

/**
 * A search-result decorator fetched from a decorator link: a kind (1 normal, 2 good, 3 bad,
 * 4 promo, 5 featured; anything else is plain text) and its text.
 */
public class Badge {
    public int badgeType;
    public String text;

    public Badge(JSONObject json) {
        // A missing key gives 0, outside the listed kinds, so the badge shows as plain text.
        badgeType = json.optInt("badge_type");
        text = json.optString("text");
    }
}
