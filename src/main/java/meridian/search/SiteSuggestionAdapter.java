/*
 * Serves search-bar suggestions by loading the full site list through the ApiHelper, with itself
 * as the parser that turns the "apps" array into Site objects. It keeps the sites whose names
 * match the typed text and wraps them in a SiteSuggestionCursor. Each row is shown as its name and
 * address in the platform's two-line list item, and a chosen row turns into its site name.
 */
package meridian.search;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import meridian.cache.ApiHelper;
import meridian.cache.ApiResponse;
import meridian.cache.ResponseParseException;
import meridian.cache.ResponseParser;
import meridian.model.Site;
import meridian.util.JsonUtils;

/**
 * Suggestions for the home search bar: the list of all sites (apps/, through the suggestion store
 * and its cache) filtered on the typed text, matched at the start of any word of the name.
 */
public final class SiteSuggestionAdapter extends CursorAdapter implements ResponseParser {
    static final String SITES_ENDPOINT = "apps/?security_by_obscurity=true";

    private final ApiHelper store;
    private final Context context;

    public SiteSuggestionAdapter(Context context, ApiHelper store) {
        super(context, null, 0);
        // Site objects are built with the application context kept here, not with the context
        // passed in.
        this.context = context.getApplicationContext();
        this.store = store;
    }

    /**
     * Runs on the filter's worker thread; a failed load gives no suggestions.
     */
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // The text is trimmed and lowered in the same locale that matches uses for names. Blank
        // text returns an empty cursor without loading anything.
        String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
        List<Site> matches = new ArrayList<Site>();
        if (query.length() > 0) {
            try {
                Object sites = store.get(SITES_ENDPOINT, this);
                if (sites != null) {
                    for (Object item : (List) sites) {
                        Site site = (Site) item;
                        if (matches(site.name, query)) {
                            matches.add(site);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new SiteSuggestionCursor(matches);
    }

    static boolean matches(String name, String query) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.getDefault());
        // Matches at the start of the name or right after a space. For "Central Park Mall", "park"
        // and "park mall" match but "ark" does not; other separators such as hyphens do not start
        // a word.
        return lower.startsWith(query) || lower.contains(" " + query);
    }

    @Override
    public Object parse(ApiResponse response) throws ResponseParseException {
        // Throws ResponseParseException when the response has no JSON or when the "apps" array or
        // one of its entries cannot be read, so a partial list is never returned.
        JSONObject json = response.getJson();
        if (json == null) {
            throw new ResponseParseException();
        }
        List<Site> sites = new ArrayList<Site>();
        try {
            for (Object object : JsonUtils.toObjectList(json.getJSONArray("apps"))) {
                sites.add(new Site(context, (JSONObject) object));
            }
        } catch (JSONException e) {
            throw new ResponseParseException();
        }
        return sites;
    }

    @Override
    public boolean isValid(ApiResponse response, Object result) {
        // A result is kept only when the response succeeded and the list was parsed.
        return response.isSuccess() && result != null;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(1));
        ((TextView) view.findViewById(android.R.id.text2)).setText(cursor.getString(2));
    }

    /**
     * Column 1 is the name in SiteSuggestionCursor's column order, and column 2, shown by
     * bindView, is the address.
     */
    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor.getString(1);
    }
}
