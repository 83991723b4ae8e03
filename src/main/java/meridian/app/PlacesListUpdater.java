/*
 * Runnable that passes a captured places list to AllPlacesActivity.showPlaces when it runs.
 */
package meridian.app;

import java.util.List;

@SuppressWarnings("unchecked")
final class PlacesListUpdater implements Runnable {
	final AllPlacesActivity activity;
	final List places;

	PlacesListUpdater(AllPlacesActivity activity, List places) {
		this.activity = activity;
		this.places = places;
	}

	@Override
	public final void run() {
		activity.showPlaces(places);
	}
}
