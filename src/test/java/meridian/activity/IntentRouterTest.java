/*
 * Checks IntentRouter's mapping from app links and page items to intents. It uses a small inline
 * site with one placemark and one hosted page, installed as the shared AppConfig before each test
 * and cleared after it. Tab links keep their URI under a custom VIEW action. Placemark and typed
 * page links go to the template screen with the template and id as extras, and list and flight
 * pages go to their list activities. An untyped page link goes through PageActivity, which
 * forwards to the hosted browser and finishes. A directions link with no destinations gives null.
 */
package meridian.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import meridian.model.AppConfig;
import meridian.model.ListItem;
import meridian.model.Site;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** E4: app links and pages become the intents of the screens that show them. */
@RunWith(RobolectricTestRunner.class)
public class IntentRouterTest {
    /**
     * The one page is of type hosted with a URL. The second test expects PageActivity to hand that
     * URL to the hosted browser.
     */
    static final String APP = "{"
            + "\"site\":{\"name\":\"Harbor Museum\",\"templates_enabled\":true},"
            + "\"placemarks\":[{\"id\":\"p1\",\"name\":\"Lighthouse lens\"}],"
            + "\"pages\":[{\"id\":\"about\",\"title\":\"About\",\"url\":\"https://harbor.example/about\",\"type\":\"hosted\"}]"
            + "}";

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void loadSite() throws Exception {
        AppConfig.setInstance(new AppConfig(new Site("harbor", "harbor.example"), new JSONObject(APP), app));
    }

    @After
    public void tearDown() {
        AppConfig.setInstance(null);
    }

    /**
     * Compares only the component's class name, never the package it is registered under.
     */
    static String target(Intent intent) {
        return intent.getComponent().getShortClassName();
    }

    @Test
    public void appLinksRouteToTheirScreens() throws Exception {
        Intent tab = IntentRouter.uriIntent(app, Uri.parse("meridianapp:///map"));
        assertEquals("meridian.action.VIEW", tab.getAction());
        assertEquals("meridianapp:///map", tab.getDataString());

        // The host here is arbitrary, while the list link below uses the site's domain. Both
        // resolve, so the router does not depend on the link's host.
        Intent placemark = IntentRouter.uriIntent(app, Uri.parse("meridianapp://fakedomain/placemarks/p1"));
        assertEquals("meridian.activity.TemplateViewActivity", target(placemark));
        assertEquals("p1", placemark.getStringExtra("meridian.TemplateKindId"));

        // An event_list type gives the list.html template, with the path segment events as the
        // kind id and the title query parameter as the screen title.
        Intent list = IntentRouter.uriIntent(app, Uri.parse("meridianapp://harbor.example/pages/events?type=event_list&title=Today"));
        assertEquals("list.html", list.getStringExtra("meridian.TemplateName"));
        assertEquals("events", list.getStringExtra("meridian.TemplateKindId"));
        assertEquals("Today", list.getStringExtra("meridian.TemplateTitle"));

        Intent listPage = IntentRouter.pageIntent(app, new ListItem(new JSONObject("{\"id\":\"p9\",\"kind\":\"page\",\"style\":\"list\",\"title\":\"Events\"}")));
        assertEquals("meridian.activity.ListViewActivity", target(listPage));
        // The list URL is relative and built from the site id and the page id: harbor and p9 give
        // list?id=harbor&page_id=p9.
        assertEquals("list?id=harbor&page_id=p9", listPage.getStringExtra("meridian.ListUrl"));

        // A page whose style and type are both flightstats goes to the tabbed list, not the plain
        // list.
        Intent tabs = IntentRouter.pageIntent(app, new ListItem(new JSONObject("{\"id\":\"f\",\"kind\":\"page\",\"style\":\"flightstats\",\"type\":\"flightstats\"}")));
        assertEquals("meridian.activity.TabbedListActivity", target(tabs));
    }

    @Test
    public void pageLinkWithoutTypeOpensThePageThroughPageActivity() {
        Intent page = IntentRouter.uriIntent(app, Uri.parse("meridianapp:///pages/about"));
        assertEquals("meridian.activity.PageActivity", target(page));

        // PageActivity routes during setup. The test then reads the intent it started and checks
        // that it is finishing.
        PageActivity activity = Robolectric.buildActivity(PageActivity.class, page).setup().get();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("meridian.activity.HostedBrowserActivity", target(opened));
        assertEquals("https://harbor.example/about", opened.getStringExtra("meridian.hb.urlkey"));
        assertTrue(opened.getBooleanExtra("meridian.hb.hostedKey", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void directionsLinkWithoutDestinationsRoutesToNothing() {
        // The result is null, not an empty intent, when the route has no destinations to build
        // from.
        assertNull(IntentRouter.uriIntent(app, Uri.parse("meridianapp:///placemarks/directions")));
    }
}
