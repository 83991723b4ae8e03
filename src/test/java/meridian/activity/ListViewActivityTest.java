/*
 * Loads list screens from the site server. The first test opens the events list page, waits for
 * its rows, and turns them into a title string in which each section header shows as #. Clicking
 * the second header opens a list of that section alone. The second test switches the site id to
 * the server's airport site and opens the flight page through the router. It waits until rows
 * exist and the load task has cleared, then selects the second segment so the same fragment
 * reloads with departures.
 */
package meridian.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import java.util.concurrent.Callable;

import meridian.model.ListItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** C5, C6: a list page and a tabbed flight list load their lists from the server and show their rows. */
@RunWith(RobolectricTestRunner.class)
public class ListViewActivityTest {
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

    static ListViewFragment listOf(FragmentActivity activity) {
        // Assumes the list fragment is the first one the activity added. It throws if no fragment
        // has been added yet.
        return (ListViewFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void listPageShowsItsSectionsAndAHeaderOpensThatSectionAlone() throws Exception {
        ListViewActivity activity = Robolectric.buildActivity(ListViewActivity.class,
                IntentRouter.listIntent(app, "events", "Today's events")).setup().get();
        final ListViewFragment list = listOf(activity);
        HarborSite.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.items.size() > 0;
            }
        });
        // Four rows: a header, Harbor tour, a header, Lens talk. The adapter shows the same count.
        assertEquals("#;Harbor tour;#;Lens talk;", titles(list));
        assertEquals(4, list.contentView.getListView().getAdapter().getCount());

        // Position 2 is the Afternoon header, so the intent it starts covers only that section.
        list.contentView.getListView().performItemClick(null, 2, 2);
        Intent section = shadowOf(activity).getNextStartedActivity();
        assertEquals("Afternoon", section.getStringExtra("meridian.ListTitle"));
        // Read without waitFor, so the section's rows must be in place as soon as setup returns.
        assertEquals("Lens talk;", titles(listOf(Robolectric.buildActivity(ListViewActivity.class, section).setup().get())));
    }

    static String titles(ListViewFragment list) {
        StringBuilder b = new StringBuilder();
        for (Object row : list.items) {
            // Any row that is not a ListItem, such as a section header, is written as #.
            b.append(row instanceof ListItem ? ((ListItem) row).title : "#").append(';');
        }
        return b.toString();
    }

    @Test
    public void flightTabsShowArrivalsThenDepartures() throws Exception {
        // Changing siteId on the shared config sends the list requests to the airport data. A new
        // config is built for the next test, so the change does not outlast this one.
        site.config.site.siteId = "airport"; // the server's site with flights
        ListItem page = new ListItem(new JSONObject("{\"id\":\"fl\",\"kind\":\"page\",\"style\":\"flightstats\",\"type\":\"flightstats\",\"title\":\"Flights\"}"));
        TabbedListActivity activity = Robolectric.buildActivity(TabbedListActivity.class,
                IntentRouter.pageIntent(app, page)).setup().get();
        final ListViewFragment list = listOf(activity);
        Callable<Boolean> loaded = new Callable<Boolean>() {
            public Boolean call() {
                // Both checks are needed: rows alone could be the previous tab's rows, still shown
                // while the new load runs.
                return list.items.size() > 0 && list.loadTask == null;
            }
        };
        HarborSite.waitFor(loaded);
        assertEquals("RA 101 from Lakeside;RA 305 from Bayview;", titles(list));

        // Segment 1 is departures. The same fragment reloads, so the same condition is used for
        // the wait.
        activity.onSegmentSelected(1);
        HarborSite.waitFor(loaded);
        assertEquals("RA 202 to Hillcrest;", titles(list));
    }
}
