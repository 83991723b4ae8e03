/*
 * Backs a list with the catalog's sites, showing each as a PlaceRowView and reusing a recycled row
 * view when the list passes one in.
 */
package meridian.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import meridian.model.Site;

final class PlaceAdapter extends ArrayAdapter {
    public PlaceAdapter(PlaceCatalog catalog, Context context) {
        super(context, 0, 0, catalog.sites);
        this.catalog = catalog;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        Site site = catalog.sites.get(position);
        View rowView = null;
        if (site != null) {
            rowView = convertView;
            // A recycled view is cast to PlaceRowView, since this adapter creates no other row
            // type.
            if (convertView == null) {
                rowView = new PlaceRowView(getContext());
            }
            ((PlaceRowView) rowView).setPlace(site);
        }
        return rowView;
    }

    final PlaceCatalog catalog;
}
