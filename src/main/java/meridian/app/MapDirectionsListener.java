/*
 * Opens a maps directions page for the fragment's place when a view is clicked. The destination is
 * the place's address when there is one, otherwise its coordinates.
 */
package meridian.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class MapDirectionsListener implements View.OnClickListener {
    final PlaceDetailFragment activity;
    
    MapDirectionsListener(PlaceDetailFragment activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // A non-empty address is URL-encoded as daddr; an empty or null address falls back to
        // "lat,lng", e.g. latitude 40.5 and longitude -73.9 give daddr=40.5,-73.9. saddr is left
        // blank in both cases.
        Uri uri = activity.place.address != null && !activity.place.address.isEmpty() ?
            Uri.parse("http://maps.google.com/maps?saddr=&daddr=" + Uri.encode(activity.place.address)) :
            Uri.parse("http://maps.google.com/maps?saddr=&daddr=" + activity.place.latitude + "," + activity.place.longitude);
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
    }
}
