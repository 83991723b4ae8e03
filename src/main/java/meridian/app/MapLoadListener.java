package meridian.app;

import android.support.v4.app.Fragment;

import com.valrorio.meridian.maps.MapFragment;

import meridian.activity.MapViewEventHandler;

/**
 * Once the map has loaded, it attaches an event handler to the map view; the stored fragment must
 * be a MapFragment or the cast fails.
 */
final class MapLoadListener implements MapFragment.MapFragmentListener {
	final AppActivity activity;
	final Fragment fragment;

	MapLoadListener(AppActivity activity, Fragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
	}

	public final void onMapLoadFinish() {
		((MapFragment) this.fragment).getMapView().setListener(new MapViewEventHandler((MapFragment) this.fragment));
	}
}
