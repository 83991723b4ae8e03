/*
 * Renders the harbor site's map tab in Robolectric's native graphics mode, with DisplaySurface
 * shadowing the map views so drawn frames can be read back as bitmaps. One test waits for the SVG
 * floor to get a size, then samples frame pixels at map points mapped into view space. Another
 * moves to the raster deck with the level arrow and checks that its button layout is attached and
 * shown. A touch test runs the display so markers get laid out, then taps the telescope marker's
 * centre through the window. The last test clears the site's map groups and waits for the tab to
 * fetch the main group from the server.
 */
package meridian.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.Callable;

import meridian.DisplaySurface;
import meridian.view.MarkerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

/** D1, D2: the map tab of the harbor site, its SVG ground floor and raster deck. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplaySurface.class)
public class MapHostFragmentTest {
    final Application app = RuntimeEnvironment.getApplication();
    HarborSite site;
    ActivityController<FragmentActivity> controller;
    MapHostFragment fragment;

    @Before
    public void start() throws Exception {
        site = new HarborSite(app);
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
    }

    @After
    public void stop() {
        controller.destroy();
        site.stop();
    }

    /**
     * commitNow so the fragment's views exist as soon as this returns.
     */
    private void showMapTab() {
        fragment = new MapHostFragment();
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    /** The colour the surface shows at a map point, once a frame shows it (rendered tiles come in over time). */
    private static int near(final DisplaySurface surface, final Matrix mapToView, float x, float y, final int color) throws Exception {
        final float[] p = {x, y};
        // The point is turned from map coordinates into view pixels in place, in the same array
        // that the poll reads.
        mapToView.mapPoints(p);
        // A one-element array lets the anonymous Callable keep the last pixel it read.
        final int[] seen = new int[1];
        HarborSite.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Bitmap frame = surface.getPostedFrame();
                // within 12 px of the point: markers sit around their placemark
                for (int dx = -12; frame != null && dx <= 12; dx++) {
                    for (int dy = -12; dy <= 12; dy++) {
                        // The offsets are not clamped, so the point must lie at least 12 px inside
                        // the frame for getPixel to stay in range.
                        seen[0] = frame.getPixel(Math.round(p[0]) + dx, Math.round(p[1]) + dy);
                        if (Math.abs(Color.red(seen[0]) - Color.red(color)) + Math.abs(Color.green(seen[0]) - Color.green(color))
                                + Math.abs(Color.blue(seen[0]) - Color.blue(color)) < 30) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        // After a timeout this is the last pixel scanned, so the assertion message shows a colour
        // from near the point.
        return seen[0];
    }

    @Test
    public void theSvgFloorShowsItsRoomsAndPlacemarkDots() throws Exception {
        showMapTab();
        final meridian.view.SVGMapView2 map = fragment.svgMapView.mapView;
        HarborSite.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A base size above zero means the SVG has been loaded and measured, so the matrix
                // read next maps real map coordinates.
                return map.getBaseSize().x > 0;
            }
        });
        DisplaySurface surface = Shadow.extract(map);
        Matrix mapToView = map.getTiledImageToViewMatrix();

        // rooms in their own colours (one paint per <g>), not the black of an unstyled shape
        assertColor(0xFFF2D49B, near(surface, mapToView, 60, 50, 0xFFF2D49B));
        assertColor(0xFFBFD9F2, near(surface, mapToView, 300, 60, 0xFFBFD9F2));
        // the restroom's dot: its green icon at 65 % over the white outline
        assertColor(0xFF77C08C, near(surface, mapToView, 330, 240, 0xFF77C08C));
    }

    /**
     * Alpha is ignored. For example, 0xFF75C28A against 0xFF77C08C differs by 2 + 2 + 2 = 6, under
     * the limit of 30.
     */
    private static void assertColor(int wanted, int seen) {
        assertTrue(String.format("%08x, wanted %08x", seen, wanted), Math.abs(Color.red(seen) - Color.red(wanted))
                + Math.abs(Color.green(seen) - Color.green(wanted)) + Math.abs(Color.blue(seen) - Color.blue(wanted)) < 30);
    }

    @Test
    public void theLevelArrowOpensTheRasterDeckWithItsControls() throws Exception {
        showMapTab();
        // After the arrow, fragment.mapView holds the deck's view.
        fragment.onNavigate(true);

        assertNotNull(fragment.mapView);
        // The buttons layout must sit directly inside the deck's map view.
        assertSame(fragment.mapView, fragment.mapView.getMapButtonsLayout().getParent());
        assertTrue(fragment.mapView.getMapButtonsLayout().isShown());
    }

    /** The tappable marker of that placemark under the view, or null. */
    private static View marker(View view, String placemarkId) {
        // Matches a MarkerView by its placemark's id, searching depth-first; the first match in
        // child order wins.
        if (view instanceof MarkerView && placemarkId.equals(((MarkerView) view).getPlacemark().id)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = marker(((ViewGroup) view).getChildAt(i), placemarkId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aTapOnTheTelescopeMarkerOnTheDeckOpensItsPlacemarkPage() throws Exception {
        showMapTab();
        fragment.onNavigate(true);
        // The display pass lets the deck lay out and place its markers before their window
        // positions are read.
        HarborSite.display(controller.get());
        View telescope = marker(fragment.mapView, "p-telescope");
        int[] at = new int[2];
        telescope.getLocationInWindow(at);
        // Aims at the marker's centre in window coordinates, the space in which the decor view
        // dispatches touches.
        float x = at[0] + telescope.getWidth() / 2f;
        float y = at[1] + telescope.getHeight() / 2f;
        View root = controller.get().getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point, 100 ms apart, make a tap rather than a drag.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, y, 0));

        Intent open = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(TemplateViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("p-telescope", open.getStringExtra("meridian.TemplateKindId"));
    }

    @Test
    public void aMapGroupTheSiteDoesNotListIsAskedOfTheServer() throws Exception {
        // With the groups cleared the config lacks g-main, so it can only come back through the
        // request the tab makes.
        site.config.mapGroups.clear();
        showMapTab();
        HarborSite.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return site.config.mapGroups.containsKey("g-main");
            }
        });
        assertTrue(site.config.mapGroups.containsKey("g-main"));
    }
}
