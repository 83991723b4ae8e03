/*
 * Serves search box suggestions from the loaded site as a MatrixCursor. query runs the typed text
 * through SearchResults, placemarks only when the URI path has a "directions" segment. Each of up
 * to ten results becomes a SearchSuggestion built from the JSON that describe makes, and each
 * navigable one gets a row. Rows carry a relative link that SearchActivity resolves. The provider
 * is read-only: insert, delete and update throw.
 */
package meridian.activity;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import meridian.model.AppConfig;
import meridian.model.Event;
import meridian.model.LinkResolver;
import meridian.model.SearchItem;
import meridian.model.SearchMatch;
import meridian.model.SearchResults;
import meridian.model.SearchSuggestion;
import meridian.util.ListJoiner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suggestions for the loaded site's search box: the typed text goes through the site's own search
 * (placemarks, entries, pages and events) and each result becomes a SearchSuggestion row that opens
 * its link. The start-point search (searchable_directions, suggest path "directions") searches
 * placemarks only, and its rows start directions from the place ("meridian.GetDirections").
 */
public class SearchSuggestionProvider extends ContentProvider {
    /** The page types that open in a template page, so a suggestion may link to them. */
    public static final Collection<String> pageTypes = new HashSet<String>(
            Arrays.asList("list", "flightstats", "slideshow", "poster", "twitter"));

    /**
     * The column order must match the order of values in each addRow call: id, title, subtitle,
     * icon, intent action, intent data.
     */
    private static final String[] COLUMNS = {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_ICON_1,
            SearchManager.SUGGEST_COLUMN_INTENT_ACTION, SearchManager.SUGGEST_COLUMN_INTENT_DATA};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // The text comes from the first selection argument when one is given, otherwise from the
        // last path segment of the URI.
        String query = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : uri.getLastPathSegment();
        if (AppConfig.getInstance() == null || query == null || query.length() == 0
                || SearchManager.SUGGEST_URI_PATH_QUERY.equals(query)) {
            return cursor;
        }
        boolean directions = uri.getPathSegments().contains("directions");
        // Row ids count only the rows actually added, so skipped results leave no gaps.
        int id = 0;
        for (Object result : new SearchResults(query.trim().toLowerCase(java.util.Locale.US), directions).limit(10).results) {
            SearchItem item = (SearchItem) result;
            // A placemark result passes its own id as the only stop; other results pass an empty
            // list.
            List<String> stops = item.getPlacemark() != null ? Arrays.asList(item.getPlacemark().id) : new ArrayList<String>();
            SearchSuggestion suggestion = new SearchSuggestion(describe(item), directions, stops);
            if (!suggestion.navigable) {
                continue;
            }
            // Example: stops ["12"] give "placemarks/directions?to=12", and several stops are
            // joined with commas. Without stops the row links to the result's own URI, or has no
            // data when that URI is null.
            Uri link = suggestion.stops != null ? Uri.parse("placemarks/directions?to=" + ListJoiner.join(suggestion.stops, ","))
                    : item.getUri(false);
            cursor.addRow(new Object[]{id++, suggestion.getTitle(), suggestion.subtitle, suggestion.getIconResource(false),
                    suggestion.action, link != null ? link.toString() : null});
        }
        return cursor;
    }

    /** A result as SearchSuggestion reads it: its label, and the kind and type of what it links to. */
    private static JSONObject describe(SearchItem item) {
        JSONObject json = new JSONObject();
        // Only SearchMatch results carry a source, and it decides between page and event; a result
        // with neither gets only its label.
        Object source = item instanceof SearchMatch ? ((SearchMatch) item).source : null;
        try {
            json.put("label", item.getTitle());
            if (item.getPlacemark() != null) {
                json.put("kind", "placemark").put("type", item.getPlacemark().type);
            } else if (source instanceof LinkResolver) {
                json.put("kind", "page").put("type", ((LinkResolver) source).type);
            } else if (source instanceof Event) {
                json.put("kind", "event");
            }
        } catch (JSONException e) {
            // Wrapped in an unchecked exception so a failure surfaces instead of returning a
            // partial description.
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public String getType(Uri uri) {
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
