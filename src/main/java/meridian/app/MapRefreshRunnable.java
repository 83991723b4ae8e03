/*
 * Runnable that reloads places for the activity that owns the map when it runs.
 */
package meridian.app;

final class MapRefreshRunnable implements Runnable {
	final FeaturedMapView map;
	final FeaturedPlacesActivity activity;

	MapRefreshRunnable(FeaturedMapView map, FeaturedPlacesActivity activity) {
		this.map = map;
		this.activity = activity;
	}

	@Override
	public final void run() {
		FeaturedPlacesActivity.loadPlaces(map.activity);
	}
}
