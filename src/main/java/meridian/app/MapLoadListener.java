/*
 * When the map finishes loading, installs a MapFragmentListener on the map view of the wrapped
 * fragment.
 */
package meridian.app;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.valrorio.meridian.maps.MapFragment;

import meridian.activity.MapFragmentListener;

public final class MapLoadListener implements MapFragment.MapFragmentListener {
	final Activity activity;
	final Fragment fragment;

	public MapLoadListener(Activity activity, Fragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
	}

	/**
	 * The fragment must be a MapFragment, or the cast throws ClassCastException.
	 */
	public final void onMapLoadFinish() {
		((MapFragment) this.fragment).getMapView().setListener(new MapFragmentListener((MapFragment) this.fragment));
	}
}
