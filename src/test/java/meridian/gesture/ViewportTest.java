/*
 * Checks how Viewport keeps its zoom inside the limits of its config and how panTo moves its
 * matrix so that a chosen content point ends up at the centre of the view.
 */
package meridian.gesture;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewportTest {

    @Test
    public void zoomIsClampedToTheConfiguredRange() {
        // A null argument still yields a usable config, since the test reads minScale and maxScale
        // from it. The zero delta means the clamped scale must equal the limit exactly.
        Viewport viewport = new Viewport(null);
        viewport.zoomTo(10f);
        assertEquals(viewport.config.maxScale, viewport.scale, 0f);
        viewport.zoomTo(0.01f);
        assertEquals(viewport.config.minScale, viewport.scale, 0f);
    }

    @Test
    public void panToBringsTheContentPointToTheViewCentre() {
        Viewport viewport = new Viewport(null);
        // The view is 400 by 200, so its centre is (200, 100). The assertions below expect the
        // content point to land there.
        viewport.viewBounds.set(0, 0, 400, 200);
        viewport.zoomTo(2f);
        // At scale 2, the content point (50, 30) must come out at (200, 100) once mapped through
        // the matrix. So panTo has to set a translation of 100 and 40 on top of the scale.
        viewport.panTo(new PointF(50, 30), 0);
        float[] point = {50, 30};
        viewport.matrix.mapPoints(point);
        assertEquals(200f, point[0], 0.01f);
        assertEquals(100f, point[1], 0.01f);
    }
}
