/*
 * Tests DirectionsActivity under Robolectric against a HarborSite fixture that is built fresh
 * before each test and stopped after it. Each test builds the activity, through directions or by
 * hand, then reads the DirectionsFragment's steps, maps, result and the saved preference. Routes
 * are compared through path, which flattens the steps into one string of map and node ids, and
 * asynchronous routing is awaited by polling routeTask with HarborSite.waitFor.
 */
package meridian.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import meridian.DisplaySurface;
import meridian.model.Placemark2;
import meridian.routing.RouteNode;
import meridian.routing.RouteStep2;
import meridian.view.SVGMapView;
import meridian.view.SVGMapView2;
import meridian.widget.MapPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** E1: directions come from the route endpoint (standard-UI sites) or the site's own graph, step by step on their maps. */
@RunWith(RobolectricTestRunner.class)
public class DirectionsActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    HarborSite site;

    @Before
    public void start() throws Exception {
        site = new HarborSite(app);
    }

    @After
    public void stop() {
        site.stop();
    }

    /**
     * Stores the accessible-path preference before the activity is built, so the route is computed
     * with it, then opens directions between the two placemark ids with a single destination. It
     * returns once routeTask is null or the activity is finishing, which covers both a finished
     * route and the error path that ends the activity.
     */
    private DirectionsFragment directions(String from, String to, boolean accessible) throws Exception {
        app.getSharedPreferences("Directions", 0).edit().putBoolean("UseAccessiblePaths", accessible).commit();
        List<Placemark2> destinations = new ArrayList<Placemark2>(Arrays.asList(site.config.placemarks.get(to)));
        final Activity activity = Robolectric.buildActivity(DirectionsActivity.class,
                DirectionsActivity.createIntent(site.config, site.config.placemarks.get(from), destinations, null)).setup().get();
        final DirectionsFragment fragment = (DirectionsFragment) ((DirectionsActivity) activity).getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        HarborSite.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fragment.routeTask == null || activity.isFinishing();
            }
        });
        return fragment;
    }

    /**
     * Writes each step as its map id, a colon, each node id after a space, then a semicolon; one
     * step on m-deck through d-telescope and d-stairs gives "m-deck: d-telescope d-stairs;". An
     * empty list gives an empty string.
     */
    private static String path(List steps) {
        StringBuilder s = new StringBuilder();
        for (Object step : steps) {
            s.append(((RouteStep2) step).getMapId()).append(':');
            for (RouteNode node : ((RouteStep2) step).getStepPath()) {
                s.append(' ').append(node.id);
            }
            s.append(';');
        }
        return s.toString();
    }

    @Test
    public void theRouteComesInStepsOnTheirMaps() throws Exception {
        DirectionsFragment fragment = directions("p-telescope", "p-lighthouse", false);

        // Two steps: to the stairs on the deck map, then from the stairs to the lens on the ground
        // map; mapsById ends with two entries, matching the two maps.
        assertEquals("m-deck: d-telescope d-stairs;m-ground: g-stairs g-lens;", path(fragment.steps));
        assertEquals("Take the stairs down to Ground floor (Ground).", ((RouteStep2) fragment.steps.get(0)).text);
        RouteStep2 last = (RouteStep2) fragment.steps.get(1);
        assertTrue(last.isLastStep());
        assertEquals("p-lighthouse", last.destination.id);
        assertEquals("Arrived at Lighthouse lens.", last.text);
        assertEquals(2, fragment.mapsById.size());
    }

    @Test
    public void theAccessiblePathToggleReroutesByElevator() throws Exception {
        // (starting on the raster deck map: the SVG map's tile view needs a real surface)
        final DirectionsFragment fragment = directions("p-telescope", "p-lighthouse", false);

        // The toggle is clicked with a null view; the test then waits for the new routeTask to
        // finish and expects the preference flipped to true and the route through the elevator
        // instead of the stairs.
        new AccessiblePathToggleListener(fragment).onClick(null);
        HarborSite.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fragment.routeTask == null;
            }
        });

        assertTrue(app.getSharedPreferences("Directions", 0).getBoolean("UseAccessiblePaths", false));
        assertEquals("m-deck: d-telescope d-elevator;m-ground: g-elevator g-hall g-lens;", path(fragment.steps));
    }

    @Test
    @Config(shadows = DisplaySurface.class)
    public void theAccessiblePathToggleRedrawsTheRouteOnTheSvgMap() throws Exception {
        final DirectionsFragment fragment = directions("p-lighthouse", "p-telescope", false);
        final SVGMapView2 map = ((MapPanel) fragment.getView()).getSVGMapView().mapView;
        Callable<Boolean> drawn = new Callable<Boolean>() {
            public Boolean call() {
                // True only once routing is done and the SVG map shows the first step by identity;
                // reused after the toggle, it waits until the map shows the first step of the new
                // route.
                return fragment.routeTask == null && map.getStep() == fragment.steps.get(0);
            }
        };
        HarborSite.waitFor(drawn);

        new AccessiblePathToggleListener(fragment).onClick(null);
        HarborSite.waitFor(drawn);

        assertEquals("m-ground: g-lens g-hall g-elevator;m-deck: d-elevator d-telescope;", path(fragment.steps));
        assertSame(fragment.steps.get(0), map.getStep());
    }

    /** The compass, on once the route is in, turns the SVG map to the mean of the last readings. */
    @Test
    @Config(shadows = DisplaySurface.class)
    public void theCompassTurnsTheSvgMapToTheMeanOfTheLastReadings() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The orientation sensor is added to the shadow before the activity is built, so the
        // sensor manager already has one when the directions screen starts.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        final DirectionsFragment fragment = directions("p-lighthouse", "p-telescope", false);
        final SVGMapView svg = ((MapPanel) fragment.getView()).getSVGMapView();
        HarborSite.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fragment.routeTask == null && svg.mapView.getStep() == fragment.steps.get(0);
            }
        });

        // The system hands the same event object back with each new reading.
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION))
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).setValues(new float[] { 80, 0, 0 }).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
        // The second reading is 20 degrees past the first and must move lastHeading by 10, half
        // the jump, as an average over the two readings gives: readings 80 and 100 average to 90.
        float first = (Float) ReflectionHelpers.getField(svg, "lastHeading");
        event.values[0] = 100;
        shadowOf(sensors).sendSensorEventToListeners(event);
        assertEquals(first + 10, (Float) ReflectionHelpers.getField(svg, "lastHeading"), 0.01f);
    }

    @Test
    public void aSiteWithoutStandardUiRoutesOverItsOwnGraph() throws Exception {
        // With standardUi off and accessible paths on, routing uses the site's own graph, so the
        // route takes the elevator and the first step's text names it.
        site.config.site.standardUi = false;
        DirectionsFragment fragment = directions("p-telescope", "p-lighthouse", true);

        assertNull(fragment.routeTask);
        assertEquals("m-deck: d-telescope d-elevator;m-ground: g-elevator g-hall g-lens;", path(fragment.steps));
        assertEquals("Take the elevator Down to Ground floor (Ground).", ((RouteStep2) fragment.steps.get(0)).text);
        assertEquals("Arrived at Lighthouse lens.", ((RouteStep2) fragment.steps.get(1)).text);
    }

    @Test
    public void anUnreachableDestinationEndsWithTheError() throws Exception {
        // the bridge is reached only by a ladder, which the accessible path may not take
        DirectionsFragment fragment = directions("p-lighthouse", "p-bridge", true);

        // With no path found, steps stays null and the activity finishes with RESULT_CANCELED and
        // an error string in its result intent.
        assertNull(fragment.steps);
        assertTrue(fragment.getActivity().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fragment.getActivity()).getResultCode());
        assertNotNull(shadowOf(fragment.getActivity()).getResultIntent().getStringExtra("meridian.activity.string_result_error"));
    }

    @Test
    public void recreatingTheScreenKeepsOneDirectionsList() throws Exception {
        List<Placemark2> destinations = new ArrayList<Placemark2>(Arrays.asList(site.config.placemarks.get("p-lighthouse")));
        ActivityController<DirectionsActivity> controller = Robolectric.buildActivity(DirectionsActivity.class,
                DirectionsActivity.createIntent(site.config, site.config.placemarks.get("p-telescope"), destinations, null)).setup();

        // (as on rotation: the fragment manager restores the list from the saved state)
        controller.recreate();

        // Counts DirectionsFragment instances among the fragments after recreation; a second one
        // would mean the screen added a list on top of the restored one.
        int lists = 0;
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DirectionsFragment) {
                lists++;
            }
        }
        assertEquals(1, lists);
    }
}
