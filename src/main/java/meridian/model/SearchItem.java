/*
 * Base row type for search results, giving a title, subtitle, URI, a default disclosure icon and
 * no placemark; subclasses override these to derive them from their own data.
 */
package meridian.model;

import android.net.Uri;

import meridian.app.DrawableIds;

public class SearchItem implements Comparable {
    public String title = "";
    public String subtitle = "";
    public Uri uri;

    public Uri getUri(boolean viaVoice) {
        return uri;
    }

    public Placemark2 getPlacemark() {
        return null;
    }

    public int getIconResource(boolean large) {
        int ret;
        if (large) {
            ret = DrawableIds.mro_disclosure_indicator_large;
        } else {
            ret = DrawableIds.mro_disclosure_indicator;
        }
        return ret;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int compareTo(Object b) {
        SearchItem a = this;
        SearchItem b_item = (SearchItem) b;
        int ret = 0;

        // Two matches sort by descending score, then ascending matched text; any other pairing
        // sorts by title alone, so a sorted list puts the strongest matches first. The argument
        // must be a SearchItem or the cast throws.
        if (a instanceof SearchMatch && b_item instanceof SearchMatch) {
            SearchMatch this_match = (SearchMatch) a;
            SearchMatch that_match = (SearchMatch) b_item;
            ret = that_match.score.compareTo(this_match.score);
            if (ret == 0) {
                ret = this_match.text.compareTo(that_match.text);
            }
        } else {
            ret = title.compareTo(b_item.title);
        }

        return ret;
    }

    @Override
    public String toString() {
        return title;
    }
}
