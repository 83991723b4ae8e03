/*
 * Weighs cached bitmaps by their byte size and recycles each bitmap as it leaves the cache,
 * logging the sizes in megabytes.
 */
package meridian.util;

import android.graphics.Bitmap;
import android.os.Build;

final class BitmapLruCache extends DiskLruCache
{
    final ImageCache imageCache;

    BitmapLruCache(ImageCache imagecache, int size)
    {
        super(size);
        this.imageCache = imagecache;
    }

    @Override
    public final int sizeOf2(Object obj)
    {
        Bitmap bitmap = (Bitmap)obj;
        // Before SDK 12 the size is row bytes times height, e.g. a 100x50 ARGB_8888 bitmap gives
        // 400 x 50 = 20000 bytes.
        if (Build.VERSION.SDK_INT < 12) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
        return bitmap.getByteCount();
    }

    @Override
    public final  void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue)
    {
        String url = (String)key;
        Bitmap oldBitmap = (Bitmap)oldValue;
        Bitmap newBitmap = (Bitmap)newValue;

        // The size is read before recycle() runs, so the log reports the bitmap that left.
        int bitmapSize = 0;
        if (Build.VERSION.SDK_INT < 12) {
            bitmapSize = oldBitmap.getRowBytes() * oldBitmap.getHeight();
        } else {
            bitmapSize = oldBitmap.getByteCount();
        }
        oldBitmap.recycle();
        super.entryRemoved(evicted, url, oldBitmap, newBitmap);
        AppConfig.log("ImageCache evicted image size=%fmb (%fmb)", new Object[] { Float.valueOf(bitmapSize / 1.048576E+006F), Float.valueOf(imageCache.memoryCache.size() / 1.048576E+006F) });
    }
}
