/*
 * Runnable that passes a captured list of places to the activity's places overlay through
 * setPlaces when it runs.
 */
package meridian.app;

import java.util.List;

@SuppressWarnings("unchecked")
final class FeaturedPlacesUpdater implements Runnable {
	final FeaturedPlacesActivity activity;
	final List places;

	FeaturedPlacesUpdater(FeaturedPlacesActivity activity, List places) {
		this.activity = activity;
		this.places = places;
	}

	@Override
	public final void run() {
		activity.placesOverlay.setPlaces(places);
	}
}
