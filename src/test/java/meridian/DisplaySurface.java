/*
 * Robolectric shadow that gives SurfaceView a working holder. updateSurface creates, resizes or
 * drops a pair of bitmaps as visibility and size change and fires the holder's callbacks; the app
 * draws into one bitmap while holding a lock, posting swaps the pair, and dispatchDraw paints the
 * posted one over the view's children. All surface state lives in the Holder: its monitor guards
 * the bitmap fields, and a separate lock spans each drawing and each resize.
 */
package meridian;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host part (not app code): the surface a display gives a SurfaceView, which Robolectric's own
 * shadow leaves out. While the view is attached, visible and has a size, it has a surface: two
 * bitmaps of its size, one the app draws into between lockCanvas and unlockCanvasAndPost (at most
 * one frame per 16 ms, as a display's refresh paces it) and the last posted one, which is drawn
 * where the view is. The holder's callbacks hear surfaceCreated, surfaceChanged and
 * surfaceDestroyed as on a device. Use with @Config(shadows = DisplaySurface.class).
 */
@Implements(SurfaceView.class)
public class DisplaySurface extends ShadowSurfaceView {
    @RealObject
    SurfaceView view;

    private final Holder holder = new Holder();
    /**
     * Set on attach and cleared on detach; updateSurface treats a detached view as invisible.
     */
    private boolean attached;

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** The last frame the app posted, or null while there is no surface. */
    public Bitmap getPostedFrame() {
        synchronized (holder) {
            // A copy taken under the holder's monitor, so the caller keeps a stable image even as
            // later posts swap the bitmaps.
            return holder.posted != null ? holder.posted.copy(Bitmap.Config.ARGB_8888, false) : null;
        }
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        // Only records the attach; the first surface appears on the next updateSurface, once the
        // view has a size.
        attached = true;
    }

    @Implementation
    protected void onDetachedFromWindow() {
        attached = false;
        // updateSurface runs with attached already false, so callbacks hear surfaceDestroyed and
        // the bitmaps are dropped before the real detach code runs through the reflector.
        updateSurface();
        reflector(SurfaceViewReflector.class, view).onDetachedFromWindow();
    }

    /** Called by SurfaceView on every change of frame and visibility. */
    @Implementation
    protected void updateSurface() {
        // All five conditions must hold; for example a view 0 px wide or a hidden window drops the
        // surface just as a detach does.
        boolean visible = attached && view.getVisibility() == View.VISIBLE
                && view.getWindowVisibility() == View.VISIBLE && view.getWidth() > 0 && view.getHeight() > 0;
        if (!visible) {
            // frame is null exactly when there is no surface, so surfaceDestroyed is sent once per
            // surface and not on every invisible update.
            if (holder.frame != null) {
                for (SurfaceHolder.Callback callback : holder.callbacks()) {
                    callback.surfaceDestroyed(holder);
                }
                // The callbacks hear surfaceDestroyed while the bitmaps still exist, and resize
                // then waits for any frame still being drawn.
                holder.resize(0, 0);
            }
            return;
        }
        boolean created = holder.frame == null;
        // created implies changed, and frame is read only when it is not null; for example
        // resizing 100x200 to 100x300 gives created false and changed true, so only surfaceChanged
        // is sent.
        boolean changed = created || holder.frame.width() != view.getWidth() || holder.frame.height() != view.getHeight();
        if (changed) {
            holder.resize(view.getWidth(), view.getHeight());
        }
        // A copy of the list, so a callback may add or remove callbacks while they are being
        // notified.
        List<SurfaceHolder.Callback> callbacks = holder.callbacks();
        // Every callback hears surfaceCreated before any of them hears surfaceChanged.
        for (int i = 0; created && i < callbacks.size(); i++) {
            callbacks.get(i).surfaceCreated(holder);
        }
        for (int i = 0; changed && i < callbacks.size(); i++) {
            callbacks.get(i).surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
    }

    /** The surface shows through where the view is. */
    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        // The real dispatchDraw runs first, so the posted frame is painted over the children at
        // the view's origin.
        reflector(SurfaceViewReflector.class, view).dispatchDraw(canvas);
        synchronized (holder) {
            if (holder.posted != null) {
                canvas.drawBitmap(holder.posted, 0, 0, null);
            }
        }
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void onDetachedFromWindow();

        @Direct
        void dispatchDraw(Canvas canvas);
    }

    static final class Holder implements SurfaceHolder {
        /** Held from lockCanvas to unlockCanvasAndPost, and while the surface changes size. */
        private final ReentrantLock drawing = new ReentrantLock();
        private final List<Callback> callbacks = new ArrayList<Callback>();
        private Rect frame;
        private Bitmap back;
        private Bitmap posted;
        private long lastPost;

        synchronized List<Callback> callbacks() {
            return new ArrayList<Callback>(callbacks);
        }

        /**
         * Takes the drawing lock before the monitor, the same order lockCanvas and
         * unlockCanvasAndPost use, so a resize waits for a frame in progress and never swaps
         * bitmaps under it.
         */
        void resize(int width, int height) {
            drawing.lock();
            try {
                synchronized (this) {
                    // A width of 0 or less clears all three fields; new bitmaps start blank, so
                    // the posted frame stays empty until the app posts again.
                    frame = width > 0 ? new Rect(0, 0, width, height) : null;
                    back = width > 0 ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : null;
                    posted = width > 0 ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : null;
                }
            } finally {
                drawing.unlock();
            }
        }

        @Override
        public Canvas lockCanvas() {
            // Paces frames: with the last post at t ms, a lock at t+5 sleeps 11 ms, and a lock at
            // t+20 does not wait.
            long wait = lastPost + 16 - System.nanoTime() / 1000000L;
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and goes on to lock without waiting out the
                    // rest.
                    Thread.currentThread().interrupt();
                }
            }
            drawing.lock();
            synchronized (this) {
                // With no surface the lock is released at once and null is returned; a caller that
                // got null must not call unlockCanvasAndPost, which would release a lock it does
                // not hold.
                if (back == null) {
                    drawing.unlock();
                    return null;
                }
                // On success the drawing lock stays held until unlockCanvasAndPost, which
                // therefore has to come from the same thread.
                return new Canvas(back);
            }
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // The dirty rect is ignored; after a swap the back bitmap holds the frame from two
            // posts ago, so the app has to redraw all of it.
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            synchronized (this) {
                // The bitmaps are swapped, not copied: the drawn bitmap becomes the posted one,
                // and the old posted one becomes the next back buffer.
                Bitmap shown = posted;
                posted = back;
                back = shown;
            }
            lastPost = System.nanoTime() / 1000000L;
            drawing.unlock();
        }

        @Override
        public synchronized Rect getSurfaceFrame() {
            // as on a device, an empty frame while there is no surface
            return frame != null ? new Rect(frame) : new Rect();
        }

        @Override
        public synchronized void addCallback(Callback callback) {
            // Adding the same callback twice keeps one entry, so it hears each event once.
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public synchronized void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public synchronized boolean isCreating() {
            return false;
        }

        @Override
        public Surface getSurface() {
            // No Surface object exists here; drawing goes only through lockCanvas.
            return null;
        }

        /**
         * Type, size, format and keep-screen-on requests are ignored; the surface size always
         * follows the view's size.
         */
        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }
    }
}
