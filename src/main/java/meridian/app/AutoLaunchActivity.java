/*
 * Hosts the home screen and decides which site to open inside it. onCreate builds a single-site
 * view, an organization layout or the search, banner and tab layout, then opens any site named by
 * the intent extra or open URI; either of these turns auto-launch off. When the site list arrives,
 * onAppsLoaded passes featured sites to the banner. While the splash is still up, it opens the
 * default site through showApp, which then dismisses the splash. onResume stamps lastResumeTime,
 * which onAppsLoaded compares with AppConfig.autoLaunchDelay.
 */
package meridian.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TabHost;

import com.valrorio.meridian.maps.MapFragment;

import java.util.ArrayList;
import java.util.List;

import meridian.cache.ApiHelper;
import meridian.home.AppFragment;
import meridian.home.HomeActivity;
import meridian.home.SearchFragment;
import meridian.home.SearchHost;
import meridian.model.Site;
import meridian.util.Analytics;
import meridian.util.ResourceUtils;
import meridian.view.SegmentListener;

public class AutoLaunchActivity extends HomeActivity implements PlaceSelectionListener, SearchHost, SegmentListener {
    private BlankFragment splashFragment;
    private NearbyPlacesFragment homeFragment;
    private BannerFragment searchFragment;
    private OrganizationFragment introFragment;
    private PlacesTabsFragment tabFragment;
    private RecentPlacesFragment mapFragment;
    private PlaceCatalog listFragment;
    private ApiHelper requestCache;
    private boolean autoLaunchEnabled = true;

    /**
     * CLEAR_TOP with SINGLE_TOP means an instance already in the task has the activities above it
     * cleared and gets this intent in onNewIntent rather than being recreated. The site id travels
     * in the same extra that onCreate and onNewIntent read.
     */
    public static Intent createIntent(Context context, Site site, Uri openUri) {
        Intent intent = new Intent(context, AutoLaunchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setData(openUri);
        intent.putExtra("com.meridian.app_key", site.siteId);
        return intent;
    }

    /**
     * CLEAR_TASK exists only from API 11, hence the version check and the lint suppression; on
     * older devices the activity starts in a new task without clearing it.
     */
    @SuppressLint("InlinedApi")
    public static void launch(Context context, Uri openUri) {
        Intent intent = new Intent(context, AutoLaunchActivity.class).setData(openUri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Refuses a null site, or one with neither a site id nor a domain, by printing a stack trace
     * and returning. Otherwise the site goes to a new AppFragment as a serialized argument, with
     * the open URI as a string when present, and is shown in the main pager container.
     */
    private void openApp(Site app, Uri openUri) {
        if (app == null || ((app.siteId == null || app.siteId.length() <= 0) &&
                (app.domain == null || app.domain.length() <= 0))) {
            new Throwable("Invalid AppInfo tried to launch").printStackTrace(System.err);
            return;
        }

        AppFragment fragment = new AppFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("meridian.AppInfo", app);
        if (openUri != null) {
            bundle.putString("meridian.openURL", openUri.toString());
        }
        fragment.setArguments(bundle);
        super.showFragment(fragment, HomeActivity.mainPagerId, "app_container");
    }

    /**
     * Zero until the first onResume, so before any resume the elapsed-time check in onAppsLoaded
     * measures from the epoch and passes.
     */
    private long lastResumeTime = 0;

    /**
     * With auto-launch on, opens the given site, or the configured default app key when none is
     * given and the key is non-empty. The splash is dismissed in every case, even when auto-launch
     * is off.
     */
    private void showApp(Site appInfo) {
        if (autoLaunchEnabled) {
            if (appInfo != null) {
                openApp(appInfo, null);
            } else if (AppConfig.defaultAppKey != null && AppConfig.defaultAppKey.length() > 0) {
                openApp(new Site(AppConfig.defaultAppKey, ""), null);
            }
        }

        super.dismissSplash();
    }

    @Override
    public final void dismissSplash() {
        showApp(null);
    }

    @Override
    public final void onSegmentSelected(int index) {
        if (index == 0) {
            showListFragment(homeFragment);
        } else if (index == 1) {
            showListFragment(mapFragment);
        } else if (index == 2) {
            showListFragment(listFragment);
        }
    }

    @Override
    public final void onAppsLoaded(List apps) {
        List featuredApps = new ArrayList();
        Site defaultSite = null;
        for (Object item : apps) {
            Site site = (Site) item;
            if (site.isDefault) {
                defaultSite = site;
            }
            if (site.featured && site.standardUi && site.theme.bannerUrl != null && site.theme.bannerUrl.length() > 0) {
                featuredApps.add(site);
            }
        }

        // searchFragment is created only in the non-organization layout, so the banner update is
        // skipped otherwise.
        if (searchFragment != null) {
            searchFragment.places = featuredApps;
            searchFragment.pager.getAdapter().notifyDataSetChanged();
        }

        // While the splash is up, a default site opens at once. Otherwise nothing happens until
        // more than autoLaunchDelay milliseconds have passed since the last resume: with a delay
        // of 2000 and a resume 1500 ms ago, the call returns without dismissing the splash. Past
        // the delay, the default app key is used when it is set and a resume has happened. Each
        // other branch calls showApp(null), which still opens the default key when auto-launch is
        // on, and dismisses the splash.
        if (!splashDismissed) {
            if (defaultSite != null) {
                showApp(defaultSite);
            } else {
                if (System.currentTimeMillis() - lastResumeTime > AppConfig.autoLaunchDelay) {
                    if (AppConfig.defaultAppKey != null && AppConfig.defaultAppKey.length() > 0) {
                        if (lastResumeTime != 0) {
                            if (System.currentTimeMillis() - lastResumeTime > AppConfig.autoLaunchDelay) {
                                showApp(new Site(AppConfig.defaultAppKey, ""));
                            } else {
                                showApp(null);
                            }
                        } else {
                            showApp(null);
                        }
                    } else {
                        showApp(null);
                    }
                }
            }
        }
    }

    @Override
    public final void onAppSelected(Site appInfo) {
        openApp(appInfo, null);
    }

    @Override
    public final void showDetail(Site site) {
        if (AppConfig.organizationId != null && AppConfig.organizationId.length() > 0 && AppConfig.openPlacesDirectly) {
            openApp(site, null);
        } else {
            Fragment f = PlaceDetailFragment.newInstance(this, site);
            super.showFragment(f, HomeActivity.detailViewId, "detail_container");
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Each MapFragment attached to this activity gets a MapLoadListener bound to that
        // fragment.
        if (fragment instanceof MapFragment) {
            MapFragment mapFragment = (MapFragment) fragment;
            mapFragment.setListener(new MapLoadListener(this, fragment));
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the single-site early return because onDestroy releases it
        // unconditionally.
        requestCache = new ApiHelper(getApplicationContext());

        Intent i = getIntent();
        Uri openUri = i.getData();

        Site appInfo = new Site();
        appInfo.standardUi = true;
        appInfo.enabled = false;

        // Single-site mode skips the splash and home UI entirely. An open URI whose host is a
        // supported domain selects the site by domain; otherwise the configured single site id is
        // used.
        if (AppConfig.singleSiteId.length() > 0) {
            if (openUri != null && openUri.getHost() != null && Site.isSupportedDomain(openUri.getHost(), this)) {
                appInfo.domain = openUri.getHost();
            } else {
                appInfo.siteId = AppConfig.singleSiteId;
            }
            openApp(appInfo, openUri);
            return;
        }

        splashFragment = new BlankFragment();
        super.showFragment(splashFragment, HomeActivity.splashViewId, "splash_container");

        // An organization id selects the organization intro. Otherwise the search bar, banner, tab
        // strip, recent and catalog fragments are built, with this activity as the tab segment
        // listener.
        if (AppConfig.organizationId.length() > 0) {
            introFragment = new OrganizationFragment();
            showFeatured(introFragment);
        } else {
            searchFragment = new BannerFragment(this);
            tabFragment = new PlacesTabsFragment();
            tabFragment.listener = this;
            mapFragment = new RecentPlacesFragment(this);
            listFragment = new PlaceCatalog(this);
            final SearchFragment search = new SearchFragment(this, this);
            search.listener = this;
            super.showFragment(search, HomeActivity.searchViewId, "search_container");
            showFeatured(searchFragment);
            super.showFragment(tabFragment, HomeActivity.tabViewId, "tab_container");
        }

        homeFragment = new NearbyPlacesFragment(this);
        showListFragment(homeFragment);

        // An explicit site id extra takes priority over the open URI and turns off auto-launch, so
        // a later onAppsLoaded will not open the default site over the requested one.
        if (getIntent() != null && getIntent().getStringExtra("com.meridian.app_key") != null && getIntent().getStringExtra("com.meridian.app_key").length() > 0) {
            appInfo.siteId = getIntent().getStringExtra("com.meridian.app_key");
            autoLaunchEnabled = false;
            openApp(appInfo, openUri);
            return;
        }

        // An open URI disables auto-launch even when it names no site; in that case nothing is
        // opened here.
        if (openUri != null) {
            autoLaunchEnabled = false;
            if (openUri != null) {
                Analytics.logEvent("Application", "Open URL", openUri.toString());
                Site app = new Site(getApplicationContext(), openUri);
                boolean open = (app.domain != null && app.domain.length() > 0);
                open = open || (app.siteId != null && app.siteId.length() > 0);
                if (open) {
                    openApp(app, openUri);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        requestCache.release();
        super.onDestroy();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            final Uri openUri = intent.getData();

            // A site id extra opens that site. The URI check below still runs, so one intent can
            // both open a site and switch a tab.
            if (intent.getStringExtra("com.meridian.app_key") != null && intent.getStringExtra("com.meridian.app_key").length() > 0) {
                Site appInfo = new Site();
                appInfo.standardUi = true;
                appInfo.enabled = false;
                appInfo.siteId = intent.getStringExtra("com.meridian.app_key");
                openApp(appInfo, openUri);
            }

            // Handles in-app links that have no host, exactly one path segment and a scheme equal
            // to the url_scheme string resource, ignoring case. For example, the single segment
            // "Map" selects the "map" tab of the open AppFragment. Unknown segments, or no
            // AppFragment with a view, leave the tabs unchanged.
            if (openUri != null && (openUri.getHost() == null || openUri.getHost().length() <= 0)
                    && openUri.getScheme() != null && openUri.getScheme().equalsIgnoreCase(ResourceUtils.loadString(this, "url_scheme"))
                    && openUri.getPathSegments() != null && openUri.getPathSegments().size() == 1) {
                final String tagName = openUri.getPathSegments().get(0);
                if (getAppFragment() != null && getAppFragment() instanceof AppFragment) {
                    final AppView appView = ((AppFragment)getAppFragment()).appView;
                    if (appView != null) {
                        final TabHost tabHost = appView.getTabHost();
                        if (tagName.equalsIgnoreCase("account")) {
                            tabHost.setCurrentTabByTag("account");
                        } else if (tagName.equalsIgnoreCase("map")) {
                            tabHost.setCurrentTabByTag("map");
                        } else if (tagName.equalsIgnoreCase("facilities")) {
                            tabHost.setCurrentTabByTag("facilities");
                        } else if (tagName.equalsIgnoreCase("featured")) {
                            tabHost.setCurrentTabByTag("featured");
                        }
                    }
                }
            }
        }
    }

    @Override public void onResume() {
        // Stamped before the base onResume runs, so onAppsLoaded measures the auto-launch delay
        // from this moment.
        lastResumeTime = System.currentTimeMillis();
        super.onResume();
    }
}
