/*
 * Captive-portal callback for the featured places activity: a retry reloads the places, and
 * dismissing does nothing.
 */
package meridian.app;

import meridian.util.CaptivePortalCallback;

final class FeaturedPlacesListener implements CaptivePortalCallback {
	final FeaturedPlacesActivity activity;

	FeaturedPlacesListener(FeaturedPlacesActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onDismiss() {
	}

	@Override
	public final void onRetry() {
		FeaturedPlacesActivity.loadPlaces(activity);
	}
}
