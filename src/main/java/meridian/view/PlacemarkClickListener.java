/*
 * Click handler bound to one placemark at construction; every click on its view reports that
 * placemark to the map.
 */
package meridian.view;

import android.view.View;

import meridian.model.Placemark2;

final class PlacemarkClickListener implements View.OnClickListener {

	final SVGMapView map;
	final Placemark2 placemark;

	PlacemarkClickListener(SVGMapView mapView, Placemark2 placemark) {
		this.map = mapView;
		this.placemark = placemark;
	}

	@Override
	public void onClick(View v) {
		map.onPlacemarkClicked(placemark);
	}
}
