package meridian.location;

import android.content.Intent;
import android.util.Log;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import meridian.model.AppConfig;

/**
 * Receives every provider's best fix, merges it into the shared cache, and updates requests. A
 * null fix means a shutdown check only.
 */
final class ProviderListener implements LocationListener2
{
	final LocationHelper helper;
	
	ProviderListener(LocationHelper helper) {
		super();
		this.helper = helper;
	}

	@Override
	public final void onLocationChanged(LocationEstimate currentLocation) {
		if (currentLocation == null) {
			// Shut down the providers once no requests remain.
			if (LocationHelper.activeRequests.size() <= 0) {
				LocationHelper.shutdownProviders();
			}
			// ----------------------------
			// Update Current Location
			// ----------------------------
		} else {
			synchronized(LocationHelper.lock) {
				// Trim the cache to make room for the new fix.
				while (LocationHelper.cachedFixes.size() >= 7 && LocationHelper.cachedFixes.size() > 0) {					
					LocationHelper.cachedFixes.remove(LocationHelper.cachedFixes.size() - 1);
				}

				LocationHelper.cachedFixes.add(currentLocation);
				// Sorts best-first using LocationEstimate.compareTo.
				Collections.sort(LocationHelper.cachedFixes);
				
				if (LocationHelper.activeRequests.size() <= 0) { 
					// No requests remain, so shut down the providers.
					LocationHelper.shutdownProviders();
					return;
				}
				Log.d("LocationHelper","Active Requests:");
				for (LocationRequest request : LocationHelper.activeRequests) {
					Log.d("LocationHelper",String.format("Request: %s  timeout: %s\n", request.requesterName, new Date(request.expiryTime)));
				}
				
				// When the best fix has not changed, requests are not updated and no broadcast is
				// sent.
				if (LocationHelper.currentFix == LocationHelper.cachedFixes.get(0)) return;
				LocationHelper.currentFix = LocationHelper.cachedFixes.get(0);
			}
			
			// Triggered on location update, so check for expired or satisfied requests.
			synchronized(LocationHelper.lock) {
				
				// 1.) Check if the request is complete
				Iterator<LocationRequest> requestIterator = LocationHelper.activeRequests.iterator();
				while (requestIterator.hasNext()) {
					LocationRequest request = requestIterator.next();

					// 2.) Update the possible fix for the request.
					request.updateFix(currentLocation);
					
					// A request whose condition is set but fails is treated as expired.
					boolean expired = ((request.condition != null && !request.condition.isSatisfied()) ||
									   (request.expiryTime != -1 && System.currentTimeMillis() >= request.expiryTime));
					
					if (expired) {
						requestIterator.remove();
					} else {
						// Needs a fix no older than maxAgeMs that is at least as accurate as
						// maxAccuracy.
						boolean satisfied = (request.lastFix != null && request.lastFix.getAge() <= request.maxAgeMs && request.lastFix.getAccuracy() <= request.maxAccuracy);
	
						if (satisfied && !request.isPersistent()) {
							requestIterator.remove();
						}
					}
				}
			}
			
			// Sends the broadcast only after the best fix has changed.
			if (AppConfig.getInstance() != null && AppConfig.getInstance().context != null) {
  	      	    AppConfig.getInstance().context.sendBroadcast(new Intent().setAction("meridian.LocationUpdated"));
			}
		}
	}
	
}
