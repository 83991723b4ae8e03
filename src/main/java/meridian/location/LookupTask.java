/*
 * Runs one location-server lookup off the main thread. The URL carries the app id, the MAC address
 * and, when known, the last GPS or else network location. A reply with map_id, x, y and acc
 * becomes a square fix stamped with the current time and an empty source. onPostExecute adds the
 * fix and reposts the provider's lookup runnable, which keeps a 5-second polling loop running.
 */
package meridian.location;

import android.content.Context;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Date;

import meridian.util.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class LookupTask extends AsyncTask <ServerLocationProvider, Object, LocationEstimate>
{
	final ServerLocationProvider provider;

	LookupTask(ServerLocationProvider provider) {
		super();
		this.provider = provider;
	}

	private static LocationEstimate fetchLocation(ServerLocationProvider... params)
	{
		final ServerLocationProvider provider = params[0];
		final LocationManager manager = (LocationManager) provider.context.getSystemService(Context.LOCATION_SERVICE);
		Location lastLocation = manager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
		// Without either last known location, the location parameters are left out of the URL.
		if (lastLocation == null) lastLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		LocationEstimate result = null;
		
		
		String urlString = provider.serverUrl + "?app_id=" + provider.appId + "&mac=" + provider.macAddress + "&app_level=7";
		if (lastLocation != null) {
			urlString = urlString + "&lll=" + String.valueOf(lastLocation.getLatitude()) + "," + String.valueOf(lastLocation.getLongitude())+ "&lalt=" + String.valueOf(lastLocation.getAltitude()) + "&lacc=" + String.valueOf(lastLocation.getAccuracy()) + "," + String.valueOf(lastLocation.getAccuracy());
		}
		Uri locationUri = Uri.parse(urlString);
		JSONObject jsonLocation = NetworkUtils.fetchJsonObject(locationUri, false);
		// A missing response leaves the result null, so no fix is added.
		if (jsonLocation != null) {
			try {
				String mapId =  jsonLocation.getString("map_id");
				float x = (float)jsonLocation.getDouble("x");
				float y = (float)jsonLocation.getDouble("y");
				float acc = (float)jsonLocation.getDouble("acc");
				
				// acc is the half-width of the box, so x 100, y 50 and acc 10 give (90, 40, 110,
				// 60).
				RectF bounds = new RectF(x - acc, y - acc, x + acc, y + acc);
				result = new LocationEstimate(mapId, bounds, new Date());
				Log.d("LOCATION",result.toString());
			} catch (JSONException e) {
				Log.e(ServerLocationProvider.TAG, "Error parsing JSON", e);
			}
		}
		
		return result;
	}
	
	@Override
	protected final LocationEstimate doInBackground(ServerLocationProvider... params) {
		return fetchLocation(params);
	}
	
	@Override
	protected final void onPostExecute(LocationEstimate result) {
		if (result != null) provider.addFix(result);
		// Reschedules even when the lookup failed, so polling continues until stop removes the
		// runnable.
		provider.handler.postDelayed(provider.lookupRunnable, 5 * 1000);
	}
}
