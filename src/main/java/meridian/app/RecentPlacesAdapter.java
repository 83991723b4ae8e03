/*
 * Adapts the owning fragment's recentPlaces list to rows, showing each site in a PlaceRowView and
 * reusing a recycled row when the list view supplies one.
 */
package meridian.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import meridian.model.Site;

final class RecentPlacesAdapter extends ArrayAdapter<Site> {

    final RecentPlacesFragment owner;

    public RecentPlacesAdapter(RecentPlacesFragment owner, Context context) {
        // The adapter is backed by the owner's own list, so the fragment's clear and add calls
        // followed by notifyDataSetChanged update the rows.
        super(context, 0, 0, owner.recentPlaces);
        this.owner = owner;
    }

    @Override
    public View getView(final int position, final View convertView,
                        final ViewGroup parent) {
        Site item = owner.recentPlaces.get(position);
        // A null entry in the list yields a null row view.
        if (item == null) {
            return null;
        }
        View vw;
        // A recycled view is assumed to be a PlaceRowView, since this adapter creates no other row
        // type.
        if (convertView == null) {
            vw = new PlaceRowView(getContext());
        } else {
            vw = convertView;
        }

        ((PlaceRowView) vw).setPlace(item);
        return vw;
    }
}
