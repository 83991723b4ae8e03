/*
 * Checks ApiHelper's cache against a JDK HttpServer on loopback that counts hits. Each answer is
 * the JSON {"n": hit count}, so a delivered value shows which network call produced it. Every
 * request uses the same cache key, so each one can be served from what earlier ones stored. The
 * callback's isStale answer decides whether that stored copy is delivered or the network is asked.
 * Setup points the static ApiUrls at the server over plain HTTP, and teardown restores the
 * defaults.
 */
package meridian.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import meridian.analytics.ApiUrls;

@RunWith(RobolectricTestRunner.class)
public class ApiHelperTest {
    private HttpServer server;
    /**
     * Incremented for every request the server handles; the test reads it as the number of network
     * round trips.
     */
    private final AtomicInteger hits = new AtomicInteger();

    /** Parses the body as JSON; uses the cached copy when told to. */
    static final class Request implements CacheCallback {
        /**
         * Returned from isStale; true lets a cached copy answer, as the class comment says.
         */
        final boolean cachedCopyUsable;
        /**
         * Written by the callback and polled by run; volatile makes the write visible if the
         * callback runs on another thread.
         */
        volatile JSONObject delivered;

        Request(boolean cachedCopyUsable) {
            this.cachedCopyUsable = cachedCopyUsable;
        }

        @Override
        public Object parse(ApiResponse response) throws ResponseParseException {
            JSONObject json = response.getJson();
            // A body that yields no JSON counts as a parse failure.
            if (json == null) {
                throw new ResponseParseException();
            }
            return json;
        }

        @Override
        public boolean isValid(ApiResponse response, Object result) {
            // Records whatever was delivered, cached or fresh, and always accepts it.
            delivered = (JSONObject) result;
            return true;
        }

        @Override
        public boolean isStale(ApiResponse response, Object result) {
            return cachedCopyUsable;
        }
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 picks a free port; a backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/things", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The first hit answers {"n":1}, the second {"n":2}.
                byte[] body = ("{\"n\":" + hits.incrementAndGet() + "}").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // Host and port without a scheme; setSecure(false) makes the helper use plain HTTP.
        ApiUrls.setApiBase("127.0.0.1:" + server.getAddress().getPort() + "/api");
        ApiUrls.setSecure(false);
    }

    @After
    public void stopServer() {
        server.stop(0);
        ApiUrls.setApiBase("edit.vendor.example/api");
        ApiUrls.setSecure(true);
    }

    /**
     * Sends one request under key "things-key" for path "things", then idles the main looper every
     * 10 ms for up to 10 s until an answer is delivered, and returns its n.
     */
    private int run(ApiHelper helper, Request request) throws Exception {
        helper.requestWithKey("things-key", "things", request);
        long end = System.currentTimeMillis() + 10000;
        while (request.delivered == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no answer delivered", request.delivered != null);
        return request.delivered.getInt("n");
    }

    @Test
    public void cachedCopyIsUsedOnlyWhileTheCallbackAcceptsIt() throws Exception {
        ApiHelper helper = new ApiHelper(RuntimeEnvironment.getApplication());

        // The cache is empty, so the first network answer, n=1, is delivered.
        assertEquals(1, run(helper, new Request(true)));
        // a usable cached copy answers without the network
        assertEquals(1, run(helper, new Request(true)));
        assertEquals(1, hits.get());
        // a refused cached copy goes to the network, and the new answer replaces the cached one
        assertEquals(2, run(helper, new Request(false)));
        // The cache now holds n=2, so a usable copy returns 2 without a third hit.
        assertEquals(2, run(helper, new Request(true)));
        assertEquals(2, hits.get());
        helper.release();
    }
}
