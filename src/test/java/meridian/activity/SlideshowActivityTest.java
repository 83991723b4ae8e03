/*
 * Builds SlideshowActivity over two image links served by a HarborSite and checks each loaded
 * image and its caption. For each shown image, it waits for the load to end, then checks that the
 * decoded bitmap is the very object handed to the map view and that the caption matches that link.
 * A fresh HarborSite is made before each test and stopped after it, so the image URLs always point
 * at the server of the running test. Stepping forward starts a new load that is awaited the same
 * way; stepping back is checked only on its caption.
 */
package meridian.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import meridian.app.IdResources;
import meridian.model.Link;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** C7: the slideshow loads each image from the server and shows it with its caption. */
@RunWith(RobolectricTestRunner.class)
public class SlideshowActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    HarborSite site;

    @Before
    public void start() throws Exception {
        // Each test gets its own site and server; the @After method stops it, so no server
        // outlives its test.
        site = new HarborSite(app);
    }

    @After
    public void stop() {
        site.stop();
    }

    @Test
    public void imagesLoadOneAfterAnother() throws Exception {
        List<Link> images = new ArrayList<Link>();
        // The URL is built from the running server's base URL, so the activity fetches over HTTP
        // from this test's server rather than from a fixed address.
        images.add(new Link(new JSONObject().put("url", site.server.getBaseUrl() + "/files/harbor/hero.png").put("caption", "The hall")));
        images.add(new Link(new JSONObject().put("url", site.server.getBaseUrl() + "/files/harbor/deck.png").put("caption", "The deck")));
        // Start index 0 makes "The hall" the first image shown; setup() runs the activity through
        // create, start and resume, which starts the first load.
        final SlideshowActivity activity = Robolectric.buildActivity(SlideshowActivity.class,
                SlideshowActivity.createIntent(site.config, images, 0)).setup().get();
        // One condition serves both waits: a null loadTask means no load is in progress, so it is
        // true once the current image has finished.
        Callable<Boolean> loaded = new Callable<Boolean>() {
            public Boolean call() {
                return activity.loadTask == null;
            }
        };
        HarborSite.waitFor(loaded);
        assertNotNull(activity.bitmap);
        // assertSame, not assertEquals: the map view must hold the activity's own bitmap instance,
        // not a copy.
        assertSame(activity.bitmap, activity.mapView.map.image);
        assertEquals("The hall", ((TextView) activity.findViewById(IdResources.mr_caption)).getText().toString());

        // the layout's Next and Previous buttons step through the images
        activity.findViewById(IdResources.mr_rightButton).performClick();
        // The click on the right button started a second load, so the same condition is awaited
        // again before the second image is checked.
        HarborSite.waitFor(loaded);
        assertSame(activity.bitmap, activity.mapView.map.image);
        assertEquals("The deck", ((TextView) activity.findViewById(IdResources.mr_caption)).getText().toString());
        // No wait follows this click; the caption must already read "The hall" when the click
        // returns.
        activity.findViewById(IdResources.mr_leftButton).performClick();
        assertEquals("The hall", ((TextView) activity.findViewById(IdResources.mr_caption)).getText().toString());
    }
}
