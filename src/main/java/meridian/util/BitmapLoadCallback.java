/*
 * Receives the outcome of an asynchronous bitmap load: success or failure.
 */
package meridian.util;

import android.graphics.Bitmap;

public abstract interface BitmapLoadCallback
{
	public abstract void onLoadFailed();
	public abstract void onBitmapLoaded(Bitmap bitmap) ;
}
