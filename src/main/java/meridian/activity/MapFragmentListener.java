/*
 * Adapts MapView callbacks to a MapFragment: most events are forwarded unchanged, while taps on
 * placemark markers launch other activities. A callout tap on a placemark marker logs a page view
 * and starts the placemark's activity from IntentRouter. A directions tap on a placemark marker is
 * converted to a Placemark2 and starts the directions activity. Each launch happens only when some
 * installed activity can handle the intent.
 */
package meridian.activity;

import android.content.Context;
import android.content.Intent;

import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.maps.MapFragment;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.PlacemarkMarker;

import meridian.model.AppConfig;
import meridian.model.Placemark2;
import meridian.util.Analytics;

public final class MapFragmentListener implements MapView.MapViewListener {
	
	private final Context appContext;
	private final MapFragment fragment;
	
	public MapFragmentListener(MapFragment mapFragment) {
		// The fragment must already be attached, since getActivity() is called here; the
		// application context is kept rather than the activity.
		appContext = mapFragment.getActivity().getApplicationContext();
		fragment = mapFragment;
	}
	
	@Override
	public final Marker markerForPlacemark(final Placemark placemark) {
		return fragment.markerForPlacemark(placemark);
	}
	
	@Override
	public final void onCalloutClick(final Marker marker) {
		fragment.onCalloutClick(marker);
		fragment.getMapView().onMapClick();
		if (marker instanceof PlacemarkMarker) {
			final Placemark pm = ((PlacemarkMarker)marker).getPlacemark();
			Analytics.trackPageView(String.format("/%s/tap_placemark/%s", 
					AppConfig.getInstance().site.getName(), pm.getName()));
			Intent activityView = IntentRouter.placemarkIntent(appContext, pm);
			if (activityView != null) {
				// Checking that an activity resolves avoids ActivityNotFoundException from
				// startActivity; without a match the tap does nothing more.
				if (appContext.getPackageManager().queryIntentActivities(activityView, 0).size()>0) {
					fragment.startActivity(activityView);
				}
			}
		}
	}
	
	@Override
	public final void onDirectionsClick(final Marker destination) {
		if (destination instanceof PlacemarkMarker) {
			fragment.getMapView().onMapClick();
			// Builds the Placemark2 that IntentRouter receives: the key's id, the parent key's id
			// as the map key, and the x and y position.
			Placemark2 placemark2 = new Placemark2();
            Placemark pm = ((PlacemarkMarker)destination).getPlacemark();
            placemark2.id = pm.getKey().getId();
            placemark2.mapKey = pm.getKey().getParent().getId();
            placemark2.x = pm.getX();
            placemark2.y = pm.getY();
            final Intent intent = IntentRouter.directionsIntent(AppConfig.getInstance(), placemark2);
            if (intent != null) {
                if (appContext.getPackageManager().queryIntentActivities(intent, 0).size()>0) {
                	fragment.startActivity(intent);
                }
            }
		} else {
			// Markers that are not placemarks get the fragment's own directions handling instead.
			fragment.onDirectionsClick(destination);
		}
	}
	
	@Override
	public final void onDirectionsClosed() {
		fragment.onDirectionsClosed();
	}
	
	@Override
	public final void onDirectionsError(final Throwable err) {
		fragment.onDirectionsError(err);
	}
	
	@Override
	public final void onMapLoadFail(final Throwable err) {
		fragment.onMapLoadFail(err);
	}
	
	@Override
	public final void onMapLoadFinish() {
		fragment.onMapLoadFinish();
	}
	
	@Override
	public final void onMapLoadStart() {
		fragment.onMapLoadStart();
	}
	
	@Override
	public final void onMarkerSelect(final Marker marker) {
		fragment.onMarkerSelect(marker);
	}
	
	@Override
	public final void onRouteStepIndexChange(final int index) {
		fragment.onRouteStepIndexChange(index);
	}
	
	@Override
	public final void onUseAccessiblePathsChange() {
		fragment.onUseAccessiblePathsChange();
	}
}
