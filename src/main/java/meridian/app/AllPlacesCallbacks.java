/*
 * Captive-portal dialog callbacks for the all-places screen: a retry reloads the places, and
 * dismissing the dialog does nothing.
 */
package meridian.app;

import meridian.util.CaptivePortalCallback;

final class AllPlacesCallbacks implements CaptivePortalCallback {
    final AllPlacesActivity activity;

    AllPlacesCallbacks(AllPlacesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRetry() {
        activity.loadPlaces();
    }

    @Override
    public final void onDismiss() {

    }
}
