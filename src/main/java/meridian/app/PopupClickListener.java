/*
 * Click handler for the map popup that reports the overlay's currently selected place to
 * FeaturedPlacesActivity.
 */
package meridian.app;

import android.view.View;

final class PopupClickListener implements View.OnClickListener {
	final PlaceOverlay overlay;

	PopupClickListener(PlaceOverlay overlay) {
		this.overlay = overlay;
	}

	@Override
	public final void onClick(View v) {
		FeaturedPlacesActivity.onPlaceSelected(overlay.activity, overlay.selectedPlace);
	}
}
