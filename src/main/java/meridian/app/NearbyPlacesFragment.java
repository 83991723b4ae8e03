/*
 * List screen that finds places near the device. While resumed it listens to GPS and network
 * location updates and turns a usable fix into an apps/search API request. Results come back
 * through NearbyPlacesResponseHandler, which calls the static showPlaces or showLoadError to
 * refill the places list and update the overlays. onViewCreated must run before onResume, because
 * searches use the ApiHelper it creates. searchBlocked, set while an offline dialog is up, stops
 * location updates from searching.
 */
package meridian.app;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import meridian.cache.ApiHelper;
import meridian.cache.RequestInProgressException;
import meridian.model.Site;
import meridian.util.Analytics;
import meridian.util.DeviceInfo;
import meridian.view.InfoView;
import meridian.view.LoadingOverlayView;

@SuppressLint("ValidFragment")
public final class NearbyPlacesFragment extends ListFragment
  implements LocationListener
{
  @SuppressWarnings("FieldCanBeLocal")
  private LocationManager locationManager;
  @SuppressWarnings("FieldCanBeLocal")
  BroadcastReceiver retryReceiver;

  /**
   * Static, so shared by every instance: the best accuracy so far and the time of the last search.
   * Together they throttle searches.
   */
  private static float bestAccuracy = Float.MAX_VALUE;
  private static long lastFixTime = 0L;

  /**
   * Raw-typed list that also backs the adapter; only showPlaces refills it.
   */
  final List places = new ArrayList<Site>();
  private ApiHelper cache;
  PlaceSelectionListener listener;
  /**
   * True while the offline dialog is up. It is cleared on resume and by the dialog's retry.
   */
  boolean searchBlocked = false;

  /**
   * The no-argument constructor leaves the listener null, so row taps do nothing and load results
   * are not forwarded.
   */
  public NearbyPlacesFragment()
  {
    this(null);
  }

  public NearbyPlacesFragment(PlaceSelectionListener listener)
  {
    this.listener = listener;
  }

  private void searchNearby(Location location)
  {
    // Searches when more than 7 s have passed since the last search, or when this fix has a
    // smaller accuracy radius than the best so far. Example: after a search at t=0 with 50 m, a 30
    // m fix at t=2 s searches, a 60 m fix at t=5 s does not, and any fix after t=7 s does.
    if(System.currentTimeMillis() - lastFixTime > 7000L || location.getAccuracy() < bestAccuracy)
    {
      String lat = "" + location.getLatitude();
      String lon = "" + location.getLongitude();
      double altitude = location.getAltitude();
      float accuracy = location.getAccuracy();
      // The accuracy goes out twice under lacc, joined by a comma, followed by the device id.
      String query = "apps/search?lll=" + lat + "," + lon + "&lalt=" + altitude + "&lacc=" + accuracy + "," + accuracy + "&my_udid=" + DeviceInfo.getDeviceId(getActivity());
      // The organization id must be non-null, since length() is called on it; when it is non-empty
      // it is added as the org parameter.
      if(AppConfig.organizationId.length() > 0)
        query += "&org=" + AppConfig.organizationId;
      // An identical query that is still pending is not sent again, and a
      // RequestInProgressException from the request is ignored.
      if(!cache.isPending(query))
        try
        {
          cache.requestWithKey("nearby_places_api_cache_key", query, new NearbyPlacesResponseHandler(this));
        }
        catch(RequestInProgressException ignored) { }
      // Updated even when the request was skipped, so this fix becomes the new bar; after a
      // timed-out 60 m fix, only fixes better than 60 m bypass the 7 s wait.
      bestAccuracy = location.getAccuracy();
      lastFixTime = System.currentTimeMillis();
    }
  }

  /**
   * Static so the response handler and PlacesUpdater can call it; it changes views, so it must run
   * on the UI thread.
   */
  static void showPlaces(NearbyPlacesFragment fragment, List list)
  {
    fragment.places.clear();
    fragment.places.addAll(list);
    ViewGroup view = (ViewGroup)fragment.getView();
    // Before the view exists only the data is replaced, and the listener is not told.
    if(view != null)
    {
      LoadingOverlayView.removeExisting(view);
      InfoView.removeInfoViews(view);
      ((NearbyPlacesAdapter)fragment.getListAdapter()).notifyDataSetChanged();
      if(fragment.listener != null)
        fragment.listener.onAppsLoaded(list);
      // An empty result shows a no-locations message.
      if(fragment.places.size() == 0)
        InfoView.showInfo(view, InfoView.STYLE_LIGHT, fragment.getString(StringIds.nearby_places_no_locations));
    }
  }

  static void showLoadError(NearbyPlacesFragment fragment)
  {
    // The error shows only when nothing is listed, so a failed refresh leaves earlier results on
    // screen.
    if(fragment.places == null || fragment.places.isEmpty())
      InfoView.showInfo((ViewGroup)fragment.getView(), InfoView.STYLE_LIGHT, fragment.getString(StringIds.nearby_places_could_not_load));
  }

  // Called with the position of the tapped list row.
  @Override
  public final void onListItemClick(ListView l, View v, int position, long id)
  {
    // Without a listener a tap is neither logged nor handled.
    if(listener != null)
    {
      Site place = (Site)places.get(position);
      Analytics.logEvent("Application", "Nearby Place Selected", place.getUniqueKey());
      listener.showDetail(place);
    }
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // EmptyListLayout holds the title and message shown while the list has no rows.
    EmptyListLayout layout = new EmptyListLayout(getActivity());
    layout.setEmptyTitle(getString(StringIds.empty_nearest_title));
    layout.setEmptyMessage(getString(StringIds.empty_nearest_message));
    return layout;
  }

  @Override
  public final void onDestroy()
  {
    super.onDestroy();
    // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
    // that case is caught and the reference dropped.
    try
    {
      if(retryReceiver != null)
        getActivity().unregisterReceiver(retryReceiver);
    }
    catch(IllegalArgumentException e) {
      retryReceiver = null;
    }
    cache.release();
  }

  @Override
  public final void onLocationChanged(Location location)
  {
    // Updates search only while no offline dialog is blocking.
    if(!searchBlocked)
      searchNearby(location);
  }

  @Override
  public final void onPause()
  {
    super.onPause();
    // Updates stop before the manager is dropped. Setting lastFixTime to 0 makes the first fix
    // after the next resume pass the 7 s check.
    locationManager.removeUpdates(this);
    locationManager = null;
    lastFixTime = 0L;
  }

  @Override
  public final void onProviderDisabled(String provider)
  {
  }

  @Override
  public final void onProviderEnabled(String provider)
  {
  }

  @Override
  public final void onResume()
  {
    super.onResume();
    // A resume clears any block left over from an offline dialog.
    searchBlocked = false;
    locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
    if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
    {
      Location lastGpsLoc = null;
      Location lastNetLoc = null;
      if(locationManager.getProvider(LocationManager.GPS_PROVIDER) != null)
      {
        // A 0 ms interval and 0 m distance deliver every update; searchNearby does the throttling.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, this);
        lastGpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      }
      if(locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null)
      {
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, this);
        lastNetLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      }
      // Picks a starting fix. If the two last fixes are within 300000 ms (5 minutes) of each
      // other, the more accurate one wins; otherwise the newer one does. Example: GPS at t=0 with
      // 20 m and network at t=60 s with 500 m gives GPS, but network at t=10 min gives network.
      Location loc = lastGpsLoc;
      if(lastGpsLoc == null)
      {
        loc = lastNetLoc;
      }
      else if(lastNetLoc != null)
      {
        long delta = lastNetLoc.getTime() - lastGpsLoc.getTime();
        if(Math.abs(delta) < 300000L)
          loc = lastNetLoc.getAccuracy() < lastGpsLoc.getAccuracy() ? lastNetLoc : lastGpsLoc;
        else
          loc = delta < 0L ? lastGpsLoc : lastNetLoc;
      }
      // The searching overlay shows only while nothing is listed; showPlaces removes it.
      if(places == null || places.size() == 0)
        LoadingOverlayView.show((ViewGroup)getView(), LoadingOverlayView.MODE_LABEL).getLabel().setText(StringIds.nearby_places_searching);
      // With no last known fix, the first search waits for a location update.
      if(loc != null)
        searchNearby(loc);
    }
    else
    {
      // With both providers off, a search still runs, using a 0,0 fix with 1000 m accuracy.
      Location dummyLoc = new Location("gps");
      dummyLoc.setAccuracy(1000.0F);
      dummyLoc.setLatitude(0.0D);
      dummyLoc.setAltitude(0.0D);
      dummyLoc.setLongitude(0.0D);
      searchNearby(dummyLoc);
    }
  }

  @Override
  public final void onStatusChanged(String provider, int status, Bundle extras)
  {
  }

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // The ApiHelper and adapter are created here, before onResume can search or showPlaces can
    // cast the adapter.
    cache = new ApiHelper(getActivity());
    setListAdapter(new NearbyPlacesAdapter(this, getActivity()));
  }


}
