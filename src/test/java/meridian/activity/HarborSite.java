/*
 * Starts a content server on a port the system picks and points the API URLs at it over plain
 * HTTP. It then loads the harbor app.json with every {base} placeholder replaced by the server's
 * base URL, so the config's links lead to that server. The resulting AppConfig becomes the shared
 * instance. stop() must run in teardown: it clears that instance, shuts the server down and puts
 * the API URL settings back. display and waitFor push Robolectric's paused main looper forward,
 * without which posted work never runs.
 */
package meridian.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import meridian.analytics.ApiUrls;
import meridian.model.AppConfig;
import meridian.model.Site;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import server.ContentServer;

/**
 * Test fixture (not a test): the content server stand-in on a free port with the app pointed at
 * it, and the "harbor" site of its data loaded as the open app.
 */
public final class HarborSite {
    public final ContentServer server;
    public final AppConfig config;

    public HarborSite(Context context) throws Exception {
        // Port 0 lets the system choose a free port, so repeated runs do not collide.
        server = ContentServer.start(0);
        ApiUrls.setApiBase(server.getApiBase());
        ApiUrls.setSecure(false);
        // The relative path resolves against the working directory, so the tests find the data
        // only when run from the project root.
        String json = new String(Files.readAllBytes(new File("stubs/server/data/sites/harbor/app.json").toPath()),
                StandardCharsets.UTF_8).replace("{base}", server.getBaseUrl());
        config = new AppConfig(new Site("harbor", "harbor.example"), new JSONObject(json), context);
        AppConfig.setInstance(config);
    }

    public void stop() {
        AppConfig.setInstance(null);
        server.stop();
        ApiUrls.setApiBase("edit.vendor.example/api");
        ApiUrls.setSecure(true);
    }

    /** The display runs for 1.5 s: it draws the screen every 20 ms, which moves a pager's scroll and a map's transition on. */
    public static void display(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Canvas screen = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 75 frames of 20 ms make the 1.5 s. Each idle moves the clock on before the draw, so
        // animations advance between frames.
        for (int frame = 0; frame < 75; frame++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            root.draw(screen);
        }
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // At most 200 polls with a 25 ms sleep each, about 5 s. If the condition never holds it
        // just returns, and the caller's assertions fail instead. The sleep gives background
        // threads time to post their results before the looper runs them.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }
}
