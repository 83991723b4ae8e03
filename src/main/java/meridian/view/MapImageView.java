package meridian.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;
import android.widget.Toast;

import meridian.app.StringIds;
import meridian.model.MapInfo;
import meridian.routing.RouteStep2;

/**
 * Responsible for the display of a map and any business logic which dictates when it should be redrawn.
 */
public class MapImageView extends UriImageView {
	private static final String TAG = MapImageView.class.getSimpleName();

	Bitmap bitmap;
	Bitmap renderedBitmap;
	private MapInfo map;
	private RouteStep2 step;
	private boolean hasSteps;
	private boolean needsRedraw;

	public MapImageView(Context context) {
		this(context, (byte)0);
	}

	private MapImageView(Context context, byte b) {
		super(context, null, 0);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565; // map images are decoded without an alpha channel
		setBitmapOptions(options);
	}

	/**
	 * Invalidate a large area to trigger onDraw.
	 */
	private void redraw() {
		// The area reaches well past any view size so the whole view is invalidated.
		invalidate(-10000, -10000, 10000, 10000);
	}

	@Override
	public final void onBitmapLoaded(Bitmap bitmap) {
		this.bitmap = bitmap;
		if (bitmap == null) Toast.makeText(getContext(), StringIds.mr_image_view_could_not_load, Toast.LENGTH_LONG).show();
		// With steps, a blank RGB_565 bitmap sized to the map is shown and filled later in onDraw;
		// the previous one is recycled first to release its pixels.
		if (hasSteps) {
			if ((map == null) || ((map.imageUri == null) && (map.image == null))) {
				// no image
				setImageBitmap(null); // kill the existing imageview bitmap

				if (renderedBitmap != null) {
					renderedBitmap.recycle();
				}
				renderedBitmap = null;
			} else {
				// we have an image uri or explicit image
				setImageBitmap(null); // kill the existing imageview bitmap

				if (renderedBitmap != null) {
					renderedBitmap.recycle();
				}
				renderedBitmap = null;

				try {
					Log.d(TAG, "EXPENSIVE BITMAP CREATION");
					System.gc();
					// Allocation may fail for large maps; renderedBitmap then stays null and
					// onDraw draws nothing onto it.
					renderedBitmap = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.RGB_565);
				} catch (Exception oops) {
					Log.e(TAG, "Couldn't create bitmap! ", oops);
				} catch (OutOfMemoryError oops) {
					Log.e(TAG, "Couldn't create bitmap! ", oops);
				}

				setImageBitmap(renderedBitmap);
			}
			needsRedraw = true;
		} else {
			setImageBitmap(bitmap);
		}
	}

	public MapInfo getMap() {
		return map;
	}
	
	public RouteStep2 getStep() {
		return step;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (needsRedraw) {
			if (renderedBitmap != null) {
				Canvas c = new Canvas(renderedBitmap);

				if (bitmap != null) {
					c.drawBitmap(bitmap, 0, 0, null);
				} else if (map.backgroundColor.length() > 0) {
					c.drawColor(Color.parseColor(map.backgroundColor));
				}

				// Draw step onto the fresh bitmap
				if (step != null) {
					MapOverlayPainter.drawStep(step, c);
				}
			}

			needsRedraw = false;
		}

		super.onDraw(canvas);
	}

	/**
	 * With steps the map image is copied into a bitmap so the path can be drawn on to it.
	 * Without steps the loaded bitmap is shown directly.
	 */
	public void setHasSteps(boolean hasSteps) {
		this.hasSteps = hasSteps;
	}

	public void setMap(MapInfo map) {
		if (this.map != map) {
			this.map = map;
			// Clearing the old bitmap keeps the previous map from being drawn while the new image
			// loads.
			bitmap = null;

			if ((map != null) && (map.imageUri != null)) {
				setImageURI(map.imageUri);
			} else if ((map != null) && (map.image != null)) {
				onBitmapLoaded(map.image);
			}
			
			redraw();
		}
	}

	public void setStep(RouteStep2 step) {
		this.step = step;
		needsRedraw = true;
		redraw();
	}

	/**
	 * Outlines the given rectangle on the next redraw.
	 */
	public void setTargetRect(RectF targetRect) {
		// The rectangle is copied into a static shared by every MapImageView, and it stays set
		// until replaced.
		MapOverlayPainter.targetRect = new RectF(targetRect);
		needsRedraw = true;
		redraw();
	}
}
