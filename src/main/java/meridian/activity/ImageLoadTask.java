/*
 * Runs as the slideshow's current load. The bitmap is decoded in doInBackground, then
 * onPostExecute on the main thread swaps it into the map view, takes ownership in activity.bitmap,
 * removes the loading overlay and clears activity.loadTask. A cancelled run recycles its own
 * bitmap instead.
 */
package meridian.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import meridian.model.MapInfo;
import meridian.util.NetworkUtils;
import meridian.view.LoadingOverlayView;

/**
 * Decodes one slideshow image off the main thread and shows it on the activity's map view, in
 * place of the previous image, whose bitmap is recycled.
 */
final class ImageLoadTask extends AsyncTask<Uri, Void, Bitmap> {
	final SlideshowActivity activity;

	ImageLoadTask(SlideshowActivity activity) {
		this.activity = activity;
	}

	@Override
	protected final Bitmap doInBackground(Uri... uris) {
		// A null uri (a link without url) decodes nothing.
		return uris[0] != null ? NetworkUtils.decodeBitmap(uris[0], null) : null;
	}

	@Override
	protected final void onPostExecute(Bitmap result) {
		// The image is shown as a map of its own size; an empty map id always counts as a new map.
		MapInfo image = new MapInfo();
		if (result != null) {
			image.image = result;
			image.width = result.getWidth();
			image.height = result.getHeight();
		} else {
			// With no bitmap, the image view is cleared explicitly before the empty map is set, so
			// the old picture does not stay on screen.
			activity.mapView.getMapImageView().setImageBitmap(null);
		}
		activity.mapView.setMap(image);
		// The old bitmap is recycled only once the view shows the new one.
		if (activity.bitmap != null && activity.bitmap != result && !activity.bitmap.isRecycled())
			activity.bitmap.recycle();
		// From here on the activity owns this bitmap, and the next load or a cancel checks against
		// it before recycling.
		activity.bitmap = result;
		LoadingOverlayView.removeExisting(activity.container);
		// Clearing the reference marks the activity as free to start another load.
		activity.loadTask = null;
	}

	@Override
	protected final void onCancelled(Bitmap result) {
		// A cancelled result is recycled unless it is the bitmap currently shown.
		if (result != null && result != activity.bitmap)
			result.recycle();
	}
}
