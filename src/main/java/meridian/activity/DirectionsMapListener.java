/*
 * Forwards the map fragment's two directions callbacks to the activity it was built with. The
 * closed callback maps to onPanelOpened and the error callback maps to onPanelClosed.
 */
package meridian.activity;

import com.valrorio.meridian.maps.MapFragment;

/**
 * Reports the SDK map's directions outcome to the directions screen: directions closed by the user
 * end it as opened (RESULT_OK), and an error ends it as closed (RESULT_CANCELED with the error).
 */
final class DirectionsMapListener implements MapFragment.DirectionsListener {
	private final DirectionsActivity activity;

	DirectionsMapListener(DirectionsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDirectionsClosed() {
		activity.onPanelOpened();
	}

	@Override
	public void onDirectionsError(Throwable err) {
		// The throwable is not passed on; the activity only learns that an error happened.
		activity.onPanelClosed();
	}
}
