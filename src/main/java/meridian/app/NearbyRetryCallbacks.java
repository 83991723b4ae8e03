/*
 * Captive-portal callbacks for the nearby search: a retry only lifts the search block, so the next
 * location update searches again, and dismissing does nothing.
 */
package meridian.app;

import meridian.util.CaptivePortalCallback;

final class NearbyRetryCallbacks implements CaptivePortalCallback {
    final meridian.app.NearbyPlacesResponseHandler handler;

    NearbyRetryCallbacks(NearbyPlacesResponseHandler responsehandler) {
        handler = responsehandler;
    }

    @Override
    public final void onRetry() {
        handler.fragment.searchBlocked = false;

    }

    @Override
    public final void onDismiss() {

    }
}
