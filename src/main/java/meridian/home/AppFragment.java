/*
 * Loads one site's app and shows it in an AppView inside this fragment. onCreate reads the Site
 * from the "meridian.AppInfo" argument. When a cached app.json or appdata.json fits the site's UI
 * type, it starts a cache task that displays the cached app and then calls loadApp; otherwise
 * onResume calls loadApp itself. loadApp asks ApiHelper for the app URL with this fragment as
 * callback, so parse builds the AppConfig and isValid hands it to handleAppLoaded, which displays
 * it or reports the error. The displayed app also becomes the global AppConfig instance, which
 * later loads compare against to recognise a refresh.
 */
package meridian.home;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.util.List;

import com.valrorio.meridian.maps.MapFragment;

import meridian.activity.Actionable;
import meridian.activity.Filter;
import meridian.app.AppView;
import meridian.app.DrawableIds;
import meridian.app.IdResources;
import meridian.app.LayoutResources;
import meridian.app.MapLoadListener;
import meridian.app.RecentPlacesFragment;
import meridian.app.StringIds;
import meridian.cache.ApiHelper;
import meridian.cache.ApiResponse;
import meridian.cache.AppUnpacker;
import meridian.cache.CacheCallback;
import meridian.cache.OfflineException;
import meridian.cache.ResponseParseException;
import meridian.cache.RequestInProgressException;
import meridian.location.LocationHelper;
import meridian.model.AppConfig;
import meridian.model.Site;
import meridian.util.Analytics;
import meridian.util.CaptivePortalDialog;
import meridian.util.DeviceInfo;
import meridian.view.LoadingOverlayView;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppFragment extends Fragment implements CacheCallback, Filter, Actionable, AppHost {
    /**
     * Set once a cached copy has been displayed; after that, a failed network load shows no error
     * dialog.
     */
    boolean loadedFromCache;
    public AppView appView;
    private ApiHelper apiHelper;
    Site site;
    /**
     * Cache tasks started in onCreate. onResume starts a network load only while both are null,
     * and they are cleared only when a cache read fails.
     */
    CachedAppLoadTask appLoadTask;
    CachedDataLoadTask dataLoadTask;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver appReceiver = new AppBroadcastReceiver(this);
    /**
     * Set when the offline branch of handleAppLoaded shows the captive-portal dialog; onDestroy
     * unregisters it.
     */
    private BroadcastReceiver captivePortalReceiver;
    private LocationHelper locationHelper;
    /**
     * Guards start and stop so that one location request is active at a time and release runs only
     * after a request.
     */
    private boolean trackingLocation;
    /**
     * Container set in onCreateView; displayApp clears its splash background, adds the AppView to
     * it and removes the loading overlay.
     */
    private FrameLayout frame;

    public AppFragment() {
        this.loadedFromCache = false;
        this.trackingLocation = false;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        System.out.println("APP ACTIVITY CREATE!!!");
        super.onCreate(savedInstanceState);
        this.apiHelper = new ApiHelper(getActivity());
        // The "meridian.AppInfo" argument is required, since every later step dereferences site.
        this.site = (Site) getArguments().getSerializable("meridian.AppInfo");
        Analytics.logEvent("Application", "Place Selected", this.site.getUniqueKey());

        // An empty siteId skips the cache and leaves both task fields null, so onResume goes
        // straight to the network.
        if (this.site.siteId.length() > 0) {
            File appDir = AppConfig.getAppDir(this.site.siteId, getActivity());
            File appFile = new File(appDir, "app.json");
            // The standard UI with app.json runs CachedAppLoadTask. A non-standard UI with
            // appdata.json runs CachedDataLoadTask. A standard-UI site without app.json, or a
            // non-standard one without appdata.json, reads no cache.
            if (appFile.exists() && this.site.standardUi) {
                System.out.println("loading app stub from cache");
                this.appLoadTask = (CachedAppLoadTask) new CachedAppLoadTask(this).execute(this.site, appDir, getActivity());
            } else {
                File dataFile = new File(appDir, "appdata.json");
                if (this.site.standardUi || !dataFile.exists()) {
                    dataFile = null;
                }
                if (dataFile != null) {
                    System.out.println("loading appdata from cache");
                    this.dataLoadTask = (CachedDataLoadTask) new CachedDataLoadTask(this).execute(this.site, appDir, getActivity());
                }
            }
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("meridian.AppClosed");
        intentFilter.addAction("meridian.app.account_update");
        // App links from legacy template pages (IntentRouter.openUriStringIntent) open in this site.
        intentFilter.addAction(getActivity().getPackageName() + ".OpenMeridianUri");
        // Registered on the activity, so onDestroy must unregister it from that same activity.
        getActivity().registerReceiver(this.appReceiver, intentFilter);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Pairs with onCreate. A captive-portal receiver that is no longer registered throws
        // IllegalArgumentException, which is handled by forgetting the receiver.
        this.apiHelper.release();
        getActivity().unregisterReceiver(this.appReceiver);
        try {
            if (this.captivePortalReceiver != null) {
                getActivity().unregisterReceiver(this.captivePortalReceiver);
            }
        } catch (IllegalArgumentException e) {
            this.captivePortalReceiver = null;
        }

        // Cancelling the cached-app read keeps its onPostExecute from calling back into a
        // destroyed fragment.
        if (this.appLoadTask != null) {
            this.appLoadTask.cancel(true);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutResources.app, null);
        this.frame = (FrameLayout) view.findViewById(IdResources.frame);
        // With an auto-launch app id configured, the splash drawable stays behind the loading
        // overlay until displayApp clears it.
        if (meridian.app.AppConfig.autoLaunchAppId.length() > 0) {
            this.frame.setBackgroundResource(DrawableIds.splash);
        }
        LoadingOverlayView show = LoadingOverlayView.show(this.frame, LoadingOverlayView.MODE_LABEL_BOTTOM);
        // The label reads loading_prefix, then the site name, then loading_sufix, with no
        // separators added; the strings must carry their own spacing.
        show.getLabel().setText(getString(StringIds.loading_prefix) + this.site.name + getString(StringIds.loading_sufix));
        return view;
    }

    @Override
    public final void onStart() {
        // Tracking starts here only when no app is loaded yet or the loaded app lacks the new SDK
        // feature; displayApp checks this again once the app arrives.
        if (AppConfig.getInstance() == null || !AppConfig.getInstance().hasNewSdkFeature()) {
            startLocationTracking();
        }
        super.onStart();
    }

    @Override
    public final void onResume() {
        super.onResume();
        Analytics.logEvent("Application", "Entering Foreground", null);

        // Skipped when onCreate started a cache task, since that task calls loadApp itself when it
        // finishes. Otherwise each resume asks again, and loadApp ignores the call while the same
        // URL is still pending.
        if (this.appLoadTask == null && this.dataLoadTask == null) {
            loadApp(this.site);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        Analytics.logEvent("Application", "Entered Background", null);
    }

    @Override
    public final void onStop() {
        stopLocationTracking();
        super.onStop();
    }

    /**
     * The site's tabs are this fragment's children (AppView), so the SDK map tab joins its load
     * listener here, as the activities do for their own fragments.
     */
    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        if (childFragment instanceof MapFragment) {
            ((MapFragment) childFragment).setListener(new MapLoadListener(getActivity(), childFragment));
        }
    }

    public void loadApp(Site info) {
        // After detach getActivity is null and nothing is requested. The pending check normally
        // prevents RequestInProgressException, and if it is thrown anyway it is only logged.
        if (getActivity() != null) {
            String appUrl = AppUnpacker.buildAppUrl(getActivity(), info);
            if (!this.apiHelper.isPending(appUrl)) {
                try {
                    this.apiHelper.request(appUrl, this);
                } catch (RequestInProgressException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows the app in this fragment and makes it the global instance. With refresh true, no
     * initial link is opened. With false, the "meridian.openURL" argument is opened, or
     * AppView.openUri is called with null when that argument is absent.
     */
    public void displayApp(AppConfig app, boolean refresh) {
        if (app != null && getActivity() != null) {
            AppConfig.setInstance(app);
            Analytics.logEvent("Application", "Display App", app.site.getUniqueKey());
            RecentPlacesFragment.saveRecentPlace(app.site, getActivity().getApplication());

            // The AppView is built once; later calls, refresh or not, only hand it the new app.
            if (this.appView == null) {
                this.frame.setBackgroundResource(0);
                this.frame.setBackgroundColor(Color.TRANSPARENT);

                this.appView = new AppView(getActivity());
                this.appView.findViewById(IdResources.mr_searchButton).setOnClickListener(new SearchClickListener(this));
                this.frame.addView(this.appView);
            }
            this.appView.setApp(app, false);
            // Stopping before starting restarts tracking for the new app, and leaves tracking off
            // when the app has the new SDK feature.
            stopLocationTracking();
            if (!app.hasNewSdkFeature()) {
                startLocationTracking();
            }
            LoadingOverlayView.removeExisting(this.frame);

            if (!refresh) {
                String initialUrl = getArguments().getString("meridian.openURL");
                if (initialUrl == null) {
                    AppView.openUri(getActivity(), null);
                    return;
                }
                Uri parsed = Uri.parse(initialUrl);
                String scheme = parsed.getHost();

                // Only links whose host is "fakedomain" or the site's domain, and whose path is
                // not empty, are opened; all others are dropped. The link is rebuilt from its path
                // and encoded query alone. For example, a host equal to the domain with path
                // "/maps/2" and query "floor=1" gives openUri the relative "/maps/2?floor=1".
                if (scheme != null && scheme.length() > 0 && (scheme.equalsIgnoreCase("fakedomain") || scheme.equalsIgnoreCase(app.site.domain))) {
                    List segments = parsed.getPathSegments();
                    if (segments != null && segments.size() > 0) {
                        Uri.Builder urlBuilder = new Uri.Builder();
                        urlBuilder.path(parsed.getPath());
                        urlBuilder.encodedQuery(parsed.getEncodedQuery());
                        AppView.openUri(getActivity(), urlBuilder.build());
                    }
                }
            }
        }
    }

    @Override
    public final Site getSite() {
        return this.site;
    }

    @Override
    public final void setLoadedFromCache() {
        this.loadedFromCache = true;
    }

    @Override
    public final void clearLoadTasks() {
        this.appLoadTask = null;
        this.dataLoadTask = null;
    }

    /**
     * Called when the captive-portal dialog closes with no app loaded. It removes this fragment
     * unless the fragment was declared in a layout, and drops the featured pager's second page if
     * there is one.
     */
    @Override
    public final void onLoadDismissed() {
        if (!isInLayout()) {
            getFragmentManager().beginTransaction().remove(this).commit();
            if (getActivity() instanceof HomeActivity && ((HomeActivity) getActivity()).featuredAdapter.getCount() > 1) {
                ((HomeActivity) getActivity()).featuredAdapter.removeOverlay();
            }
        }
    }

    @Override
    public final boolean accept(Object caller) {
        // Back is consumed only when an AppView exists and its handleBack accepts it; otherwise
        // the activity handles back.
        return this.appView != null && this.appView.handleBack(this);
    }

    @Override
    public final void perform() {
        // Selects the first tab, so it needs appView to be non-null.
        this.appView.getTabHost().setCurrentTab(0);
    }

    /**
     * A JSON body means a standard-UI app: headers are merged into the site, then the domain file
     * and app.json are written before parsing. Any other body is a packaged app to unpack. Every
     * failure is reported as ResponseParseException.
     */
    private static AppConfig buildApp(AppFragment task, ApiResponse response) throws ResponseParseException {
        JSONObject json = response.getJson();
        response.error = null;
        AppConfig app;
        if (json != null) {
            AppUnpacker.readAppHeaders(task.site, response.headers);
            // Marking the site as standard UI lets the next onCreate load app.json through the
            // CachedAppLoadTask branch.
            task.site.standardUi = true;
            AppConfig.writeDomainFile(task.site.siteId, task.site.domain, task.getActivity());
            AppUnpacker.saveAppJson(task.getActivity(), task.site, response.toString());
            try {
                app = new AppConfig(task.site, json, task.getActivity());
            } catch (JSONException e) {
                e.printStackTrace();
                throw new ResponseParseException();
            }
        } else {
            // No JSON body: the response carries a packaged app to unpack
            try {
                // This is null when there is no global instance yet.
                String currentSiteId = AppConfig.getInstance() != null ? AppConfig.getInstance().site.siteId : null;
                app = AppUnpacker.unpackApp(task.getActivity(), task.site, currentSiteId, response);
            } catch (Exception e2) {
                e2.printStackTrace();
                throw new ResponseParseException();
            }
        }
        return app;
    }

    @Override
    public final Object parse(ApiResponse response) throws ResponseParseException {
        // ApiHelper callback; its result is the data later passed to isValid.
        return buildApp(this, response);
    }

    @Override
    public final boolean isValid(ApiResponse response, Object data) {
        // Always returns false, because handleAppLoaded returns false. Displaying the app, or the
        // error, happens here as a side effect.
        return handleAppLoaded(response, (AppConfig) data);
    }

    @Override
    public final boolean isStale(ApiResponse apiResponse, Object obj) {
        // No response is ever treated as stale.
        return false;
    }

    private boolean handleAppLoaded(ApiResponse response, AppConfig newApp) {
        if (response.isSuccess()) {
            Site current = this.site;
            if (newApp != null) {
                Analytics.logEvent("Application", "Finished App Loading", newApp.site.getUniqueKey());
                // Packaged apps unpacked by buildApp are moved into place before they are
                // displayed.
                if (!newApp.site.standardUi) {
                    AppUnpacker.moveUnpackedApp(newApp);
                }

                // The same siteId as the current instance means a refresh of the app this fragment
                // already shows; its first load is never one.
                if (this.appView != null && AppConfig.getInstance() != null && AppConfig.getInstance().site.siteId.equals(newApp.site.siteId)) {
                    System.out.println("REFRESHING APP");
                    Analytics.logEvent("Application", "Refresh App", newApp.site.getUniqueKey());
                    displayApp(newApp, true);
                } else {
                    displayApp(newApp, false);
                }
            } else if (current != null) {
                System.out.println("Current app up to date. Updating app info in-place.");
                AppConfig.getInstance().site = current;
            } else {
                System.out.println("APP DOWNLOAD FAILED.");
            }
        } else {
            try {
                // Rethrowing the stored error picks a branch by its type. A null error throws
                // NullPointerException, which lands in the generic branch.
                throw response.error;
            } catch (OfflineException e) {
                e.printStackTrace();
                // The dialog's CacheLoadListener retries through loadApp. If the dialog is
                // dismissed with nothing loaded, it removes this fragment instead.
                this.captivePortalReceiver = CaptivePortalDialog.showCaptivePortalDialog(getActivity(), new CacheLoadListener(this));
            } catch (Exception e2) {
                String message = getString(StringIds.app_download_error);
                System.out.println("APP DOWNLOAD ERROR");
                Analytics.logEvent("Application", "Failed App Loading", null);
                // The alert is skipped when a cached copy is already on screen, after detach, and
                // while this fragment's view is not shown. Its OK button runs
                // AppLoadDialogListener.
                if (!this.loadedFromCache && getActivity() != null && getView() != null && getView().isShown()) {
                    new AlertDialog.Builder(getActivity()).setMessage(message).
                            setCancelable(false).setPositiveButton(getString(StringIds.positive_ok), new AppLoadDialogListener(this)).
                            create().show();
                }
                e2.printStackTrace();
            }
        }
        return false;
    }

    private void startLocationTracking() {
        if (com.urbanairship.q.a().e && meridian.app.AppConfig.airshipLocationEnabled && DeviceInfo.isLocationEnabled(getActivity())) {
            com.urbanairship.c.j.c();
        }
        if (!this.trackingLocation) {
            // The LocationHelper is created once and reused; a second start while tracking
            // requests nothing.
            if (this.locationHelper == null) {
                this.locationHelper = new LocationHelper(getActivity());
            }
            this.locationHelper.requestLocation(getActivity());
            this.trackingLocation = true;
        }
    }

    private void stopLocationTracking() {
        if (com.urbanairship.q.a().e && meridian.app.AppConfig.airshipLocationEnabled) {
            com.urbanairship.c.j.d();
        }
        if (this.trackingLocation) {
            // Release is paired with the requestLocation call in startLocationTracking.
            this.locationHelper.release();
            this.trackingLocation = false;
        }
    }
}
