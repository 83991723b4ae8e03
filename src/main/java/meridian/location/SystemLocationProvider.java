/*
 * Bridges platform callbacks into the LocationProvider pipeline: start registers this object for
 * updates, each delivered Location becomes a map-relative estimate passed to addFix, and stop
 * unregisters. A boolean flag keeps start and stop idempotent, so repeated calls neither register
 * twice nor remove a listener that was never added.
 */
package meridian.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * A location provider that listens to the system location manager (GPS, network) and places each
 * fix on the geo-referenced map that contains it.
 */
public final class SystemLocationProvider extends LocationProvider implements LocationListener {
    private final LocationManager locationManager;
    /**
     * True between a start and the next stop; both methods check it first.
     */
    private boolean requestingUpdates;

    public SystemLocationProvider(final Context context) {
        // The application context keeps the manager from holding on to a short-lived activity.
        this.locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override public final void start() {
        if (!requestingUpdates) {
            requestingUpdates = true;
            Criteria criteria = new Criteria();
            criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
            // A minimum time and distance of zero ask for every fix the system offers; the
            // criteria let the manager choose the provider, and a null looper delivers callbacks
            // on the calling thread's looper, so start must run on a looper thread.
            locationManager.requestLocationUpdates(0, 0, criteria, this, null);
        }
    }

    @Override public final void stop() {
        if (requestingUpdates) {
            locationManager.removeUpdates(this);
            requestingUpdates = false;
        }
    }

    /**
     * Fixed label identifying this provider.
     */
    @Override public final String getName() {
        return "SystemProvider";
    }

    @Override
    public final void onLocationChanged(Location location) {
        LocationEstimate estimate = LocationEstimate.fromLocation(location);
        // A fix outside every geo-referenced map gives no estimate.
        if (estimate != null) addFix(estimate);
    }

    /**
     * Provider and status changes are ignored; only fixes matter here.
     */
    @Override
    public final void onProviderDisabled(String s) { }
    @Override
    public final void onProviderEnabled(String s) { }
    @Override
    public final void onStatusChanged(String s, int i, Bundle bundle) { }
}
