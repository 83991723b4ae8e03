/*
 * Runnable that passes a places list to NearbyPlacesFragment.showPlaces, so cached results posted
 * through runOnUiThread update views on the UI thread.
 */
package meridian.app;

import java.util.List;

final class PlacesUpdater implements Runnable
{
    final NearbyPlacesResponseHandler handler;
    final List places;

    PlacesUpdater(NearbyPlacesResponseHandler responsehandler, List place) {
        handler = responsehandler;
        places = place;
    }

    @Override
    public final void run() {
        NearbyPlacesFragment.showPlaces(handler.fragment, places);
    }
}
