/*
 * Opens the place in a map app through a geo: URI sent as an ACTION_VIEW intent.
 */
package meridian.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class MapClickListener implements View.OnClickListener {
    final PlaceDetailFragment fragment;

    MapClickListener(PlaceDetailFragment placedetailfragment) {
        fragment = placedetailfragment;
    }

    @Override
    public final void onClick(View v) {
        String format;
        Uri geo;
        // A non-empty address wins and goes out URI-encoded as a search query at 0,0; otherwise
        // raw coordinates are used, e.g. latitude 51.5 and longitude -0.12 give geo:51.5,-0.12.
        if (fragment.place.address != null && fragment.place.address.length() > 0) {
            format = "geo:0,0?q=" + Uri.encode(fragment.place.address);
            geo = Uri.parse(format);
        } else {
            format = "geo:" + fragment.place.latitude + ',' + fragment.place.longitude;
            geo = Uri.parse(format);
        }
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, geo);
        fragment.startActivity(mapIntent);
    }
}
