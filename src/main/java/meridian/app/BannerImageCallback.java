/*
 * Bitmap-load callback for a banner item that repaints the image view once its bitmap has loaded.
 */
package meridian.app;

import android.graphics.Bitmap;

import meridian.util.BitmapLoadCallback;
import meridian.view.UriImageView;

final class BannerImageCallback implements BitmapLoadCallback {
	final BannerItemView itemView;
	private UriImageView imageView;

	public BannerImageCallback(BannerItemView itemView, UriImageView imageView) {
		this.itemView = itemView;
		this.imageView = imageView;
	}

	/**
	 * Failures are ignored; the view keeps whatever it drew before.
	 */
	@Override
	public final void onLoadFailed() {
	}

	@Override
	public final void onBitmapLoaded(Bitmap bitmap) {
		this.imageView.invalidate();
	}
}
