/*
 * Robolectric test that serves site data from a local ContentServer, builds an AppConfig from its
 * app JSON, hosts a MapFragment in a bare FragmentActivity and checks that a placemark tap
 * followed by a callout click starts TemplateViewActivity for that placemark. Setup points the
 * static API settings at the server over plain HTTP, and teardown restores them and clears the
 * shared AppConfig so the next test sees nothing of this one.
 */
package com.valrorio.meridian.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import java.io.IOException;

import meridian.activity.TemplateViewActivity;
import meridian.analytics.ApiUrls;
import meridian.app.MapLoadListener;
import meridian.model.AppConfig;
import meridian.model.Site;
import meridian.util.NetworkUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ContentServer;

/** D4: the SDK map fragment for a site served by the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    private ContentServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, so the API base is read back from the server
        // rather than fixed.
        server = ContentServer.start(0);
        ApiUrls.setApiBase(server.getApiBase());
        ApiUrls.setSecure(false);
    }

    @After
    public void stopServer() {
        server.stop();
        // AppConfig and ApiUrls hold static state that outlives this test, so both are reset here;
        // otherwise later tests in the same JVM would still point at this stopped server.
        AppConfig.setInstance(null);
        ApiUrls.setApiBase("edit.vendor.example/api");
        ApiUrls.setSecure(true);
    }

    /**
     * The fragment shows the destination's map with its controls; once the map has loaded, a tap on
     * a placemark and on its callout opens that placemark's page through the app's listener.
     */
    @Test
    public void placemarkTapOpensPlacemarkPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The app JSON is fetched on the test thread, so the config is fully built before the
        // fragment is created.
        JSONObject json = NetworkUtils.fetchJsonObject(ApiUrls.getApiUri("app?id=campus&domain=campus.example"), false);
        AppConfig config = new AppConfig(new Site("campus", "campus.example"), json, context);
        AppConfig.setInstance(config);
        // Registers TemplateViewActivity with the package manager so that a start of it resolves
        // in this test.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName(context, TemplateViewActivity.class));

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MapFragment fragment = MapFragment.newInstance(config.getEditorKey(), config.placemarks.get("library").toPlacemark());
        fragment.setListener(new MapLoadListener(activity, fragment));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        MapView mapView = fragment.getMapView();
        // Polls up to 500 rounds, each idling the main looper and sleeping 10 ms, so the marker
        // gets at least 5 s to appear before the assertion decides.
        for (int i = 0; i < 500 && mapView.findMarker("library") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(mapView.findMarker("library"));

        // The tap at view pixel 30,30 must select the library marker, since the callout click
        // after it has to start that placemark's page; moving the marker in the served map would
        // break this.
        mapView.onTap(30, 30);
        mapView.getMapControls().mapCallout.performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TemplateViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("library", started.getStringExtra("meridian.TemplateKindId"));
    }
}
