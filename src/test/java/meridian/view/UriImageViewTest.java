package meridian.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import java.lang.reflect.Field;

import meridian.analytics.ApiUrls;
import meridian.model.AppConfig;
import meridian.model.Site;
import meridian.util.ImageCache;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class UriImageViewTest {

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
        ContentServer server = ContentServer.start(0);
        ApiUrls.setApiBase(server.getApiBase());
        ApiUrls.setSecure(false);
        Context context = RuntimeEnvironment.getApplication();
        // The image cache lives as long as the process: start one on this test's files.
        Field cache = ImageCache.class.getDeclaredField("instance");
        cache.setAccessible(true);
        cache.set(null, null);
        AppConfig.setInstance(new AppConfig(new Site("harbor", "harbor.example"), new JSONObject("{}"), context));
        // 20 dp at the default density asks the server for the 64 px logo at 20 px.
        Uri logo = ApiUrls.getImageUri(server.getBaseUrl() + "/files/harbor/logo.png", 20);

        try {
            UriImageView view = show(context, logo);
            assertEquals(20, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

            // With the server gone, from memory, then from the disk copy.
            server.stop();
            show(context, logo);
            AppConfig.getDataStore(context).memoryCache.evictAll();
            show(context, logo);
        } finally {
            server.stop();
            AppConfig.setInstance(null);
            ApiUrls.setApiBase("edit.vendor.example/api");
            ApiUrls.setSecure(true);
        }
    }
}
