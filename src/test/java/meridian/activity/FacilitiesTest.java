/*
 * Drives the facilities screen against the site's content server. The fragment is attached to a
 * bare host activity and its single row is clicked. The intent this starts is then used to build
 * the facility activity. That activity loads in the background, so the test polls the main looper
 * until its load task clears before it reads the rows: the sub-facility comes first, then the
 * placemark. A fresh site fixture is started before each test and stopped after it, so the shared
 * app config does not carry over between tests.
 */
package meridian.activity;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import java.util.concurrent.Callable;

import meridian.model.Facility;
import meridian.model.Placemark2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** C2: the facilities tab lists the site's facilities; a facility shows its sub-facilities, then its placemarks from the server. */
@RunWith(RobolectricTestRunner.class)
public class FacilitiesTest {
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

    @Test
    public void facilityListOpensAFacilityWithItsSubFacilitiesAndPlacemarks() throws Exception {
        // setup() takes the host through create, start and resume, so the fragment added next
        // comes straight up to the resumed state.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity host = controller.get();
        FacilitiesFragment fragment = new FacilitiesFragment();
        // commitNow attaches the fragment synchronously, so its adapter is filled when the count
        // is read. A plain commit would still be waiting on the looper.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertEquals(1, fragment.getListAdapter().getCount());

        // The row view passed is null, so the fragment has to choose the facility from position 0
        // alone.
        fragment.onListItemClick(fragment.getListView(), null, 0, 0);
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals("Restrooms", ((Facility) open.getSerializableExtra("meridian.Facility")).name);
        // The host is destroyed before the facility activity is built, so only one activity is
        // live during the rest of the test.
        controller.destroy();

        final FacilitiesFragment$FacilityActivity activity =
                Robolectric.buildActivity(FacilitiesFragment$FacilityActivity.class, open).setup().get();
        // waitFor gives up after 200 polls without failing, so a load that never ends shows up as
        // a wrong count in the next assertion.
        HarborSite.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.loadTask == null;
            }
        });
        assertEquals(2, activity.getListAdapter().getCount());
        assertEquals("Accessible restroom", ((Facility) activity.items.get(0)).name);
        assertEquals("p-restroom", ((Placemark2) activity.items.get(1)).id);
    }
}
