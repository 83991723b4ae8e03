/*
 * Click handler that turns clicks on marker views into placemark clicks on the map, and ignores
 * clicks on any other view.
 */
package meridian.view;

import android.view.View;

final class ItemClickListener implements View.OnClickListener {

	final SVGMapView map;

	ItemClickListener(SVGMapView mapView) {
		this.map = mapView;
	}

	@Override
	public void onClick(View v) {
		if (v instanceof MarkerView) {
			map.onPlacemarkClicked(
				((MarkerView) v).getPlacemark());
		}
	}
}
