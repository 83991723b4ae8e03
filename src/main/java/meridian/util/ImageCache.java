/*
 * Process-wide bitmap cache keyed by URI. Bitmaps are held in memory up to a quarter of the app's
 * memory class, and a private directory of PNG files is used by BitmapLoadTask. loadBitmap starts
 * at most one task per URI and records it in pendingRequests until the task finishes or cancelLoad
 * removes it.
 */
package meridian.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ImageCache
{
    static final String TAG = ImageCache.class.getSimpleName();

    final File cacheDir;

    public DiskLruCache memoryCache;

    private static ImageCache instance = null;

    public static ImageCache getInstance(Context context)
    {
        if (instance == null) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            // The application context is kept so the singleton holds no activity.
            instance = new ImageCache(context.getApplicationContext());
        }

        return instance;
    }

    Map pendingRequests = new HashMap();

    private ImageCache(Context context)
    {
        int memClass = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // E.g. a memory class of 64 gives 1048576 * 64 * 0.25 = 16777216 bytes, logged as 16 mb.
        int size = (int)(1048576 * memClass * 0.25F);
        AppConfig.log("ImageCache created, limit=%fmb memclass=%d", new Object[] { Float.valueOf(size / 1.048576E+006F), Integer.valueOf(memClass) });
        cacheDir = context.getDir("uri_image_cache", Context.MODE_PRIVATE);
        memoryCache = new BitmapLruCache(this, size);
    }

    public final Bitmap getBitmap(Uri uri)
    {
        return (Bitmap)memoryCache.lookup(uri.toString(), true);
    }

    /**
     * the bitmap if it is in memory now; never loads
     */
    public final Bitmap getCachedBitmap(Uri uri)
    {
        return (Bitmap)memoryCache.lookup(uri.toString(), false);
    }

    public final synchronized void loadBitmap(Uri uri, BitmapLoadCallback callback, boolean mutable)
    {
        // A second call for a URI still pending is ignored, and its callback is never called.
        if (uri != null && pendingRequests.get(uri) == null) {
            BitmapLoadTask localBitmapLoadTask = new BitmapLoadTask(this);
            AsyncTaskUtils.executeTask(ExecutorMode.SERIAL, localBitmapLoadTask, new Object[] { uri, callback, Boolean.valueOf(mutable) });
            pendingRequests.put(uri, localBitmapLoadTask);
        }
    }

    public final synchronized void cancelLoad(Uri uri)
    {
        BitmapLoadTask task = (BitmapLoadTask)pendingRequests.remove(uri);
        if (task != null) {
            // Clearing the callback first keeps either callback method from firing; cancel(true)
            // may interrupt a load already running.
            task.callback = null;
            task.cancel(true);
        }
    }
}
