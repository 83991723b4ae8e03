/*
 * Handles a click on a view whose layout params carry a placemark. The map's placemark handler
 * runs first. Only when it returns false does the map zoom to the cluster group rooted at that
 * placemark.
 */
package meridian.view;

import android.view.View;

import meridian.PanelLayoutParams;
import meridian.model.ClusterGroup;
import meridian.model.Placemark2;

final class MarkerClickListener implements View.OnClickListener {

	final SVGMapView map;

	MarkerClickListener(SVGMapView mapView) {
		this.map = mapView;
	}

	@Override
	public void onClick(View view) {
		PanelLayoutParams layoutParams =
			(PanelLayoutParams) view.getLayoutParams();
		if (layoutParams != null && layoutParams.listener != null) {
			Placemark2 placemark = (Placemark2) layoutParams.listener;
			// Click on the placemark itself
			boolean wasClicked = map.onPlacemarkClicked(placemark);
			if (!wasClicked) {
				// Not handled: zoom on this placemark's group instead
				ClusterGroup group = map.map.getGroups().findGroup(placemark);
				// Only the group's root placemark triggers a zoom. The group's scale is computed
				// once and stored on the group: the root's area if a root exists, else the bounds'
				// width times height.
				if (group != null && map.mapView != null &&
						group.root == placemark) {
					// Zoom to this group
					float groupScale =
						group.scale > 0 ? group.scale :
						group.root != null ? group.scale = group.root.area :
						(group.scale = group.getBounds().width() * group.getBounds().height());
					float currentScale =
						map.map.width * map.map.height;
					// Zooms only when the group's scale is at least a fifth of the map's width
					// times height; for a 1000x800 map that means 160000 or more.
					if (groupScale >= currentScale * 0.2) {
						// Zoom on group's bounds
						map.mapView.zoomToRect(
							group.getBounds(),
							map.mapView.getCurrentRotation());
					}
				}
			}
		}
	}
}
