/*
 * Checks the start-point picker in landmark mode. Search is switched off and landmarks on, one
 * placemark is pinned through the server bridge's user data, and the activity is built with the
 * telescope as its only destination. The list must show the pinned restroom first and the
 * lighthouse landmark second. Clicking the landmark must start directions carrying that start and
 * the unchanged destination list. Teardown clears the bridge singleton before stopping the site,
 * so the pinned data cannot reach the next test.
 */
package meridian.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import meridian.model.LocalServerBridge;
import meridian.model.Placemark2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** E2: picking a start point lists the pinned places, then the landmarks, and a pick starts the directions. */
@RunWith(RobolectricTestRunner.class)
public class FindLocationActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    HarborSite site;

    @Before
    public void start() throws Exception {
        site = new HarborSite(app);
        // landmark mode: no search
        site.config.site.searchEnabled = false;
        site.config.site.landmarksEnabled = true;
        // With the examples cleared, only pinned places and landmarks can fill the list, which is
        // what makes the count of 2 exact.
        site.config.searchExamples.clear();
    }

    @After
    public void stop() {
        LocalServerBridge.setInstance(null);
        site.stop();
    }

    @Test
    public void pinnedAndLandmarkPlacesAreListedAndAPickStartsDirections() throws Exception {
        // The pinned list is stored as a JSON array string built from the restroom placemark's own
        // json.
        LocalServerBridge.getInstance().setUserData("pinned_placemarks", "[" + site.config.placemarks.get("p-restroom").json + "]");
        // Wrapped in an ArrayList so it can go into the intent as a Serializable, and so it can be
        // compared by elements with what the started intent carries.
        List<Placemark2> to = new ArrayList<Placemark2>(Arrays.asList(site.config.placemarks.get("p-telescope")));
        FindLocationActivity activity = Robolectric.buildActivity(FindLocationActivity.class,
                FindLocationActivity.createIntent(site.config, to, null)).setup().get();

        ListView list = activity.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Restrooms", ((Placemark2) list.getAdapter().getItem(0)).name);
        assertEquals("Lighthouse lens", ((Placemark2) list.getAdapter().getItem(1)).name);

        // Position 1 is the landmark row. The pinned row at 0 would start directions from the
        // restroom instead.
        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DirectionsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("p-lighthouse", ((Placemark2) started.getSerializableExtra("meridian.FromPlacemark")).id);
        // List equality compares element by element, so this holds even when the extra comes back
        // as another list instance.
        assertEquals(to, started.getSerializableExtra("meridian.ToNearestPlacemark"));
    }
}
