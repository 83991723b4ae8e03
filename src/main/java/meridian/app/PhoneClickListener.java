/*
 * Click handler that dials the phone number of the fragment's place.
 */
package meridian.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the dialer with the place's phone number.
 */
final class PhoneClickListener implements View.OnClickListener {
    final PlaceDetailFragment fragment;

    PhoneClickListener(PlaceDetailFragment placedetailfragment) {
        fragment = placedetailfragment;
    }

    @Override
    public final void onClick(View v) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call; the
        // number is read at click time.
        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + fragment.place.phone));
        fragment.startActivity(dialIntent);
    }
}
