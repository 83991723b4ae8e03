/*
 * Shows a map of featured places and loads them from the API for the visible region. loadPlaces
 * builds a search URL from the map center and span and hands it to ApiHelper, with this activity
 * as the CacheCallback. parse turns the response into Site objects, isValid puts them on the place
 * overlay or reports the error, and isStale decides from the response age whether to post the list
 * to the UI. Selecting a place starts that site through MeridianApplication.startApp. onDestroy
 * releases the request cache and any captive-portal receiver.
 */
package meridian.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import meridian.cache.ApiHelper;
import meridian.cache.ApiResponse;
import meridian.cache.CacheCallback;
import meridian.cache.OfflineException;
import meridian.cache.ResponseParseException;
import meridian.cache.RequestInProgressException;
import meridian.model.Site;
import meridian.util.ActivityTracker;
import meridian.util.Analytics;
import meridian.util.AppConfig;
import meridian.util.CaptivePortalDialog;
import meridian.util.DeviceInfo;
import meridian.util.JsonUtils;

public class FeaturedPlacesActivity extends MapActivity implements CacheCallback {
    FeaturedMapView featuredAdapter;
    PlaceOverlay placesOverlay;
    ApiHelper requestCache;

    /**
     * Uses getParent() as the launching context, which is null unless this activity is embedded in
     * another one.
     */
    static void onPlaceSelected(FeaturedPlacesActivity activity, Site site) {
        Analytics.logEvent("Application", "Featured Place Selected", site.getUniqueKey());
        ((MeridianApplication) activity.getApplication()).startApp(activity.getParent(), site);
    }

    /**
     * Map centers and spans are in microdegrees, so dividing by 1E06 gives degrees: a center
     * latitude of 40313043 becomes 40.313043. The device id is appended to the query, and a
     * request already pending for the same URL is not started again.
     */
    static void loadPlaces(FeaturedPlacesActivity activity) {
        GeoPoint mapCenter = activity.featuredAdapter.getMapCenter();
        String url = "apps/search?lll=" + mapCenter.getLatitudeE6() / 1E06 + "," + mapCenter.getLongitudeE6() / 1E06
                + "&lspn=" + activity.featuredAdapter.getLatitudeSpan() / 1E06 + "," + activity.featuredAdapter.getLongitudeSpan() / 1E06
                + "&my_udid=" + DeviceInfo.getDeviceId(activity);
        if (!activity.requestCache.isPending(url)) {
            try {
                activity.requestCache.requestWithKey("featured_places_cache_key", url, activity);
            } catch (RequestInProgressException e) {
                // the request could not be started; nothing to update
            }
        }
    }

    /**
     * Rethrows the response error only to branch on its type. An OfflineException opens the
     * captive-portal dialog, whose receiver is kept for onDestroy; anything else is printed. A
     * null error becomes a NullPointerException and lands in the general branch. Every failure
     * shows the could-not-load toast and returns false.
     */
    private boolean handleResult(ApiResponse response, List apps) {
        boolean valid = true;
        if (response.isSuccess()) {
            placesOverlay.setPlaces(apps);
        } else {
            try {
                throw response.error;
            } catch (OfflineException ee) {
                receiver = CaptivePortalDialog.showCaptivePortalDialog(this, new FeaturedPlacesListener(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Toast.makeText(this, StringIds.could_not_load, Toast.LENGTH_LONG).show();
            valid = false;
        }
        return valid;
    }

    @Override
    public final Object parse(ApiResponse result) {
        return parseApps(result);
    }

    @Override
    public final boolean isValid(ApiResponse response, Object dataObj) {
        return handleResult(response, (List)dataObj);
    }

    @Override
    public final boolean isStale(ApiResponse response, Object dataObj) {
        boolean fresh = false;
        List apps = (List) dataObj;

        if (response.getAgeMillis() < 3600000 && apps != null && apps.size() > 0) {
            fresh = true;
        } else {
            this.runOnUiThread(new FeaturedPlacesUpdater(this, apps));
        }
        return fresh;
    }

    /**
     * A null JSON body and a missing or malformed "apps" array both end in ResponseParseException.
     * Each array entry becomes a Site built with the application context.
     */
    private List parseApps(ApiResponse result) {
        try {
            final JSONObject response = result.getJson();

            if (response == null) {
                throw new ResponseParseException();
            }

            List apps = new ArrayList();

            try {
                for (JSONObject j : (List<JSONObject>) JsonUtils.toObjectList(response.getJSONArray("apps"))) {
                    apps.add(new Site(this.getBaseContext().getApplicationContext(), j));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                throw new ResponseParseException();
            }

            return apps;
        } catch (Throwable thrown) {
            // parse cannot declare checked exceptions, so ResponseParseException and others pass through
            // unchanged by this unchecked rethrow.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at runtime, so the cast checks nothing and the original throwable propagates
        // as it is. The RuntimeException return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }

    private BroadcastReceiver receiver;

    @Override protected void onDestroy() {
        super.onDestroy();

        requestCache.release();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the reference is dropped in that case.
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (IllegalArgumentException e) {
            receiver = null;
        }

        if (AppConfig.debug) {
            ActivityTracker.getInstance((Context) this).onActivityDestroyed(this);
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestCache = new ApiHelper(this);

        if (AppConfig.debug) {
            ActivityTracker.getInstance((Context) this).onActivityCreated(this);
        }

        featuredAdapter = new FeaturedMapView(this, this);
        featuredAdapter.setClickable(true);
        featuredAdapter.setBuiltInZoomControls(true);

        placesOverlay = new PlaceOverlay(this);
        featuredAdapter.getOverlays().add(placesOverlay);

        // The starting view is centered at (40.313043, -98.4375) degrees, given in microdegrees,
        // at zoom level 4.
        featuredAdapter.getController().setCenter(new GeoPoint(40313043, -98437500));
        featuredAdapter.getController().setZoom(4);

        setContentView(featuredAdapter);
    }

    /**
     * Required by MapActivity; reports that no route is displayed.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override protected void onResume() {
        super.onResume();

        if (AppConfig.debug) {
            ActivityTracker.getInstance((Context) this).onActivityResumed(this);
        }
    }

    @Override public boolean onSearchRequested() {
        // consume the search key without starting a search
        return true;
    }
}
