/*
 * Loads one bitmap for ImageCache on a background thread. It tries a file in the cache directory
 * first, then NetworkUtils.decodeBitmap, and writes a fresh result back to that file as PNG. The
 * arguments arrive as an array of URI, callback and mutable flag; the URI and callback are kept in
 * fields for the main-thread callbacks. On completion the callback hears success or failure, a
 * good bitmap goes into the memory cache, and the URI leaves pendingRequests so it can be
 * requested again.
 */
package meridian.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class BitmapLoadTask extends AsyncTask
{
    private Bitmap bitmap;
    private Uri uri;
    /**
     * Package-visible so ImageCache.cancelLoad can null it; once it is null, neither callback
     * method is called.
     */
    BitmapLoadCallback callback;
	final ImageCache imageCache;
    private boolean mutable;

	BitmapLoadTask(ImageCache imagecache)
	{
		super();
		this.imageCache = imagecache;
	}

    private Bitmap decodeBitmap(Object... objectsArray) {
        Object[] args = objectsArray;
        this.uri = (Uri)args[0];
        this.callback = (BitmapLoadCallback)args[1];
        this.mutable = ((Boolean)args[2]).booleanValue();

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // inMutable is set only on SDK levels above 11; older levels decode with default options.
        if (Build.VERSION.SDK_INT > 11) {
            opts.inMutable = this.mutable;
        }

        // The file name is the hex form of the URI string's hashCode, e.g. a hash of -1 gives
        // ffffffff.
        File cacheFile = new File(this.imageCache.cacheDir, Integer.toHexString(this.uri.toString().hashCode()));
        if (cacheFile.exists())
        {
            this.bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), opts);
            // A cached file that fails to decode falls through to a fresh load rather than failing
            // the request.
            if (this.bitmap != null) {
                return this.bitmap;
            }
        }

        this.bitmap = NetworkUtils.decodeBitmap(this.uri, opts);
        if (this.bitmap != null)
        {
            try
            {
                FileOutputStream fileOutputStream = new FileOutputStream(cacheFile);
                this.bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
            }
            catch (IOException localIOException)
            {
                // A failed write is only logged; the decoded bitmap is still returned.
                Log.e(ImageCache.TAG, "Error", localIOException);
            }
        }
        return this.bitmap;
    }

	protected final Object doInBackground(Object[] objectsArray) { return decodeBitmap(objectsArray); }

	protected final void onCancelled() {
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
            this.bitmap = null;
        }

        this.callback = null;
        super.onCancelled();
    }

    protected final void onCancelled(Object obj) {
        Bitmap bitmap = (Bitmap)obj;
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            // this.bitmap is cleared so the no-argument onCancelled, which AsyncTask's default
            // onCancelled(Result) calls, does not recycle it a second time.
            this.bitmap = null;
        }

        this.callback = null;
        this.imageCache.pendingRequests.remove(this.uri);
        super.onCancelled(bitmap);
    }

    protected final void onPostExecute(Object obj) {
        Bitmap bitmap = (Bitmap)obj;
        // Zero-sized or null bitmaps count as failures.
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0)
        {
            if (this.callback != null) {
                this.callback.onBitmapLoaded(bitmap);
            }

            this.imageCache.memoryCache.put(this.uri.toString(), bitmap);
            int size = Build.VERSION.SDK_INT < 12 ? bitmap.getRowBytes() * bitmap.getHeight() : bitmap.getByteCount();
            AppConfig.log("ImageCache added image size=%fmb (%fmb)", new Object[] { Float.valueOf(size / 1.048576E+006F), Float.valueOf(this.imageCache.memoryCache.size() / 1.048576E+006F) });
            this.imageCache.pendingRequests.remove(this.uri);
        }
        else
        {
            if (this.callback != null) {
                this.callback.onLoadFailed();
            }

            this.imageCache.pendingRequests.remove(this.uri);
        }

        this.callback = null;
    }
}
