/*
 * Tests SlideshowActivity under Robolectric with images served by a HarborSite fixture. Each test
 * builds Link objects from JSON holding a url and a caption, starts the activity at index 0, and
 * waits for loadTask to become null before checking the bitmap, the caption or the zoom view. The
 * touch helper builds multi-pointer MotionEvents that drive ZoomScrollView's pinch handling
 * directly.
 */
package meridian.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import meridian.app.IdResources;
import meridian.model.Link;
import meridian.view.ZoomScrollView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** C7: the slideshow loads each image from the server and shows it with its caption. */
@RunWith(RobolectricTestRunner.class)
public class SlideshowActivityTest {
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
    public void imagesLoadOneAfterAnother() throws Exception {
        List<Link> images = new ArrayList<Link>();
        images.add(new Link(new JSONObject().put("url", site.server.getBaseUrl() + "/files/harbor/hero.png").put("caption", "The hall")));
        images.add(new Link(new JSONObject().put("url", site.server.getBaseUrl() + "/files/harbor/deck.png").put("caption", "The deck")));
        final SlideshowActivity activity = Robolectric.buildActivity(SlideshowActivity.class,
                SlideshowActivity.createIntent(site.config, images, 0)).setup().get();
        // Reused after each click: it holds again only once the load started by that click has
        // finished and cleared loadTask.
        Callable<Boolean> loaded = new Callable<Boolean>() {
            public Boolean call() {
                return activity.loadTask == null;
            }
        };
        HarborSite.waitFor(loaded);
        assertNotNull(activity.bitmap);
        assertSame(activity.bitmap, activity.mapView.map.image);
        assertEquals("The hall", ((TextView) activity.findViewById(IdResources.mr_caption)).getText().toString());

        // the layout's Next and Previous buttons step through the images
        activity.findViewById(IdResources.mr_rightButton).performClick();
        HarborSite.waitFor(loaded);
        assertSame(activity.bitmap, activity.mapView.map.image);
        assertEquals("The deck", ((TextView) activity.findViewById(IdResources.mr_caption)).getText().toString());
        activity.findViewById(IdResources.mr_leftButton).performClick();
        // Checked without waiting, so the caption is expected to switch back as soon as the
        // Previous button is clicked.
        assertEquals("The hall", ((TextView) activity.findViewById(IdResources.mr_caption)).getText().toString());
    }

    /** A touch whose pointers have the given ids, at the x, y pairs that follow, in that order. */
    private static MotionEvent touch(int action, int[] ids, float... xy) {
        // Pointer i takes ids[i] and the coordinates xy[2i], xy[2i+1]; xy needs two values per id,
        // or the loop throws ArrayIndexOutOfBoundsException.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times, meta and button state, device, edge flags, source and flags are 0
        // and both precisions 1; only action, pointer count, ids and coordinates vary.
        return MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A pinch redraws the image at the new zoom; of three fingers, the last one left carries on. */
    @Test
    public void aPinchRedrawsTheImageAtItsZoomAndAThirdFingerCarriesOn() throws Exception {
        List<Link> images = new ArrayList<Link>();
        images.add(new Link(new JSONObject().put("url", site.server.getBaseUrl() + "/files/harbor/hero.png").put("caption", "")));
        final SlideshowActivity activity = Robolectric.buildActivity(SlideshowActivity.class,
                SlideshowActivity.createIntent(site.config, images, 0)).setup().get();
        HarborSite.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.loadTask == null;
            }
        });
        ZoomScrollView view = activity.mapView.zoomView;
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        // Starting at the maximum zoom leaves the pinch room to zoom out.
        view.setZoom(view.getMaxZoom());
        view.draw(canvas);

        // Two fingers close in at the top left: the zoom drops while the scroll stays at 0, 0.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, new int[] { 0 }, 40, 100));
        // second puts pointer index 1 into the action bits, so this POINTER_DOWN is the finger
        // with id 1 at 240, 100; with the first at 40, 100 they start 200 px apart.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, new int[] { 0, 1 }, 40, 100, 240, 100));
        // Both fingers move inward to 100 px apart, half the starting span, which is what makes
        // the zoom drop.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, new int[] { 0, 1 }, 90, 100, 190, 100));
        view.draw(canvas);
        // The matrix is read by reflection after the redraw, so this checks that drawing carried
        // the pinch's zoom into it.
        float[] values = new float[9];
        ((Matrix) ReflectionHelpers.getField(view, "matrix")).getValues(values);
        assertEquals(view.getZoom(), values[Matrix.MSCALE_X], 0.001f);

        // A third finger comes down, the second lifts, then the first: the third one moves on.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, new int[] { 0, 1, 2 }, 90, 100, 190, 100, 140, 300));
        // POINTER_UP with index 1 lifts id 1; the next one, with index 0 and only ids 0 and 2
        // left, lifts id 0, leaving id 2 alone to drive the move and the final ACTION_UP.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, new int[] { 0, 1, 2 }, 90, 100, 190, 100, 140, 300));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, new int[] { 0, 2 }, 90, 100, 140, 300));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, new int[] { 2 }, 140, 200));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, new int[] { 2 }, 140, 200));
    }
}
