/*
 * Fetches a route from the service in the background and, on the UI thread, turns the JSON into
 * the fragment's steps and map table before calling onRouteLoaded. Every step shares one node list
 * and one destination placemark. The fetched maps are also merged into the global AppConfig maps.
 * A null response clears the steps and either closes the destination panel or shows an error
 * toast.
 */
package meridian.activity;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import meridian.analytics.ApiUrls;
import meridian.app.StringIds;
import meridian.routing.RouteNode;
import meridian.routing.RouteStep2;
import meridian.model.MapInfo;
import meridian.model.Placemark2;
import meridian.model.AppConfig;
import meridian.util.JsonUtils;
import meridian.util.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class RouteFetchTask extends AsyncTask {

	final DirectionsFragment fragment;
		
	RouteFetchTask(DirectionsFragment directionsActivity) {
		fragment = directionsActivity;
	}
	
	@Override
	protected final Object doInBackground(Object[] params) {
		JSONObject result = null;
		
		// Runs off the UI thread; the single parameter is the relative route query built by
		// calculateDirections, which ApiUrls turns into a full URI.
		result = NetworkUtils.fetchJsonObject(ApiUrls.getApiUri(((String[]) params)[0]), false);

		return result;
	}

	@Override
	protected final void onPostExecute(Object object) {
		JSONObject result = (JSONObject) object;
		// A null result is treated as a failure.
		if (result != null) {
			fragment.steps = new ArrayList();
			fragment.mapsById = new HashMap();
			
			try {
				Placemark2 placemark = new Placemark2(result.getJSONObject("destination"));
				Iterator i;
				for (i = JsonUtils.toObjectList(result.getJSONArray("steps")).iterator(); i.hasNext();)
					fragment.steps.add(new RouteStep2((JSONObject) i.next()));

				for (i = JsonUtils.toObjectList(result.getJSONArray("maps")).iterator(); i.hasNext();) {
					MapInfo mapInfo = new MapInfo((JSONObject) i.next());
					fragment.mapsById.put(mapInfo.id, mapInfo);
				}

				List nodes = new ArrayList();
				for (i = JsonUtils.toObjectList(result.getJSONArray("nodes")).iterator(); i.hasNext();)
					nodes.add(new RouteNode((JSONObject) i.next()));

				// Every step shares the full node list and the one destination placemark, just as
				// in the local routing path.
				for (i = fragment.steps.iterator(); i.hasNext();) {
					RouteStep2 eachStep = (RouteStep2) i.next();
					eachStep.nodes = nodes;
					eachStep.destination = placemark;
				}
				
				// Fetched maps are merged into the global AppConfig maps, so lookups outside the
				// standard UI also find them.
				if (AppConfig.getInstance() != null && fragment.mapsById != null) {
					AppConfig.getInstance().maps.putAll(fragment.mapsById);
				}
			} catch (JSONException jsonException) {
				Log.e(DirectionsFragment.TAG, "Error parsing JSON", jsonException);
			}
			fragment.routeTask = null;

			fragment.onRouteLoaded();
		} else {
			fragment.steps = null;
			fragment.routeTask = null;
			fragment.showStep(0, false);

			// On failure the destination panel is closed when the site is enabled and a panel
			// exists; otherwise a long toast reports the error.
			if (AppConfig.getInstance().site.enabled && fragment.destinationMarker != null) {
				fragment.destinationMarker.onPanelClosed();
			} else {
				Toast.makeText(fragment.getActivity(),StringIds.mr_directions_error_toast, Toast.LENGTH_LONG).show();
			}
		}
	}
}
