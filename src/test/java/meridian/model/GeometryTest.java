/*
 * Checks the model's geometry: the map transform from latitude and longitude to map points and
 * back, the size and point containment of an outlined placemark, and how a map groups point
 * placemarks under the area that surrounds them. The last test installs a global AppConfig, and
 * tearDown clears it after every test so none carries over.
 */
package meridian.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import meridian.location.LocationHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeometryTest {

    // An L-shaped hall: the square 4..10 x 4..10 is cut out of 0..10 x 0..10.
    static final String HALL = "{\"id\":\"hall\",\"map_id\":\"m\",\"name\":\"Hall\","
            + "\"outline\":[0,0, 10,0, 10,4, 4,4, 4,10, 0,10]}";

    @After
    public void tearDown() {
        AppConfig.setInstance(null);
    }

    @Test
    public void mapTransformTakesLatLngToMapPointsAndBack() throws Exception {
        // u = lng * scale, v = -lat; x = 2u + 10, y = 2v + 20.
        MapInfo map = new MapInfo(new JSONObject("{\"id\":\"m\",\"scale\":0.5,\"transform\":[2,0,0,2,10,20]}"));
        float[] point = {5, 4};
        // The array holds latitude 5 and longitude 4 and is overwritten in place: u = 4 * 0.5 = 2
        // gives x = 2 * 2 + 10 = 14, and v = -5 gives y = 2 * -5 + 20 = 10.
        LocationHelper.toMapCoordinates(point, map);
        assertEquals(14, point[0], 1e-4);
        assertEquals(10, point[1], 1e-4);
        LocationHelper.fromMapCoordinates(point, map);
        assertEquals(5, point[0], 1e-4);
        assertEquals(4, point[1], 1e-4);
        assertTrue(new MapInfo(new JSONObject("{\"id\":\"n\"}")).matrix.isIdentity());
    }

    @Test
    public void areaTestsFollowTheOutlineNotItsBounds() throws Exception {
        Placemark2 hall = new Placemark2(new JSONObject(HALL));
        assertTrue(hall.isArea());
        // The outline's 100 less the 36 of the cut-out square is 64; (8, 8) lies in the cut-out
        // even though it is inside the 0..10 bounds.
        assertEquals(64, hall.area, 1e-4);
        assertTrue(hall.containsPoint(new PointF(2, 8)));
        assertFalse(hall.containsPoint(new PointF(8, 8)));
        Placemark2 kiosk = new Placemark2(new JSONObject("{\"id\":\"k\",\"map_id\":\"m\",\"x\":2,\"y\":2}"));
        assertFalse(kiosk.isArea());
        assertTrue(hall.containsPlacemark(kiosk));
        // A placemark with only x and y is no area, so it holds no point, not even its own.
        assertFalse(kiosk.containsPoint(new PointF(2, 2)));
    }

    @Test
    public void mapGroupsAPointUnderTheAreaAroundIt() throws Exception {
        JSONObject app = new JSONObject("{\"maps\":[{\"id\":\"m\",\"width\":20,\"height\":20}],\"placemarks\":[" + HALL + ","
                + "{\"id\":\"in\",\"map_id\":\"m\",\"x\":2,\"y\":8},{\"id\":\"out\",\"map_id\":\"m\",\"x\":15,\"y\":15}]}");
        AppConfig config = new AppConfig(new Site("s", ""), app, RuntimeEnvironment.getApplication());
        AppConfig.setInstance(config);
        MapInfo map = config.getDefaultMap();
        assertSame(config.placemarks.get("hall"), map.getGroups().findGroup(config.placemarks.get("in")).root);
        ClusterGroup outside = map.getGroups().findGroup(config.placemarks.get("out"));
        assertTrue(outside != null && outside.root != config.placemarks.get("hall"));
    }
}
