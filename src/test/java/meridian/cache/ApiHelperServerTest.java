/*
 * Runs ApiHelper, ListData and AppUnpacker against a ContentServer started on a free local port.
 * Setup points the static ApiUrls at that server over plain HTTP, and teardown stops the server
 * and restores the secure default, so no test leaks its server into the next. Sites collects the
 * asynchronous answer of request, whose callback is reached by idling the main looper. get and
 * ListData.load return their result directly. The bundle test chains get, unpackApp and
 * moveUnpackedApp, then repeats the fetch to see the stored hash honoured.
 */
package meridian.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import meridian.analytics.ApiUrls;
import meridian.model.AppConfig;
import meridian.model.AppEntry;
import meridian.model.ListData;
import meridian.model.ListItem;
import meridian.model.Site;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.ContentServer;

/** ApiHelper and AppUnpacker against the content server stand-in: fetching, parsing, errors, bundles. */
@RunWith(RobolectricTestRunner.class)
public class ApiHelperServerTest {
    /**
     * Search near a point; the server answers with sites ordered nearest first, as the first test
     * asserts.
     */
    private static final String NEARBY = "apps/search?lll=45.6,-122.6&lalt=0.0&lacc=100.0,100.0&my_udid=test";

    private ContentServer server;
    private Context context;
    private ApiHelper helper;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, and the server reports the matching API base.
        server = ContentServer.start(0);
        ApiUrls.setApiBase(server.getApiBase());
        ApiUrls.setSecure(false);
        context = RuntimeEnvironment.getApplication();
        helper = new ApiHelper(context);
    }

    @After
    public void stopServer() {
        server.stop();
        // Restores the static defaults so later tests don't reach this stopped server.
        ApiUrls.setApiBase("edit.vendor.example/api");
        ApiUrls.setSecure(true);
    }

    /** Parses the sites list; a cached copy is never used. */
    private class Sites implements CacheCallback {
        /**
         * Set by isValid, so non-null means an answer arrived; await polls it.
         */
        ApiResponse response;
        List<Site> sites;
        /**
         * Counts parse calls, so a test can show that an error response skipped parsing.
         */
        int parses;

        @Override
        public Object parse(ApiResponse response) throws ResponseParseException {
            parses++;
            // Any failure reading the "apps" array or building a Site becomes a
            // ResponseParseException.
            try {
                JSONArray apps = response.getJson().getJSONArray("apps");
                List<Site> list = new ArrayList<Site>();
                for (int i = 0; i < apps.length(); i++) {
                    list.add(new Site(context, apps.getJSONObject(i)));
                }
                return list;
            } catch (Exception e) {
                throw new ResponseParseException();
            }
        }

        @Override
        public boolean isValid(ApiResponse response, Object result) {
            // Records every response, failed ones included, so errors reach the test; the result
            // is accepted only when the response succeeded.
            this.response = response;
            this.sites = (List<Site>) result;
            return response.isSuccess();
        }

        @Override
        public boolean isStale(ApiResponse response, Object result) {
            return false;
        }

        Sites await() throws InterruptedException {
            // Up to 1000 rounds of 10 ms, about 10 s, idling the main looper each round so
            // callbacks posted there run; fails if no response came.
            for (int i = 0; i < 1000 && response == null; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            assertNotNull("no answer", response);
            return this;
        }
    }

    @Test
    public void requestFetchesAndParsesSitesNearestFirstAndRefusesASecondPendingRequest() throws Exception {
        Sites sites = new Sites();
        helper.request(NEARBY, sites);
        // While the first request is pending, a second one through the same helper is refused at
        // once with RequestInProgressException.
        try {
            helper.request(NEARBY, new Sites());
            fail("second pending request accepted");
        } catch (RequestInProgressException expected) {
        }
        sites.await();

        assertTrue(sites.response.isSuccess());
        assertEquals("airport", sites.sites.get(0).siteId);
        assertEquals("harbor", sites.sites.get(1).siteId);
        // Distance of the nearest site from the query point, allowed to differ by 1.
        assertEquals(1197, sites.sites.get(0).distance, 1);
    }

    @Test
    public void anUnknownSiteReachesTheCallbackAsAnError() throws Exception {
        Sites app = new Sites();
        // An id the server does not know; "mac=null" is sent literally in the query.
        helper.request("app?id=nowhere&domain=nowhere.example&mac=null", app);

        // The server's not-found answer arrives as a FileNotFoundException in response.error, and
        // parse is never called.
        assertTrue(app.await().response.error instanceof FileNotFoundException);
        assertEquals(0, app.parses);
    }

    @Test
    public void getLoadsAListPageThroughTheModelParser() {
        // load returns the parsed list directly; the ids of its items are collected across
        // sections in order.
        ListData arrivals = ListData.load(context, "list/flights?id=airport&arrivals_only=true");

        List<String> flights = new ArrayList<String>();
        for (AppEntry section : arrivals.sections) {
            for (ListItem item : section.items) {
                flights.add(item.id);
            }
        }
        assertEquals(Arrays.asList("ra101", "ra305"), flights);
    }

    /** The response itself; never served from the cache. */
    private static final ResponseParser RAW = new ResponseParser() {
        @Override
        public Object parse(ApiResponse response) {
            return response;
        }

        @Override
        public boolean isValid(ApiResponse response, Object result) {
            return false;
        }
    };

    @Test
    public void aBundleFromTheServerIsInstalledAndKeptWhileItsHashIsCurrent() throws Exception {
        // A site known only by id and domain; unpacking fills in its name from the bundle.
        Site site = new Site("airport", "airport.example");
        ApiResponse bundle = (ApiResponse) helper.get(AppUnpacker.buildAppUrl(context, site), RAW);
        AppConfig config = AppUnpacker.unpackApp(context, site, "", bundle);
        // The bundle is moved into place before its files are looked for in the data directory.
        AppUnpacker.moveUnpackedApp(config);

        assertEquals("Riverside Airport", site.name);
        assertEquals(3, config.placemarks.size());
        assertEquals("Gates", config.facilities.get(0).name);
        assertTrue(new File(config.getDataDir(), "appdata.json").isFile());
        // The next request carries the stored hash, and the unchanged bundle is kept.
        ApiResponse current = (ApiResponse) helper.get(AppUnpacker.buildAppUrl(context, site), RAW);
        // null from unpackApp means there is nothing new to install.
        assertNull(AppUnpacker.unpackApp(context, site, "airport", current));
    }
}
