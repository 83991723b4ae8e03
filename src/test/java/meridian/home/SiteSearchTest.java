/*
 * Runs the home search bar's suggestion query against a local content server. setup starts the
 * server, points ApiUrls at it over plain HTTP, and teardown restores the default base and secure
 * flag. Because ApiUrls holds static state, that restore stops the local address from leaking into
 * later tests.
 */
package meridian.home;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import meridian.analytics.ApiUrls;
import meridian.cache.ApiHelper;
import meridian.model.Site;
import meridian.search.SiteSuggestionAdapter;
import meridian.search.SiteSuggestionCursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ContentServer;

/** The home search bar's site suggestions, from the server's site list. */
@RunWith(RobolectricTestRunner.class)
public class SiteSearchTest {
    private ContentServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port. The real port is read back for the API base.
        server = ContentServer.start(0);
        // The base is given as host:port/path with no scheme. Whether http or https is used comes
        // from setSecure.
        ApiUrls.setApiBase("127.0.0.1:" + server.getPort() + "/api");
        ApiUrls.setSecure(false);
    }

    @After
    public void stopServer() {
        // The server is stopped before the URL state is reset, so no request can go to the
        // restored base while the server is still up.
        server.stop();
        ApiUrls.setApiBase("edit.vendor.example/api");
        ApiUrls.setSecure(true);
    }

    @Test
    public void suggestsSitesWhoseNameHasAWordStartingWithTheText() {
        Context context = RuntimeEnvironment.getApplication();
        SiteSuggestionAdapter adapter = new SiteSuggestionAdapter(context, new ApiHelper(context));
        // The query runs directly on the test thread. Its result is the adapter's own cursor type,
        // which is why the cast is needed.
        SiteSuggestionCursor cursor = (SiteSuggestionCursor) adapter.runQueryOnBackgroundThread("Mus");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // The suggestion row carries the whole Site object as a serialized column. The displayed
        // text comes from convertToString, which gives the site name here, not its id.
        Site site = (Site) cursor.getSerializable(cursor.getColumnIndex("meridian_model_appinfo"));
        assertEquals("harbor", site.siteId);
        assertEquals("Harbor Museum", adapter.convertToString(cursor).toString());
        // "arbor" is inside a word, not at its start.
        assertEquals(0, adapter.runQueryOnBackgroundThread("arbor").getCount());
    }
}
