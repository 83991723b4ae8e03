/*
 * List adapter over the fragment's places list that draws each entry as a PlaceRowView in list
 * style.
 */
package meridian.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import meridian.model.Site;

final class NearbyPlacesAdapter extends ArrayAdapter<Site> {
    final NearbyPlacesFragment fragment;

    public NearbyPlacesAdapter(NearbyPlacesFragment fragment, Context context) {
        // The fragment's own list backs the adapter, so refilling it and calling
        // notifyDataSetChanged refreshes the rows.
        super(context, 0, 0, fragment.places);
        this.fragment = fragment;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Recycled views are cast straight to PlaceRowView, which holds because this adapter only
        // ever creates that type.
        if (view == null)
            view = new PlaceRowView(getContext());
        ((PlaceRowView) view).setPlace((Site) fragment.places.get(position));
        ((PlaceRowView) view).setStyle(ViewMode.LIST);
        return view;
    }
}
