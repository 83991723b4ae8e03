/*
 * Renders a TileView subclass into a bitmap-backed SurfaceHolder and compares its frames with the
 * view's tiled-image-to-view matrix. The frames are checked after pans, pinches, rotations and
 * overlay placement. QuadrantMapView supplies the holder, a 400x400 base size and the quadrant
 * drawing, and startView lays it out at 200x200, fits it and starts rendering. Tests stop the
 * render thread before feeding touches or reading the matrix. assertFrameFollowsViewport then
 * restarts it and polls frames, sampling a grid of pixels through expected and matches, while the
 * FrameHolder lock keeps a copy from catching a half-drawn frame.
 */
package meridian.gesture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import meridian.MarkerStyle;
import meridian.PanelLayoutParams;
import meridian.model.Placemark2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * A 400x400 map of four coloured quadrants shown in a 200x200 view; each frame the render thread
 * posts is compared with where the viewport matrix says the quadrants are.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileViewTest {
    /**
     * Side of the view and of the frame bitmap, in pixels.
     */
    static final int SIZE = 200;
    /**
     * Index i is quadrant column i % 2 and row i / 2: red top-left, green top-right, blue
     * bottom-left, yellow bottom-right.
     */
    static final int[] QUADRANTS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

    /** The surface: a bitmap the render thread draws into while holding the lock. */
    static final class FrameHolder implements SurfaceHolder {
        /**
         * Held from lockCanvas to unlockCanvasAndPost, so copy waits until a frame is fully drawn
         * and posted.
         */
        final ReentrantLock lock = new ReentrantLock();
        final Bitmap frame = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);

        /**
         * Every canvas draws into the same bitmap, and the lock is taken before it is handed out.
         */
        @Override public Canvas lockCanvas() { lock.lock(); return new Canvas(frame); }
        /**
         * The dirty rectangle is ignored and the whole frame is handed out.
         */
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { lock.unlock(); }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, SIZE, SIZE); }
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Surface getSurface() { return null; }

        Bitmap copy() throws InterruptedException {
            // Waits up to 5 s for the render thread to post; timing out fails the test.
            if (!lock.tryLock(5, TimeUnit.SECONDS)) {
                throw new AssertionError("the render thread holds the surface");
            }
            try {
                // Copying under the lock gives a snapshot the render thread cannot change while
                // pixels are read.
                return frame.copy(Bitmap.Config.ARGB_8888, false);
            } finally {
                lock.unlock();
            }
        }
    }

    static final class QuadrantMapView extends TileView {
        /**
         * The same holder is returned on every call, so the test can cast getHolder() back to
         * FrameHolder.
         */
        private FrameHolder holder;

        QuadrantMapView(Context context) {
            super(context);
        }

        @Override
        public SurfaceHolder getHolder() {
            // called from TileView's constructor, before this class's fields are set
            if (holder == null) {
                holder = new FrameHolder();
            }
            return holder;
        }

        @Override
        public void onLayoutReady() {
            // Map space is 400x400, so at the minimum scale of 0.5 it exactly fills the 200 px
            // view.
            setBaseSize(new PointF(400, 400));
            getTouchOptions().setMinScale(0.5f).setMaxScale(4f);
            setTileSize(64);
        }

        @Override
        public void onDrawBelow(RectF bounds, float scale, Canvas canvas) {
            Paint paint = new Paint();
            for (int i = 0; i < 4; i++) {
                paint.setColor(QUADRANTS[i]);
                // Quadrant i spans 200 units from x (i % 2) * 200 and y (i / 2) * 200; for example
                // i = 3 covers (200,200) to (400,400).
                canvas.drawRect((i % 2) * 200, (i / 2) * 200, (i % 2) * 200 + 200, (i / 2) * 200 + 200, paint);
            }
        }
    }

    QuadrantMapView view;

    @Before
    public void startView() {
        view = new QuadrantMapView(RuntimeEnvironment.getApplication());
        // a map is touched in its parent, as in a window
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, SIZE, SIZE);
        // Hands the holder to the view as a real surface callback would.
        view.surfaceCreated(view.getHolder());
        // the view is fitted before the render thread starts, as its viewport update rewrites the scale
        view.reinitialize(false);
        view.fitToBounds();
        view.startLoading();
    }

    @After
    public void stopView() {
        // Stops the render thread so it does not outlive the test.
        view.stopThreads();
    }

    /**
     * Value for pixels that are not checked; 1 differs from Color.TRANSPARENT (0) and from every
     * opaque quadrant colour.
     */
    static final int SKIP = 1;

    /** Colour expected at a view pixel, or SKIP near an edge where filtering may blend colours. */
    private static int expected(Matrix imageToView, float x, float y) {
        Matrix inverse = new Matrix();
        // The inverse maps a view pixel back to map coordinates.
        imageToView.invert(inverse);
        float[] p = {x, y};
        inverse.mapPoints(p);
        for (float c : p) {
            // Within 8 units of a border or map edge (0, 200 or 400) on either axis, filtering may
            // mix colours, so the pixel is skipped.
            if (Math.abs(c) < 8 || Math.abs(c - 200) < 8 || Math.abs(c - 400) < 8) {
                return SKIP;
            }
        }
        // Nothing is drawn outside the map, so the frame must be transparent there.
        if (p[0] < 0 || p[1] < 0 || p[0] > 400 || p[1] > 400) {
            return Color.TRANSPARENT;
        }
        // For example, map point (300, 100) gives index 1, green.
        return QUADRANTS[(p[0] > 200 ? 1 : 0) + (p[1] > 200 ? 2 : 0)];
    }

    private static boolean matches(int actual, int wanted) {
        if (wanted == Color.TRANSPARENT) {
            // Where nothing should be drawn, only near-zero alpha is required.
            return Color.alpha(actual) < 50;
        }
        // Elsewhere the pixel must be mostly opaque, with each channel within 40 of the wanted
        // colour to allow for filtering.
        return Color.alpha(actual) > 100
                && Math.abs(Color.red(actual) - Color.red(wanted)) < 40
                && Math.abs(Color.green(actual) - Color.green(wanted)) < 40
                && Math.abs(Color.blue(actual) - Color.blue(wanted)) < 40;
    }

    /**
     * Restarts the render thread and waits until a posted frame shows the map where the viewport
     * matrix puts it. The matrix is read while the render thread is stopped: its viewport update
     * rebuilds the matrix in place step by step, so a read in between sees a partial matrix.
     */
    private void assertFrameFollowsViewport() throws InterruptedException {
        view.stopThreads();
        // Copied, since the render thread rewrites the view's matrix in place once it runs again.
        Matrix imageToView = new Matrix(view.getTiledImageToViewMatrix());
        view.startLoading();
        String mismatch = null;
        // Up to 200 tries 50 ms apart, about 10 s, because frames drawn from an earlier viewport
        // may be posted first.
        for (int attempt = 0; attempt < 200; attempt++) {
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap frame = ((FrameHolder) view.getHolder()).copy();
            mismatch = null;
            // Samples every 10 px from 5, a 20x20 grid, stopping at the first mismatch.
            for (int x = 5; x < SIZE && mismatch == null; x += 10) {
                for (int y = 5; y < SIZE && mismatch == null; y += 10) {
                    int wanted = expected(imageToView, x, y);
                    if (wanted != SKIP && !matches(frame.getPixel(x, y), wanted)) {
                        mismatch = String.format("(%d,%d) is %08x, wanted %08x", x, y, frame.getPixel(x, y), wanted);
                    }
                }
            }
            if (mismatch == null) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("frame does not follow the viewport: " + mismatch);
    }

    private static MotionEvent touch(int action, float... xy) {
        // Arguments are x, y pairs, one per pointer, and each pointer's id is its index.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Down and event time are both now; meta state, button state, device, edge flags, source
        // and flags are zero, and precision is 1.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Pointer index 1 is encoded into the action's index bits, so these actions address the second
     * finger.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    /**
     * Where the map centre (200, 200) currently appears in the view.
     */
    private PointF centreOnScreen() {
        float[] p = {200, 200};
        view.getTiledImageToViewMatrix().mapPoints(p);
        return new PointF(p[0], p[1]);
    }

    @Test
    public void tilesFollowPanPinchZoomAndRotation() throws Exception {
        // Fitting 400 map units into 200 px gives 0.5, also the minimum scale.
        assertEquals(0.5f, view.getCurrentScale(), 0.001f);
        assertFrameFollowsViewport();

        // the render thread is paused while gestures are fed, as its viewport update and the touch
        // handling both write the viewport's translation
        view.stopThreads();
        // one-finger drag 50 px to the right
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 125, 100));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 100));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 150, 100));
        // The centre was at 200 * 0.5 = 100, and the 50 px drag moves it to 150.
        assertEquals(150f, centreOnScreen().x, 0.5f);
        assertFrameFollowsViewport();

        // two fingers spreading from 40 to 120 px apart around (150, 100): three times the scale
        view.stopThreads();
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 130, 100));
        // Second finger at 170, 40 px from the first, centred on 150.
        view.onTouchEvent(touch(SECOND_DOWN, 130, 100, 170, 100));
        // Spreads to 80 apart, then to 120 apart, still centred on 150.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 110, 100, 190, 100));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 90, 100, 210, 100));
        view.onTouchEvent(touch(SECOND_UP, 90, 100, 210, 100));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 90, 100));
        // 0.5 * 120 / 40 = 1.5.
        assertEquals(1.5f, view.getCurrentScale(), 0.01f);
        // The pinch was centred on 150, where the map centre already was, so it stays there.
        assertEquals(150f, centreOnScreen().x, 0.5f);
        assertFrameFollowsViewport();

        // two fingers turning a quarter turn around the view centre
        view.stopThreads();
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 60, 100));
        // Fingers 80 px apart, centred on (100, 100).
        view.onTouchEvent(touch(SECOND_DOWN, 60, 100, 140, 100));
        // The pair turns to 30 degrees, then 60, then vertical, keeping 80 px apart; for example,
        // (65.4, 80) to (134.6, 120) is 69.2 across by 40 down.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 65.4f, 80, 134.6f, 120));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 80, 65.4f, 120, 134.6f));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 60, 100, 140));
        view.onTouchEvent(touch(SECOND_UP, 100, 60, 100, 140));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 100, 60));
        // A quarter turn is π/2 radians, and scale is unchanged because the fingers never change
        // distance.
        assertEquals(Math.PI / 2, view.getCurrentRotation(), 0.02);
        assertEquals(1.5f, view.getCurrentScale(), 0.02f);
        assertFrameFollowsViewport();
    }

    @Test
    public void aMapDraggedOffItsImageKeepsRendering() throws Exception {
        // one-finger drag 300 px to the right: the 200 px wide map leaves the view entirely
        view.stopThreads();
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 100));
        // Two moves of 150 px each.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 160, 100));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 310, 100));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 310, 100));
        // The centre moves from 100 to 400, so the map at scale 0.5 spans 300 to 500 px, wholly
        // right of the view, and every sampled pixel must be transparent.
        assertEquals(400f, centreOnScreen().x, 0.5f);
        // the render thread goes on posting frames, now without the map
        assertFrameFollowsViewport();
    }

    @Test
    public void tilesInANonSquareGridLieInsideIt() {
        // 400x200 map units in 100 unit tiles: 4 columns, 2 rows, IDs 0 to 7
        TileGrid grid = new TileGrid(view, new PointF(400, 200), 1, 1, 0, 100, 0);
        // IDs run row by row, ID = row * 4 + column.
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7}, grid.tilesIn(new RectF(0, 0, 400, 200)));
        // x 250 to 400 covers columns 2 and 3, y 50 to 200 rows 0 and 1, giving 2, 3, 6 and 7.
        assertArrayEquals(new int[] {2, 3, 6, 7}, grid.tilesIn(new RectF(250, 50, 400, 200)));
        // a box left of the grid holds no tiles
        assertNull(grid.tilesIn(new RectF(-300, 0, -100, 200)));
    }

    private View marker(int color, float x, float y, int zIndex) {
        View marker = new View(RuntimeEnvironment.getApplication());
        marker.setBackgroundColor(color);
        // A 20x20 px marker centred on map point (x, y); the Placemark2 listener carries the z
        // index used as priority.
        PanelLayoutParams params = new PanelLayoutParams((int) x, (int) y, 20, 20, MarkerStyle.CENTER, false);
        Placemark2 placemark = new Placemark2();
        placemark.zIndex = zIndex;
        params.listener = placemark;
        view.getOverlayManager().addView(marker, params, false);
        return marker;
    }

    @Test
    public void overlappingOverlaysKeepOnlyTheHigherPriority() throws Exception {
        // Clipping of overlapping overlays is turned on before any marker is added.
        view.getOverlayManager().clipEnabled = true;
        // at scale 0.5 a map point (x, y) is drawn at (x / 2, y / 2); markers are 20 px squares
        marker(Color.CYAN, 210, 210, 1);
        // Magenta at view (100,100) covers 90 to 110 and outranks cyan at (105,105), which covers
        // 95 to 115.
        marker(Color.MAGENTA, 200, 200, 2);
        // Black at view (150,150) overlaps neither, so it is drawn despite z index 0.
        marker(Color.BLACK, 300, 300, 0);

        Bitmap frame = null;
        for (int attempt = 0; attempt < 200; attempt++) {
            shadowOf(Looper.getMainLooper()).idle();
            frame = ((FrameHolder) view.getHolder()).copy();
            // Polls up to 200 times, 50 ms apart, for a frame with the black marker and the map
            // showing where cyan would be.
            if (frame.getPixel(150, 150) == Color.BLACK && frame.getPixel(112, 112) == Color.YELLOW) {
                break;
            }
            Thread.sleep(50);
        }
        // The higher z index keeps magenta visible.
        assertEquals(Color.MAGENTA, frame.getPixel(100, 100));
        // the cyan marker overlaps the magenta one, so it is hidden and the map shows there
        assertEquals(Color.YELLOW, frame.getPixel(112, 112));
        assertEquals(Color.BLACK, frame.getPixel(150, 150));
    }
}
