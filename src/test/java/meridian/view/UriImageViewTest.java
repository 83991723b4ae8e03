/*
 * Runs UriImageView against real HTTP servers on the loopback address: a sized image is fetched,
 * then shown again from memory and from disk after the server stops, and a missing image is
 * requested a fixed number of times before the view stops loading. Both tests poll, sleeping
 * briefly and running the Robolectric main looper so work posted there gets done. Global state the
 * tests touch, the AppConfig instance and the ApiUrls base and secure flag, is set back in finally
 * blocks, and the ImageCache singleton is cleared up front.
 */
package meridian.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import meridian.analytics.ApiUrls;
import meridian.model.AppConfig;
import meridian.model.Site;
import meridian.util.ImageCache;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class UriImageViewTest {

    /**
     * Waits at most 1000 rounds of 10 ms, about 10 seconds, before failing with "no image".
     */
    private static UriImageView show(Context context, Uri uri) throws InterruptedException {
        UriImageView view = new UriImageView(context);
        view.setImageURI(uri);
        for (int i = 0; i < 1000 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("no image", view.getDrawable());
        return view;
    }

    @Test
    public void aSizedImageComesFromTheServerThenFromMemoryAndDisk() throws Exception {
        // Port 0 lets the system pick a free port.
        ContentServer server = ContentServer.start(0);
        ApiUrls.setApiBase(server.getApiBase());
        ApiUrls.setSecure(false);
        Context context = RuntimeEnvironment.getApplication();
        // The image cache lives as long as the process: start one on this test's files.
        Field cache = ImageCache.class.getDeclaredField("instance");
        cache.setAccessible(true);
        // Nulling the private static field drops any cache an earlier test built in this process.
        cache.set(null, null);
        AppConfig.setInstance(new AppConfig(new Site("harbor", "harbor.example"), new JSONObject("{}"), context));
        // 20 dp at the default density asks the server for the 64 px logo at 20 px.
        Uri logo = ApiUrls.getImageUri(server.getBaseUrl() + "/files/harbor/logo.png", 20);

        try {
            UriImageView view = show(context, logo);
            // The bitmap must be the 20 px asked for, not the logo's own 64.
            assertEquals(20, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

            // With the server gone, from memory, then from the disk copy.
            server.stop();
            show(context, logo);
            // Emptying the memory cache leaves only the disk copy for the next show, with the
            // server already stopped.
            AppConfig.getDataStore(context).memoryCache.evictAll();
            show(context, logo);
        } finally {
            // Stops again in case a failure came before the first stop.
            server.stop();
            AppConfig.setInstance(null);
            ApiUrls.setApiBase("edit.vendor.example/api");
            ApiUrls.setSecure(true);
        }
    }

    /** A missing image is asked for once and retried a second apart; the retries keep their count. */
    @Test
    public void aMissingImageIsFetchedAFixedNumberOfTimes() throws Exception {
        // Handlers run on the server's dispatcher thread while the test thread reads the count,
        // hence an atomic counter.
        final AtomicInteger fetches = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                fetches.incrementAndGet();
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.setInstance(new AppConfig(new Site("harbor", "harbor.example"), new JSONObject("{}"), context));
        try {
            UriImageView view = new UriImageView(context);
            // Retries are posted on the view, so it is shown in an activity.
            Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
            view.setImageURI(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/gone.png"));
            // Each round advances the looper clock by 250 ms, so five retries a second apart need
            // at least 20 rounds, well under the 500 allowed.
            for (int i = 0; i < 500 && view.loading; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            }
            // The first request and five retries, then the view gives up.
            assertEquals(6, fetches.get());
        } finally {
            server.stop(0);
            AppConfig.setInstance(null);
        }
    }
}
