package meridian.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import java.util.concurrent.Callable;

import meridian.analytics.ApiUrls;
import meridian.home.AppFragment;
import meridian.model.Site;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import server.ContentServer;

/**
 * The app from its start against the content server stand-in: StartupActivity hands over to
 * AutoLaunchActivity, whose home lists the nearby sites; a site opens in AppFragment/AppView by a
 * tap, a deep link or a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private ContentServer server;
    private ActivityController<AutoLaunchActivity> home;

    @Before
    public void startServer() throws Exception {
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
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.59);
        fix.setLongitude(-122.60);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);

        final AutoLaunchActivity activity = start(null);
        final NearbyPlacesFragment nearby = (NearbyPlacesFragment) activity.getSupportFragmentManager().findFragmentByTag("list_container");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return nearby.getListAdapter() != null && nearby.getListAdapter().getCount() >= 2;
            }
        });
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
        // The harbor has facilities and an organization, so those tabs are there too.
        for (String tag : new String[] { "facilities", "account", "featured" }) {
            app.appView.getTabHost().setCurrentTabByTag(tag);
            assertEquals(tag, app.appView.getTabHost().getCurrentTabTag());
        }
        // Displaying the site put it first in the recent places (segment 1 of the home).
        activity.onSegmentSelected(1);
        ShadowLooper.idleMainLooper();
        RecentPlacesFragment recent = (RecentPlacesFragment) activity.getSupportFragmentManager().findFragmentByTag("list_container");
        assertEquals("harbor", ((Site) recent.getListAdapter().getItem(0)).siteId);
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
    public void aDirectionsLinkKeepsItsDestination() throws Exception {
        AutoLaunchActivity activity = start(Uri.parse("meridianapp://harbor.example/placemarks/directions?to=p-telescope"));
        awaitApp(activity);
        // without a location fix the start point is asked for first
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertEquals("meridian.activity.FindLocationActivity", directions.getComponent().getClassName());
        java.util.List<?> to = (java.util.List<?>) directions.getSerializableExtra("meridian.ToNearestPlacemark");
        assertEquals("p-telescope", ((meridian.model.Placemark2) to.get(0)).id);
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
}
