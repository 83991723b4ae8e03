/*
 * Cache callback for the nearby search. parse turns the JSON apps array into Site objects; isStale
 * shows cached results on the UI thread; isValid shows fresh results or handles the error. Offline
 * errors bring up a captive-portal dialog whose retry lifts the fragment's search block, and any
 * other error shows a load error only if nothing is listed.
 */
package meridian.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import meridian.cache.ApiResponse;
import meridian.cache.CacheCallback;
import meridian.cache.OfflineException;
import meridian.cache.ResponseParseException;
import meridian.model.Site;
import meridian.util.CaptivePortalDialog;
import meridian.util.JsonUtils;

final class NearbyPlacesResponseHandler implements CacheCallback {
    final NearbyPlacesFragment fragment;

    NearbyPlacesResponseHandler(NearbyPlacesFragment fragment) {
        this.fragment = fragment;
    }

    private boolean handleResult(ApiResponse response, List<Site> places) {
        boolean handled = true;
        if (response.isSuccess()) {
            NearbyPlacesFragment.showPlaces(fragment, places);
        } else {
            // rethrow the stored error to dispatch on its type
            try {
                throw response.error;
            } catch (OfflineException e1) {
                // The dialog returns a receiver, which the fragment unregisters in onDestroy;
                // searches are blocked only when a receiver came back.
                fragment.retryReceiver = CaptivePortalDialog.showCaptivePortalDialog(fragment.getActivity(), new NearbyRetryCallbacks(this));
                if (fragment.retryReceiver != null)
                    fragment.searchBlocked = true;
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                NearbyPlacesFragment.showLoadError(fragment);
            }
            // Every failure returns false, the offline case included.
            handled = false;
        }
        return handled;
    }

    private List<Site> parsePlaces(ApiResponse response) throws ResponseParseException {
        JSONObject json = response.getJson();
        // A missing JSON body counts as a parse failure.
        if (json == null) {
            throw new ResponseParseException();
        }
        List<Site> sites = new ArrayList<>();
        try {
            // getJSONArray throws JSONException when apps is missing or not an array, and that is
            // reported as ResponseParseException.
            List<JSONObject> objects = JsonUtils.toObjectList(json.getJSONArray("apps"));
            for (JSONObject object : objects) {
                // Uses getActivity(), so parsing expects the fragment to still be attached; each
                // Site gets the application context.
                Site site = new Site(fragment.getActivity().getBaseContext().getApplicationContext(), object);
                sites.add(site);
            }

            return sites;
        } catch (JSONException e) {
            throw new ResponseParseException();
        }
    }

    @Override
    public final Object parse(ApiResponse response) throws ResponseParseException {
        return parsePlaces(response);
    }

    @Override
    public final boolean isStale(ApiResponse cachedResponse, Object cachedData) {
        // Posts the cached list to the UI thread for display, then always returns false.
        List places = (List<Site>) cachedData;
        fragment.getActivity().runOnUiThread(new PlacesUpdater(this, places));
        return false;
    }

    @Override
    public final boolean isValid(ApiResponse response, Object data) {
        // True only for a successful response, as handleResult decides.
        List places = (List<Site>) data;
        return handleResult(response, places);
    }

}
