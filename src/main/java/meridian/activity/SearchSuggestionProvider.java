package meridian.activity;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import meridian.model.AppConfig;
import meridian.model.SearchItem;
import meridian.model.SearchResults;

/**
 * Suggestions for the loaded site's search box: the typed text goes through the site's own search
 * (placemarks, entries, pages and events) and each result becomes a row that opens its link.
 */
public class SearchSuggestionProvider extends ContentProvider {
    /** The page types that open in a template page, so a suggestion may link to them. */
    public static final Collection<String> pageTypes = new HashSet<String>(
            Arrays.asList("list", "flightstats", "slideshow", "poster", "twitter"));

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
        String query = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : uri.getLastPathSegment();
        if (AppConfig.getInstance() == null || query == null || query.length() == 0
                || SearchManager.SUGGEST_URI_PATH_QUERY.equals(query)) {
            return cursor;
        }
        int id = 0;
        for (Object result : new SearchResults(query.trim().toLowerCase(java.util.Locale.US)).limit(10).results) {
            SearchItem item = (SearchItem) result;
            Uri link = item.getUri(false);
            cursor.addRow(new Object[]{id++, item.getTitle(), item.subtitle, item.getIconResource(false),
                    android.content.Intent.ACTION_VIEW, link != null ? link.toString() : null});
        }
        return cursor;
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
