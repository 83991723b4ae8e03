/*
 * Records one hit of a search term against a source that is a placemark, a page (LinkResolver) or
 * an event. Title, category prefix, URI and icon are derived from the source's type each time they
 * are asked for. The subtitle snippet is computed once in the constructor from text and query, so
 * later changes to text or matchedNames do not alter it. SearchResults builds these, adds to score
 * and may rewrite text or fill matchedNames after construction.
 */
package meridian.model;

import android.net.Uri;

import java.io.Serializable;
import java.util.List;

import meridian.app.DrawableIds;
import meridian.app.StringIds;
import meridian.util.ListJoiner;

public final class SearchMatch extends SearchItem
                               implements Serializable {

    public String query = "";       // The query that matched something in this SearchMatch
    public String text = "";        // The text that matched the query
    /**
     * Boxed so SearchItem.compareTo can compare scores with Integer.compareTo; starts at zero.
     */
    public Integer score = 0;
    public List matchedNames;       // Placemark IDs grouped under this match
    public Object source;           // The source (Placemark, Page or Event)

    public SearchMatch(Object source_, String query_, String text_) {
        query = query_;
        source = source_;
        text = text_;
        subtitle = computeSnippet();
    }

    /**
     * Returns an empty string for a null source or for a type other than the three handled.
     */
    private String sourceTitle() {
        String ret = "";
        if (source != null) {
            if (source instanceof Placemark2) {
                Placemark2 source_placemark = (Placemark2) source;
                if (source_placemark.title.length() > 0 ||
                    matchedNames == null) {
                    ret = source_placemark.title;
                } else {
                    // Untitled grouped placemarks are shown as the nearest one.
                    ret = AppConfig.getResourceString(
                        StringIds.mr_facilities_nearest, "Nearest");
                }
            } else if (source instanceof LinkResolver) {
                ret = ((LinkResolver) source).title;
            } else if (source instanceof Event) {
                ret = ((Event) source).name;
            }
        }
        return ret;
    }

    /**
     * Prefers the template's category over its name, and returns null (no prefix) for the reserved
     * "Placemark" category, for a placemark whose template is not found, and for pages; every
     * event gets "Event".
     */
    private String sourceCategory() {
        if (source instanceof Placemark2) {
            Placemark2 source_placemark = (Placemark2) source;
            SearchCategory searchCategory =
                AppConfig.getInstance().templatesById.get(
                    source_placemark.categoryId);
            if (searchCategory != null) {
                String category = "";
                if (searchCategory.category.length() > 0) {
                    category = searchCategory.category;
                } else {
                    category = searchCategory.name;
                }

                if (category.equals("Placemark")) {
                    // Hidden.  Don't show.
                    category = null;
                }

                return category;
            }
        } else if (source instanceof Event) {
            return "Event";
        }

        return null;
    }

    @Override
    public Uri getUri(boolean viaVoice) {
        String uri_src;
        if (source != null) {
            if (source instanceof Placemark2) {
                Placemark2 source_placemark = (Placemark2) source;
                // A locatable placemark opened by touch links to its own page; voice requests and
                // unlocatable placemarks get directions instead.
                if (!viaVoice && source_placemark.isLocatable()) {
                    uri_src = "placemarks/" + source_placemark.id;
                } else {
                    if (matchedNames != null) {
                        // Grouped matches route to the ids collected in matchedNames: ["p2","p3"]
                        // gives "placemarks/directions?to=p2%2Cp3" once the comma is encoded.
                        uri_src = "placemarks/directions?to=" +
                            Uri.encode(ListJoiner.join(matchedNames, ","));
                    } else {
                        uri_src = "placemarks/directions?to=" + source_placemark.id;
                    }
                }
            } else if (source instanceof LinkResolver) {
                uri_src = "pages/" + ((LinkResolver) source).id;
            } else if (source instanceof Event) {
                uri_src = "events/" + ((Event) source).eventId;
            } else {
                uri_src = "";
            }
        } else {
            uri_src = "";
        }
        // Unknown or null sources parse the empty string, so a Uri is still returned.
        return Uri.parse(uri_src);
    }

    @Override
    public Placemark2 getPlacemark() {
        Placemark2 ret = null;
        if (source != null && source instanceof Placemark2) {
            ret = (Placemark2) source;
        }
        return ret;
    }

    @Override
    public int getIconResource(boolean large) {
        int ret;

        if (large) {
            ret = DrawableIds.mro_disclosure_indicator_large;
        } else {
            ret = DrawableIds.mro_disclosure_indicator;
        }

        // Unlocatable placemarks swap the disclosure arrow for a pin icon of the same size.
        if (source != null && source instanceof Placemark2 &&
            !((Placemark2) source).isLocatable()) {
            if (large) {
                ret = DrawableIds.mro_disclosure_pin_large;
            } else {
                ret = DrawableIds.mro_disclosure_pin;
            }
        }

        return ret;
    }

    @Override
    public String getTitle() {
        return getDisplayText();
    }

    public String getDisplayText() {
        String title = sourceTitle();
        String category = sourceCategory();
        if (category != null) {
            // Shown as "Category › Title", for example "Event › Concert".
            return category + " \u203a " + title;
        } else {
            return title;
        }
    }

    public String computeSnippet() {
        String snippet = "";
        String category = sourceCategory();

        // When the matched text is the title or the category, it already appears in the display
        // text, so the snippet stays empty.
        boolean standalone = sourceTitle().equals(text) ||
            (category != null && category.equals(text));

        if (!standalone) {
            int bar_pos = text.indexOf(query);
            // Long text is trimmed to start twelve characters before the hit: a query found at
            // index 20 gives "…" plus the text from index 8; a hit at index 12 or less, or no hit
            // (-1), keeps the whole text.
            if (bar_pos > 12) {
                snippet = "…" + text.substring(bar_pos - 12);
            } else {
                snippet = text;
            }
        }

        return snippet;
    }
}
