/*
 * Loads one place's app configuration and hosts its tabbed UI. onCreate shows a splash and loading
 * overlay and starts a cached load task when a matching cached file exists, and onResume requests
 * the app URL through ApiHelper only when no such task is held. As CacheCallback, parse builds an
 * AppConfig from fresh JSON or from the unpacked app on disk. isValid then hands it to
 * handleLoaded, which either displays it or reports the error. displayApp sets the global
 * AppConfig, creates the AppView once, and defers display through pendingDisplay while the
 * activity is stopped; onStart and onStop also toggle location updates.
 */
package meridian.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valrorio.meridian.maps.MapFragment;

import java.io.File;

import meridian.activity.Actionable;
import meridian.activity.SearchActivity;
import meridian.cache.ApiResponse;
import meridian.cache.AppUnpacker;
import meridian.cache.CacheCallback;
import meridian.cache.OfflineException;
import meridian.cache.ResponseParseException;
import meridian.cache.RequestInProgressException;
import meridian.location.LocationHelper;
import meridian.model.AppConfig;
import meridian.model.Site;
import meridian.util.ActivityTracker;
import meridian.util.Analytics;
import meridian.util.CaptivePortalDialog;
import meridian.util.DeviceInfo;
import meridian.view.LoadingOverlayView;

import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity
    extends FragmentActivity
    implements CacheCallback, Actionable, meridian.home.AppHost
{

  /**
   * Clearing the data URI means displayApp passes a null URI to AppView.openUri on first display
   * for intents built here.
   */
  public static Intent createIntent(Context context, Site app)
  {
    Intent localIntent = new Intent(context, AppActivity.class);
    localIntent.putExtra("meridian.AppInfo", app);
    localIntent.setData(null);
    return localIntent;
  }

  /**
   * Registered for the "meridian.AppClosed" action in onCreate and unregistered in onDestroy.
   */
  private BroadcastReceiver closedReceiver = new meridian.activity.FinishReceiver(this);

  private LocationHelper locationTracker;

  public final Object parse(ApiResponse response)
      throws ResponseParseException
  {
    AppConfig config;
    try
    {
      config = loadDetails(response);
    }
    catch (ResponseParseException exception)
    {
      throw exception;
    }
    return config;
  }

  /**
   * Always returns false, whatever the response age.
   */
  public final boolean isStale(ApiResponse response, Object config)
  {
    boolean ret = false;
    return ret;
  }

  public final boolean isValid(ApiResponse response, Object content)
  {
    return handleLoaded(response, (AppConfig) content);
  }

  /**
   * Runs for each successful load, both first display and refresh, and makes config the global
   * instance.
   */
  public void displayApp(AppConfig config, boolean isUpdate)
  {
    AppConfig.setInstance(config);
    Analytics.logEvent("Application", "Display App", config.site.getUniqueKey());
    RecentPlacesFragment.saveRecentPlace(config.site, getApplication());

    // The AppView is built only on the first display; the splash view and frame background are
    // removed at that point.
    if (tabs == null)
    {
      frame.setBackgroundResource(0);
      frame.setBackgroundColor(0);
      if (splashView != null) {
        frame.removeView(splashView);
      }
      this.tabs = new AppView(this);
      frame.addView(this.tabs);
    }
    // While stopped, the display is deferred until onStart.
    if (foreground) {
      tabs.display(config, false);
    } else {
      // pendingDisplay is written and run under the activity's lock, in pairing with onStart; a
      // later deferral replaces an earlier one, so only the newest config is shown.
      synchronized (this) {
        pendingDisplay = new DisplayTask(this, config);
      }
    }
    // Location tracking is restarted, but left off when the config reports the new SDK feature.
    stopLocating();
    if (!config.hasNewSdkFeature()) {
      startLocating();
    }
    LoadingOverlayView.removeExisting(frame);
    if (!isUpdate)
    {
      // On first display the intent URI is opened. For host "fakedomain" (case-insensitive), only
      // its path and encoded query are rebuilt into a relative URI, and only when there are path
      // segments; any other URI, including null, is passed unchanged.
      String host = getIntent().getData() == null ? null
          : getIntent().getData().getHost();
      if ((host != null) && (host.length() > 0)
          && (host.equalsIgnoreCase("fakedomain")))
      {
        if (getIntent().getData().getPathSegments().size() > 0) {
          Uri.Builder builder = new Uri.Builder();
          builder.path(getIntent().getData().getPath());
          builder.encodedQuery(getIntent().getData().getEncodedQuery());

          AppView.openUri(this, builder.build());
        }
      }
      else
      {
        AppView.openUri(this, getIntent().getData());
      }
    }
  }

  meridian.model.Site appInfo;
  private FrameLayout frame;
  private ImageView splashView;
  private meridian.cache.ApiHelper appLoader;
  AppView tabs;
  /**
   * Non-null while a cached load is held; onResume skips the network request in that case until
   * clearLoadTasks resets both.
   */
  meridian.home.CachedAppLoadTask stubTask;
  meridian.home.CachedDataLoadTask dataTask;
  /**
   * Set true in onStart and false in onStop; displayApp reads it to choose between immediate and
   * deferred display.
   */
  private volatile boolean foreground = false;
  private Runnable pendingDisplay;
  /**
   * Guards startLocating and stopLocating so that each requestLocation is paired with one release.
   */
  private boolean locating = false;
  /**
   * Holds the captive portal receiver from an offline error, which onDestroy unregisters.
   */
  private BroadcastReceiver errorReceiver;

  /**
   * The URL comes from AppUnpacker.buildAppUrl, and a request for a URL that is already pending is
   * skipped.
   */
  public void loadApp(Site appInfo)
  {
    String url = AppUnpacker.buildAppUrl(this, appInfo);
    if (!this.appLoader.isPending(url)) {
      try
      {
        this.appLoader.request(url, this);
      }
      catch (RequestInProgressException exception)
      {
        exception.printStackTrace();
      }
    }
  }

  public Site getSite()
  {
    return this.appInfo;
  }

  /**
   * Download errors still show their dialog here, so nothing is recorded.
   */
  public void setLoadedFromCache()
  {
  }

  public void clearLoadTasks()
  {
    this.stubTask = null;
    this.dataTask = null;
  }

  public void onLoadDismissed()
  {
    finish();
  }

  /**
   * Always returns false, on success and on failure alike.
   */
  private boolean handleLoaded(ApiResponse response, AppConfig config)
  {
    AppConfig app;
    Site appInfoDefault = this.appInfo;
    if (response.isSuccess())
    {
      if (config != null)
      {
        app = config;
        Analytics.logEvent("Application", "Finished App Loading",
            app.site.getUniqueKey());
        // Apps without the standard UI have their unpacked files moved before display.
        if (!app.site.standardUi) {
          AppUnpacker.moveUnpackedApp(app);
        }
        // A refresh is detected when the global config already has the same siteId, and displayApp
        // then does not reopen the intent URI.
        if (AppConfig.getInstance() != null && AppConfig.getInstance().site.siteId
            .equals(app.site.siteId))
        {
          System.out.println("REFRESHING APP");
          Analytics.logEvent("Application", "Refresh App", app.site.getUniqueKey());
          displayApp(app, true);
        }
        else
        {
          displayApp(app, false);
        }
      }
      else if (appInfoDefault != null)
      {
        // A successful response with no config keeps the displayed app and only replaces its Site
        // with this activity's appInfo.
        System.out.println(
            "Current app up to date. Updating app info in-place.");
        AppConfig.getInstance().site = appInfoDefault;
      }
      else
      {
        System.out.println("APP DOWNLOAD FAILED.");
      }
    }
    else
    {
      // Rethrow the stored error to dispatch on its type.
      try
      {
        throw response.error;
      }
      catch (OfflineException e)
      {
        e.printStackTrace();
        this.errorReceiver = CaptivePortalDialog.showCaptivePortalDialog(this,
            new meridian.home.CacheLoadListener(this));
      }
      catch (Exception exception)
      {
        String message = getString(StringIds.app_download_error);
        System.out.println("APP DOWNLOAD ERROR");
        Analytics.logEvent("Application", "Failed App Loading", null);
        // The dialog is not cancelable, so it closes only through OK, and that dismissal reaches
        // DismissListener.
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
            .setCancelable(false).setPositiveButton(
            getString(StringIds.positive_ok), null).create();
        dialog.setOnDismissListener(new DismissListener(this));
        dialog.show();
        exception.printStackTrace();
      }

    }

    return false;
  }

  private AppConfig loadDetails(ApiResponse response)
      throws ResponseParseException
  {
    AppConfig app;
    JSONObject json = response.getJson();
    // The stored error is cleared before either branch runs.
    response.error = null;
    if (json == null)
    {
      // No fresh JSON: fall back to the unpacked app on disk.
      try
      {
        // The current global siteId, or null when no config is set, is passed to unpackApp, and
        // any exception there becomes ResponseParseException.
        String currentAppId = null;
        if (AppConfig.getInstance() != null) {
          currentAppId = AppConfig.getInstance().site.siteId;
        }
        app = AppUnpacker.unpackApp(this, appInfo, currentAppId, response);
      }
      catch (Exception exception)
      {
        exception.printStackTrace();
        throw new ResponseParseException();
      }
    }
    else
    {
      // The headers, the domain file and the raw JSON are all saved before the AppConfig is built,
      // so they are written even if construction then throws JSONException.
      AppUnpacker.readAppHeaders(appInfo, response.headers);
      appInfo.standardUi = true;
      AppConfig.writeDomainFile(appInfo.siteId, appInfo.domain, this);
      AppUnpacker.saveAppJson(this, appInfo, response.toString());
      try
      {
        app = new AppConfig(appInfo, json, this);
      }
      catch (JSONException exception)
      {
        exception.printStackTrace();
        throw new ResponseParseException();
      }
    }
    return app;
  }

  public void onAttachFragment(Fragment fragment)
  {
    super.onAttachFragment(fragment);
    // Each attached MapFragment gets a MapLoadListener bound to that fragment.
    if ((fragment instanceof MapFragment))
    {
      ((MapFragment) fragment).setListener(new MapLoadListener(this, fragment));
    }
  }

  public final void perform()
  {
    // Relies on tabs, which only displayApp creates.
    tabs.getTabHost().setCurrentTab(0);
  }

  public void onBackPressed()
  {
    // The tabbed view gets the first chance to consume back; before any display, or when it
    // declines, the default behavior finishes the activity.
    if ((this.tabs == null) || (!this.tabs.handleBack(this))) {
      super.onBackPressed();
    }
  }

  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    // 1 is SCREEN_ORIENTATION_PORTRAIT, so every configuration change locks the screen to portrait
    // again.
    setRequestedOrientation(1);
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    System.out.println("APP ACTIVITY CREATE!!!");
    super.onCreate(savedInstanceState);
    if (meridian.util.AppConfig.activityTracking) {
      ActivityTracker.getInstance((Context) this).onActivityCreated(this);
    }
    setContentView(LayoutResources.app);
    this.appLoader = new meridian.cache.ApiHelper(this);
    this.frame = ((FrameLayout) findViewById(IdResources.frame));
    this.frame.setBackgroundColor(0);
    // The splash appears only when the splash setting is non-empty, and displayApp removes it.
    if (meridian.app.AppConfig.splashImage.length() > 0)
    {
      this.splashView = new ImageView(this);
      this.splashView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      this.splashView.setImageResource(DrawableIds.splash);
      this.frame.addView(this.splashView);
    }
    // The Site extra is required, since the following lines dereference it directly.
    this.appInfo = ((meridian.model.Site) getIntent().getSerializableExtra(
        "meridian.AppInfo"));
    Analytics.logEvent("Application", "Place Selected", this.appInfo.getUniqueKey());
    LoadingOverlayView.show(this.frame, LoadingOverlayView.MODE_LABEL_BOTTOM)
        .getLabel().setText(getString(StringIds.loading_prefix)
        + this.appInfo.name + getString(StringIds.loading_sufix));
    // Cache loading is tried only for a non-empty siteId. With app.json and standardUi, the stub
    // task starts; with appdata.json and no standardUi, the data task starts. Otherwise neither
    // task is set and onResume requests the app from the network.
    if (this.appInfo.siteId.length() > 0)
    {
      File dir = AppConfig.getAppDir(this.appInfo.siteId, this);
      if ((new File(dir, "app.json")).exists() && this.appInfo.standardUi)
      {
        System.out.println("loading app stub from cache");
        this.stubTask = ((meridian.home.CachedAppLoadTask) new meridian.home.CachedAppLoadTask(this).execute(
            new Object[]{this.appInfo, dir, this}));
      }
      else if ((!this.appInfo.standardUi)
          && (new File(dir, "appdata.json").exists()))
      {
        System.out.println("loading appdata from cache");
        this.dataTask = ((meridian.home.CachedDataLoadTask) new meridian.home.CachedDataLoadTask(this)
            .execute(new Object[]{this.appInfo, dir, this}));
      }
    }
    IntentFilter closedFilter = new IntentFilter();
    closedFilter.addAction("meridian.AppClosed");
    registerReceiver(this.closedReceiver, closedFilter);
  }

  protected void onDestroy()
  {
    super.onDestroy();
    if (meridian.util.AppConfig.activityTracking) {
      ActivityTracker.getInstance((Context) this).onActivityDestroyed(this);
    }
    this.appLoader.release();
    unregisterReceiver(this.closedReceiver);
    try
    {
      if (this.errorReceiver != null) {
        unregisterReceiver(this.errorReceiver);
      }
    }
    catch (IllegalArgumentException e)
    {
      this.errorReceiver = null;
    }
    // Only stubTask is cancelled here.
    if (this.stubTask != null)
    {
      this.stubTask.cancel(true);
      this.stubTask = null;
    }
  }

  public void onPause()
  {
    super.onPause();
    Analytics.logEvent("Application", "Entered Background", null);
    if (com.urbanairship.q.a().e && meridian.app.AppConfig.isPushEnabled()) {
      com.urbanairship.c.j.d();
    }
  }

  public void onResume()
  {
    super.onResume();
    if (meridian.util.AppConfig.activityTracking) {
      ActivityTracker.getInstance((Context) this).onActivityResumed(this);
    }
    Analytics.logEvent("Application", "Entering Foreground", null);
    if (com.urbanairship.q.a().e && meridian.app.AppConfig.isPushEnabled()
        && DeviceInfo.isSupported(this)) {
      com.urbanairship.c.j.c();
    }
    // With no cached task held, every resume requests the app again, so returning to the activity
    // refreshes it.
    if ((this.stubTask == null) && (this.dataTask == null)) {
      loadApp(this.appInfo);
    }
  }

  public boolean onSearchRequested()
  {
    SearchActivity.prepareSearch();
    return super.onSearchRequested();
  }

  protected void onStart()
  {
    // Locating starts when no config is loaded yet or the config lacks the new SDK feature, which
    // is the same rule displayApp applies.
    if (AppConfig.getInstance() == null || !AppConfig.getInstance().hasNewSdkFeature()) {
      startLocating();
    }
    this.foreground = true;
    // A display deferred while stopped runs once here, under the same lock displayApp uses, before
    // super.onStart.
    synchronized (this) {
      if (this.pendingDisplay != null) {
        this.pendingDisplay.run();
        this.pendingDisplay = null;
      }
    }
    super.onStart();
  }

  protected void onStop()
  {
    stopLocating();
    this.foreground = false;
    super.onStop();
  }

  public void searchClick(View view)
  {
    onSearchRequested();
  }

  private void stopLocating()
  {
    if (this.locating)
    {
      this.locationTracker.release();
      this.locating = false;
    }
  }

  private void startLocating()
  {
    if (!this.locating)
    {
      // The helper is created lazily and reused across start and stop cycles.
      if (this.locationTracker == null) {
        this.locationTracker = new LocationHelper(this);
      }
      this.locationTracker.requestLocation(this);
      this.locating = true;
    }
  }
}
