/*
 * Builds a fixed in-memory suggestion cursor from a list of sites: one row per site in list order,
 * with its position as _id. The Site objects are also kept in a parallel list, so the cursor
 * position indexes it directly.
 */
package meridian.search;

import android.app.SearchManager;
import android.database.MatrixCursor;
import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import meridian.model.Site;

/**
 * Site suggestions for the home search bar: one row per site with its name and address, and the
 * whole Site under the column "meridian_model_appinfo" (read back with getSerializable).
 */
public final class SiteSuggestionCursor extends MatrixCursor {
    public static final String SITE_COLUMN = "meridian_model_appinfo";
    private static final String[] COLUMNS = { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2, SITE_COLUMN };

    private final List<Site> sites = new ArrayList<Site>();

    public SiteSuggestionCursor(List<Site> sites) {
        super(COLUMNS, sites.size());
        for (Site site : sites) {
            // The site column stores siteId, while getSerializable returns the whole Site from the
            // parallel list. The _id equals that list's size just before the site is added.
            addRow(new Object[] { this.sites.size(), site.name, site.address, site.siteId });
            this.sites.add(site);
        }
    }

    /**
     * The Site of the current row for the site column, otherwise null.
     */
    public Serializable getSerializable(int column) {
        if (column != getColumnIndex(SITE_COLUMN) || isBeforeFirst() || isAfterLast()) {
            return null;
        }
        return sites.get(getPosition());
    }
}
