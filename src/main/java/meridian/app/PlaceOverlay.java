/*
 * Map overlay that shows one red marker per place and one shared popup button above the tapped
 * marker. Clicking the popup reports the selected place to the activity. setPlaces swaps the
 * marker list and repopulates it, and tapping anywhere else hides the popup.
 */
package meridian.app;

import android.view.View;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import meridian.model.Site;
import meridian.util.AppConfig;

final class PlaceOverlay extends ItemizedOverlay {

	final FeaturedPlacesActivity activity;
	private List items;
	private Button popupButton;
	Site selectedPlace;

	public PlaceOverlay(FeaturedPlacesActivity activity) {
		super(boundCenterBottom(activity.getResources().getDrawable(
				DrawableIds.da_marker_red)));
		items = new ArrayList();
		this.activity = activity;
		// populate runs on the still-empty list so that size() and createItem agree from the
		// start.
		populate();
	}

	public final void setPlaces(List sites) {
		items.clear();
		for (Iterator iterator = sites.iterator(); iterator.hasNext(); items
				.add(new PlaceOverlayItem((Site) iterator.next())))
			;
		// populate rebuilds the markers from items through createItem, and invalidating
		// featuredAdapter asks for a redraw with the new markers.
		populate();
		activity.featuredAdapter.invalidate();
	}

	protected final OverlayItem createItem(int i) {
		return (OverlayItem) items.get(i);
	}

	protected final boolean onTap(int i) {
		// The popup is inflated and added to featuredAdapter on the first tap and reused for every
		// later tap.
		if (popupButton == null) {
			popupButton = (Button) activity.getLayoutInflater().inflate(
					LayoutResources.mr_popup_pointer, null);
			popupButton.setOnClickListener(new PopupClickListener(this));
			activity.featuredAdapter.addView(popupButton);
		}
		OverlayItem overlayItem = (OverlayItem) items.get(i);
		selectedPlace = ((PlaceOverlayItem) overlayItem).place;
		popupButton.setVisibility(View.VISIBLE);
		popupButton.setText(overlayItem.getTitle());
		// The popup is lifted 42 dp above the marker's point; for example, at density 2 the offset
		// is -84 px.
		int yOffset = 0 - (int) (42F * AppConfig.density);
		MapView.LayoutParams mLayoutParams = new MapView.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				overlayItem.getPoint(), 0, yOffset,
				MapView.LayoutParams.BOTTOM_CENTER);
		mLayoutParams.mode = MapView.LayoutParams.MODE_MAP;
		popupButton.setLayoutParams(mLayoutParams);
		return true;
	}

	@Override
	public final boolean onTap(GeoPoint p, MapView mapView) {
		if (popupButton != null)
			popupButton.setVisibility(View.GONE);
		return super.onTap(p, mapView);
	}

	public final int size() {
		return items.size();
	}
}
