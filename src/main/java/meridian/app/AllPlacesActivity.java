/*
 * Lists the available places as plain text rows and starts the tapped place through the
 * application object. onResume calls loadPlaces, which requests the apps endpoint through
 * ApiHelper with this activity as the CacheCallback. parse, isStale and isValid are the callback's
 * hooks for that request. Results are copied into the apps list that backs the adapter, and this
 * list is the state shared by loading, display and clicks. An offline error can register a captive
 * portal receiver, which onDestroy unregisters.
 */
package meridian.app;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import meridian.cache.ApiHelper;
import meridian.cache.ApiResponse;
import meridian.cache.CacheCallback;
import meridian.cache.OfflineException;
import meridian.cache.ResponseParseException;
import meridian.cache.RequestInProgressException;
import meridian.model.Site;
import meridian.util.ActivityTracker;
import meridian.util.CaptivePortalDialog;
import meridian.util.AppConfig;
import meridian.util.JsonUtils;
import meridian.view.InfoView;
import meridian.view.LoadingOverlayView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllPlacesActivity extends ListActivity implements CacheCallback {
  private ApiHelper loader;
  
  private final List apps = new ArrayList();
  
  private FrameLayout loadingFrame;
  
  private BroadcastReceiver receiver = null;
  
  /**
   * The catch only rethrows, so the result is parseApps' list or its exception.
   */
  public final Object parse (ApiResponse response)
      throws ResponseParseException
  {
    List apps;
    try
    {
      apps = parseApps(response);
    }
    catch (ResponseParseException exception)
    {
      throw exception;
    }
    return apps;
  }
  
  /**
   * Returns true without touching the UI for a response under 120000 ms old. For an older
   * response, a PlacesListUpdater is posted to the UI thread with the content and false is
   * returned; at 150000 ms, for example, the update is posted.
   */
  public final boolean isStale (ApiResponse response, Object content)
  {
    final List apps = (List)content;
    boolean ret = true;
    // Responses younger than two minutes are used as they are.
    if (response.getAgeMillis() < 120000L) {
      ret = true;
    } else {
      runOnUiThread(new PlacesListUpdater(AllPlacesActivity.this, apps));
      ret = false;
    }
    return ret;
  }
  
  public final boolean isValid (ApiResponse response, Object content)
  {
    return handleResult(response, (List)content);
  }
  
  /**
   * The overlay appears only while no places are listed, so a reload keeps the current rows
   * visible.
   */
  final void loadPlaces()
  {
    if ((this.apps == null) || (this.apps.size() == 0)) {
      LoadingOverlayView.show(this.loadingFrame, LoadingOverlayView.MODE_LABEL).getLabel().setText(StringIds.all_places_loading);
    }
    // isPending skips a second request for the same path while one is running; a
    // RequestInProgressException is only printed.
    if (!this.loader.isPending("apps/?security_by_obscurity=true")) {
      try
      {
        this.loader.request("apps/?security_by_obscurity=true", this);
      }
      catch (RequestInProgressException exception)
      {
        exception.printStackTrace();
      }
    }
  }
  
  /**
   * Returns false for any failed response. On an OfflineException, the dialog's receiver is kept
   * for onDestroy. When no receiver comes back, or for any other error, showEmpty shows the
   * no-locations message, but only if the list is still empty.
   */
  private boolean handleResult(ApiResponse response, List list)
  {
    boolean success = true;
    if (response.isSuccess()) {
      showPlaces(list);
    } else {
      // Rethrow the stored error to dispatch on its type.
      try
      {
        throw response.error;
      }
      catch (OfflineException e)
      {
        this.receiver = CaptivePortalDialog.showCaptivePortalDialog(this, new AllPlacesCallbacks(AllPlacesActivity.this));
        if (this.receiver == null) {
          showEmpty();
        }
      }
      catch (Exception e)
      {
        showEmpty();
        e.printStackTrace();
      }
      success = false;
    }
    return success;
  }
  
  /**
   * Turns each object in the "apps" array into a Site. A missing body or bad JSON throws
   * ResponseParseException.
   */
  private List parseApps(ApiResponse response)
      throws ResponseParseException
  {
    List result = new ArrayList();
    JSONObject response1 = response.getJson();
    if (response1 == null) {
      throw new ResponseParseException();
    }
    try
    {
      JSONArray apps = response1.getJSONArray("apps");
      Iterator place = JsonUtils.toObjectList(apps).iterator();
      while (place.hasNext())
      {
        JSONObject obj = (JSONObject)place.next();
        // Each Site receives the application context rather than this activity.
        result.add(new Site(getBaseContext().getApplicationContext(), obj));
      }
      return result;
    }
    catch (JSONException exception)
    {
      exception.printStackTrace();
    }
    // Reached only after a JSONException, such as when the "apps" array is missing.
    throw new ResponseParseException();
  }
  
  final void showPlaces(List list)
  {
    LoadingOverlayView.removeExisting(this.loadingFrame);
    InfoView.removeInfoViews(this.loadingFrame);
    // The list is replaced in place because the adapter holds this same list object;
    // notifyDataSetChanged then redraws the rows.
    this.apps.clear();
    this.apps.addAll(list);
    ((ArrayAdapter)getListAdapter()).notifyDataSetChanged();
  }
  
  private void showEmpty()
  {
    if ((this.apps == null) || (this.apps.isEmpty())) {
      InfoView.showInfo(this.loadingFrame, InfoView.STYLE_LIGHT, getString(StringIds.no_locations));
    }
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.loader = new ApiHelper(AllPlacesActivity.this);
    setContentView(LayoutResources.mr_list_framed);
    // simple_list_item_1 renders each Site with its toString.
    setListAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, this.apps));
    
    this.loadingFrame = ((FrameLayout)findViewById(IdResources.mr_frame));
    if (AppConfig.activityTracking) {
      ActivityTracker.getInstance((Context) this).onActivityCreated(this);
    }
  }
  
  protected void onDestroy()
  {
    super.onDestroy();
    if (AppConfig.activityTracking) {
      ActivityTracker.getInstance((Context) this).onActivityDestroyed(this);
    }
    try
    {
      // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
      // that case only clears the field.
      if (this.receiver != null) {
        unregisterReceiver(this.receiver);
      }
    }
    catch (IllegalArgumentException e)
    {
      this.receiver = null;
    }
    this.loader.release();
  }
  
  protected void onListItemClick(ListView list, View view, int position, long id)
  {
    // position indexes apps directly because the adapter shows that same list, and the parent
    // activity is passed to startApp.
    Site app = (Site)this.apps.get(position);
    ((MeridianApplication)getApplication()).startApp(getParent(), app);
  }
  
  protected void onResume()
  {
    super.onResume();
    if (AppConfig.activityTracking) {
      ActivityTracker.getInstance((Context) this).onActivityResumed(this);
    }
    loadPlaces();
  }
}
