package meridian.view;

import android.os.AsyncTask;

import meridian.model.MapInfo;

/**
 * Runs the pending action and refreshes overlays off the UI thread, then posts a reload once the
 * spinner is hidden.
 */
final class MapLoadTask extends AsyncTask<Void, Boolean, Void> {

	final SVGMapView map;

	MapLoadTask(SVGMapView mapView) {
		this.map = mapView;
	}

	@Override
	protected final Void doInBackground(Void... params) {
		// Execute pending action, if any
		if (map.pendingAction != null) {
			map.pendingAction.run();
			// Called right after the action runs so the map can react before the overlays refresh.
			map.pendingAction = null;
		}
		if (map.listener != null) {
			MapCallbacks callbacks = map.listener;
			MapInfo map = this.map.map;
		}
		// Refresh overlays, hide spinner
		map.refreshOverlays();
		if (map.isSpinnerShowing()) {
			// Hide spinner and reload map
			map.setSpinner(-1);
			// Posted so the reload runs on the view's thread rather than the background thread.
			map.post(new ReloadRunnable(this));
		}
		return null;
	}
}
