package meridian.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import meridian.DisplaySurface;
import meridian.Portal;
import meridian.RealTabActivity;
import meridian.RealTabHost;
import meridian.activity.HarborSite;
import meridian.activity.IntentRouter;
import meridian.activity.TemplateViewActivity;
import meridian.activity.TemplateViewFragmentLegacy;
import meridian.analytics.ApiUrls;
import meridian.cache.AppUnpacker;
import meridian.home.AppFragment;
import meridian.home.SearchFragment;
import meridian.model.Site;
import meridian.search.SiteSuggestionAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import server.ContentServer;

/**
 * The app from its start against the content server stand-in: StartupActivity hands over to
 * AutoLaunchActivity, whose home lists the nearby sites; a site opens in AppFragment/AppView by a
 * tap, a deep link or a notification, or in AppActivity through startApp.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private ContentServer server;
    private ActivityController<AutoLaunchActivity> home;

    @Before
    public void startServer() throws Exception {
        // Robolectric's clock starts afresh in each test but the animation clock keeps its last
        // reading (a later one, after a test that let time pass) until read again.
        AnimationUtils.currentAnimationTimeMillis();
        server = ContentServer.start(0);
        ApiUrls.setApiBase("127.0.0.1:" + server.getPort() + "/api");
        ApiUrls.setSecure(false);
    }

    @After
    public void stopServer() {
        if (home != null) home.pause().stop().destroy();
        server.stop();
        ApiUrls.setApiBase("edit.vendor.example/api");
        ApiUrls.setSecure(true);
        meridian.model.AppConfig.setInstance(null);
    }

    /** Runs StartupActivity with the data URI and starts the AutoLaunchActivity it asks for. */
    private AutoLaunchActivity start(Uri data) {
        Intent launch = new Intent(Intent.ACTION_VIEW, data).setClass(RuntimeEnvironment.getApplication(), StartupActivity.class);
        Activity startup = Robolectric.buildActivity(StartupActivity.class, launch).setup().get();
        assertTrue(startup.isFinishing());
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(AutoLaunchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(data, next.getData());
        home = Robolectric.buildActivity(AutoLaunchActivity.class, next).setup();
        return home.get();
    }

    private static void locateAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** The home's nearby list, once it shows at least that many sites. */
    private static NearbyPlacesFragment nearbyList(AutoLaunchActivity activity, final int sites) throws Exception {
        final NearbyPlacesFragment nearby = (NearbyPlacesFragment) activity.getSupportFragmentManager().findFragmentByTag("list_container");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return nearby.getListAdapter() != null && nearby.getListAdapter().getCount() >= sites;
            }
        });
        return nearby;
    }

    private static <T> T await(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The shown site app, once AppView is up. */
    private AppFragment awaitApp(final AutoLaunchActivity activity) throws Exception {
        return await(new Callable<AppFragment>() {
            @Override
            public AppFragment call() {
                Fragment f = activity.getAppFragment();
                return f instanceof AppFragment && ((AppFragment) f).appView != null ? (AppFragment) f : null;
            }
        });
    }

    @Test
    public void nearbySitesByDistanceThenDetailThenSiteApp() throws Exception {
        locateAt(45.59, -122.60);
        final AutoLaunchActivity activity = start(null);
        final NearbyPlacesFragment nearby = nearbyList(activity, 2);
        // The airport is nearest to the fix, the harbor further north.
        assertEquals("airport", ((Site) nearby.getListAdapter().getItem(0)).siteId);
        assertEquals("harbor", ((Site) nearby.getListAdapter().getItem(1)).siteId);
        // Only the featured harbor, which has a banner, is in the banner.
        BannerFragment banner = (BannerFragment) activity.getSupportFragmentManager().findFragmentByTag("featured_container");
        assertEquals(1, banner.places.size());

        ListView list = nearby.getListView();
        list.performItemClick(list.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        PlaceDetailFragment detail = (PlaceDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("detail_container");
        assertNotNull(detail);
        assertEquals("Harbor Museum", detail.detailView.getTitleView().getText().toString());
        assertTrue(detail.detailView.getLaunchButton().performClick());

        AppFragment app = awaitApp(activity);
        assertEquals("harbor", meridian.model.AppConfig.getInstance().site.siteId);
        assertEquals("featured", app.appView.getTabHost().getCurrentTabTag());
        assertTrue(app.getChildFragmentManager().findFragmentByTag("featured") instanceof HomeFragment);
        // The harbor has facilities and an organization, so those tabs are there too; a tap on a
        // label shows its tab.
        for (String label : new String[] { "Facilities", "Account", "Home" }) {
            ArrayList<View> found = new ArrayList<View>();
            app.appView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
            assertTrue(((View) found.get(0).getParent()).performClick());
        }
        ShadowLooper.idleMainLooper();
        assertEquals("featured", app.appView.getTabHost().getCurrentTabTag());
        assertTrue(app.getChildFragmentManager().findFragmentByTag("facilities") instanceof meridian.activity.FacilitiesFragment);
        // Displaying the site put it first in the recent places (segment 1 of the home).
        activity.onSegmentSelected(1);
        ShadowLooper.idleMainLooper();
        RecentPlacesFragment recent = (RecentPlacesFragment) activity.getSupportFragmentManager().findFragmentByTag("list_container");
        assertEquals("harbor", ((Site) recent.getListAdapter().getItem(0)).siteId);
    }

    @Test
    public void tappingTheShownListKeepsIt() throws Exception {
        AutoLaunchActivity activity = start(null);
        for (int segment : new int[] { 1, 1, 0, 0 }) {
            activity.onSegmentSelected(segment);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("list_container") instanceof NearbyPlacesFragment);
    }

    @Test
    public void deepLinkOpensTheSiteAndItsTab() throws Exception {
        AutoLaunchActivity activity = start(Uri.parse("meridianapp://harbor.example/map"));
        AppFragment app = awaitApp(activity);
        assertEquals("harbor", meridian.model.AppConfig.getInstance().site.siteId);
        // The link's path comes back to the running home as "<scheme>:///map", which shows that tab.
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("meridian.action.VIEW", tab.getAction());
        assertEquals(Uri.parse("meridianapp:///map"), tab.getData());
        home.newIntent(tab);
        assertEquals("map", app.appView.getTabHost().getCurrentTabTag());
    }

    @Test
    public void deepLinkKeepsItsQuery() throws Exception {
        AutoLaunchActivity activity = start(Uri.parse("meridianapp://harbor.example/pages/events?type=list"));
        awaitApp(activity);
        assertEquals("list.html", shadowOf(activity).getNextStartedActivity().getStringExtra("meridian.TemplateName"));
    }

    @Test
    public void linkIntoTheSiteAlreadyShownIsOpened() throws Exception {
        awaitApp(start(Uri.parse("meridianapp://harbor.example/featured")));
        home.pause().stop().destroy();
        // A new home loads the same site afresh: its first display is no refresh, so the link opens.
        AutoLaunchActivity activity = start(Uri.parse("meridianapp://harbor.example/map"));
        awaitApp(activity);
        assertEquals(Uri.parse("meridianapp:///map"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void startAppOpensTheGivenSiteInAppActivity() throws Exception {
        Site harbor = new Site("harbor", "harbor.example");
        harbor.name = "Harbor Museum";
        Activity places = Robolectric.buildActivity(Activity.class).create().get();
        ((MeridianApplication) RuntimeEnvironment.getApplication()).startApp(places, harbor);
        Intent open = shadowOf(places).getNextStartedActivity();
        final ActivityController<AppActivity> site = Robolectric.buildActivity(AppActivity.class, open).create();
        try {
            ArrayList<View> loading = new ArrayList<View>();
            site.get().getWindow().getDecorView().findViewsWithText(loading, "Loading Harbor Museum", View.FIND_VIEWS_WITH_TEXT);
            assertEquals(1, loading.size());
            site.start().resume().visible();
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return site.get().getSupportFragmentManager().findFragmentByTag("featured") instanceof HomeFragment;
                }
            });
        } finally {
            site.pause().stop().destroy();
        }
    }

    /** PlacesActivity's tabs: the featured map first; in a debug build a site picked on the all tab opens through the parent. */
    @Test
    @Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class, RealTabActivity.class,
            RealTabActivity.RealActivityGroup.class, RealTabActivity.TabActivities.class})
    public void placesTabsShowTheFeaturedMapFirstAndAPickedSiteOpensInAppActivity() throws Exception {
        meridian.util.AppConfig.debug = true;
        try {
            PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class).setup().get();
            assertEquals(2, places.getTabHost().getTabWidget().getTabCount());
            assertEquals("featured", places.getTabHost().getCurrentTabTag());
            assertTrue(places.getCurrentActivity() instanceof FeaturedPlacesActivity);
            places.getTabHost().setCurrentTabByTag("all");
            final AllPlacesActivity all = (AllPlacesActivity) places.getCurrentActivity();
            assertEquals(places, all.getParent());
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return all.getListAdapter().getCount() == 3;
                }
            });
            ListView list = all.getListView();
            list.performItemClick(list.getChildAt(2), 2, 2);
            Intent open = shadowOf((Activity) places).getNextStartedActivity();
            assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
            assertEquals("harbor", ((Site) open.getSerializableExtra("meridian.AppInfo")).siteId);
        } finally {
            meridian.util.AppConfig.debug = false;
        }
    }

    /** One finger drags 160 px to the right across the map, as a user pans it; the page the home pager shows after. */
    private static int dragSideways(Activity activity) {
        View root = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 80, 300, 0));
        for (int x = 100; x <= 240; x += 20) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + x, MotionEvent.ACTION_MOVE, x, 300, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 260, MotionEvent.ACTION_UP, 240, 300, 0));
        return ((ViewPager) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getCurrentItem();
    }

    /** D1: a sideways drag on the SVG floor or on the raster deck pans the map: the home pager leaves the site shown. */
    @Test
    @Config(shadows = DisplaySurface.class)
    public void aSidewaysDragPansTheMapAndTheSiteStays() throws Exception {
        final AutoLaunchActivity activity = start(Uri.parse("meridianapp://harbor.example/map"));
        final AppFragment app = awaitApp(activity);
        home.newIntent(shadowOf(activity).getNextStartedActivity());
        HarborSite.display(activity);
        assertEquals(1, dragSideways(activity));

        ((meridian.activity.MapHostFragment) app.getChildFragmentManager().findFragmentByTag("map")).onNavigate(true);
        HarborSite.display(activity);
        assertEquals(1, dragSideways(activity));
    }

    @Test
    public void aSiteWithTheNewSdkOpensOnItsSdkMapWhoseMarkerOpensThePlacemark() throws Exception {
        AutoLaunchActivity activity = start(Uri.parse("meridianapp://campus.example/map"));
        final AppFragment app = awaitApp(activity);
        home.newIntent(shadowOf(activity).getNextStartedActivity());
        final com.valrorio.meridian.maps.MapView map = await(new Callable<com.valrorio.meridian.maps.MapView>() {
            @Override
            public com.valrorio.meridian.maps.MapView call() {
                Fragment tab = app.getChildFragmentManager().findFragmentByTag("map");
                com.valrorio.meridian.maps.MapView view = tab instanceof com.valrorio.meridian.maps.MapFragment
                        ? ((com.valrorio.meridian.maps.MapFragment) tab).getMapView() : null;
                return view != null && view.findMarker("library") != null ? view : null;
            }
        });
        // a sideways drag pans the map: the home pager leaves the site shown
        HarborSite.display(activity);
        assertEquals(1, dragSideways(activity));
        // a tap on the library's marker (map units) shows its callout; the callout opens the placemark
        map.onTap(30, 30);
        map.getMapControls().onCalloutClicked();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("meridian.activity.TemplateViewActivity", open.getComponent().getClassName());
        assertEquals("library", open.getStringExtra("meridian.TemplateKindId"));
    }

    @Test
    public void notificationOpensTheNotifiedSite() throws Exception {
        AutoLaunchActivity activity = start(Uri.parse("meridianapp://harbor.example/"));
        awaitApp(activity);
        Intent push = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class)
                .putExtra("notification", true).putExtra("appid", "campus").putExtra("apppath", "/featured");
        Activity notification = Robolectric.buildActivity(NotificationActivity.class, push).setup().get();
        Intent open = shadowOf(notification).getNextStartedActivity();
        assertEquals("campus", open.getStringExtra("com.meridian.app_key"));
        assertEquals(Uri.parse("meridianapp://fakedomain/featured"), open.getData());
        home.newIntent(open);
        awaitApp(activity);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return meridian.model.AppConfig.getInstance() != null && "campus".equals(meridian.model.AppConfig.getInstance().site.siteId);
            }
        });
    }

    @Test
    public void packagedSitePageFromBundleTemplateAndItsAppLinkOpenInTheSite() throws Exception {
        AutoLaunchActivity activity = start(Uri.parse("meridianapp://airport.example/"));
        awaitApp(activity);
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        // The packaged site's pages open in TemplateViewFragmentLegacy, from the bundle's templates.
        Intent flights = IntentRouter.uriIntent(activity, Uri.parse("meridianapp:///pages/flights?type=flightstats&title=Flights"));
        ActivityController<TemplateViewActivity> page = Robolectric.buildActivity(TemplateViewActivity.class, flights).create();
        // Created only: a started page's last load is its viewDidAppear call.
        page.get().getSupportFragmentManager().executePendingTransactions();
        Field webView = TemplateViewFragmentLegacy.class.getDeclaredField("webView");
        webView.setAccessible(true);
        WebView web = (WebView) webView.get(page.get().getSupportFragmentManager().getFragments().get(0));
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://" + new File(meridian.model.AppConfig.getInstance().getDataDir(), "templates/flightstats.html") + "?apilevel=4&"));
        assertTrue(url, url.endsWith("&title=Flights&page_id=flights"));
        // An app link in the page is broadcast as <package>.OpenMeridianUri; the open site routes it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "meridianapp:///placemarks/gate-1"));
        ShadowLooper.idleMainLooper();
        Intent placemark = shadowOf(activity).getNextStartedActivity();
        assertEquals("placemark", placemark.getStringExtra("meridian.TemplateId"));
        page.destroy();
    }

    /** A Wi-Fi login page served in place of a site's bundle is a captive portal, not an empty site. */
    @Test
    public void aPortalPageInPlaceOfABundleAsksForTheWifiLoginAndKeepsCachedSites() throws Exception {
        locateAt(45.59, -122.60);
        final AutoLaunchActivity activity = start(null);
        final NearbyPlacesFragment nearby = nearbyList(activity, 3);
        AppUnpacker.saveAppJson(activity, new Site("harbor", "harbor.example"), "{}");
        File cached = new File(meridian.model.AppConfig.getAppDir("harbor", activity), "app.json");

        // From here the Wi-Fi's portal answers every request, the connectivity probe too, with its page.
        try (Portal portal = new Portal(activity)) {
            // The airport, nearest to the fix, comes as a bundle.
            ListView list = nearby.getListView();
            list.performItemClick(list.getChildAt(0), 0, 0);
            ShadowLooper.idleMainLooper();
            ((PlaceDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("detail_container")).detailView.getLaunchButton().performClick();

            AlertDialog dialog = await(new Callable<AlertDialog>() {
                @Override
                public AlertDialog call() {
                    return ShadowAlertDialog.getLatestAlertDialog();
                }
            });
            assertEquals("Wi-Fi needs a login", shadowOf(dialog).getTitle().toString());
            assertTrue(cached.exists());

            // No site's config is loaded, so backing out of the dialog leaves the site: the app
            // page goes and the home shows again.
            assertNull(meridian.model.AppConfig.getInstance());
            dialog.onBackPressed();
            ShadowLooper.idleMainLooper();
            assertNull(activity.getAppFragment());
            ViewPager pager = (ViewPager) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(1, pager.getAdapter().getCount());
            assertEquals(0, pager.getCurrentItem());
        }
    }

    /** Re-created, as on a rotation, with a place's detail open, the home keeps that place. */
    @Test
    public void theRecreatedHomeKeepsTheOpenPlaceDetail() throws Exception {
        locateAt(45.59, -122.60);
        ListView list = nearbyList(start(null), 2).getListView();
        list.performItemClick(list.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        home.recreate();
        ShadowLooper.idleMainLooper();
        PlaceDetailFragment detail = (PlaceDetailFragment) home.get().getSupportFragmentManager().findFragmentByTag("detail_container");
        assertEquals("Harbor Museum", detail.detailView.getTitleView().getText().toString());
        assertSame(home.get(), detail.listener);
    }

    /** Re-created, as on a rotation, the home comes back with a search bar that suggests sites. */
    @Test
    public void theRecreatedHomeSearchesAgain() throws Exception {
        start(null);
        home.recreate();
        ShadowLooper.idleMainLooper();
        SearchFragment search = (SearchFragment) home.get().getSupportFragmentManager().findFragmentByTag("search_container");
        android.widget.SearchView bar = (android.widget.SearchView) ((ViewGroup) search.getView()).getChildAt(0);
        Cursor suggestions = ((SiteSuggestionAdapter) bar.getSuggestionsAdapter()).runQueryOnBackgroundThread("Mus");
        assertEquals(1, suggestions.getCount());
    }
}
