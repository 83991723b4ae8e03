/*
 * ImageView that loads http and https images through the app data store and hands other URI
 * schemes to the normal ImageView path. A cached bitmap is reused when it is usable. Otherwise a
 * load is started, onBitmapLoaded shows the result, and onLoadFailed retries after one second up
 * to five times. Attaching to a window reloads a missing image, detaching cancels the load, and
 * drawing replaces a recycled bitmap.
 */
package meridian.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import meridian.model.AppConfig;
import meridian.util.BitmapLoadCallback;

public class UriImageView extends ImageView implements BitmapLoadCallback {

  private BitmapFactory.Options bitmapOptions;

  public Uri imageUri;

  /**
   * Counts retries since the last success, new URI or giving up.
   */
  private int retryCount = 0;
  /**
   * Set after the retries run out, so setImageURI will start over even for the same URI.
   */
  private boolean retriesExhausted;
  /**
   * When set, immutable cached bitmaps are passed over and the data store is asked for a mutable
   * one.
   */
  private boolean requireMutable = false;
  public boolean loading = false;

  public UriImageView(Context context) {
    this(context, null);
  }

  public UriImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public UriImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public UriImageView(Context context, boolean requireMutable) {
    this(context, null, 0, requireMutable);
  }

  public UriImageView(Context context, AttributeSet attrs, int defStyle, boolean requireMutable) {
    super(context, attrs, defStyle);
    this.requireMutable = requireMutable;
  }

  @Override
  public final void onLoadFailed() {
    // Five retries follow the first failure: counts 1 to 5 each schedule a reload, and the sixth
    // failure gives up. That makes six attempts in all.
    if (retryCount >= 5) {
      retryCount = 0;
      retriesExhausted = true;
      loading = false;
    } else {
      retryCount++;
      // Captured now, so the delayed runnable receives the URI that failed even if imageUri
      // changes before it runs.
      final Uri reloadUri = this.imageUri;
      postDelayed(new ReloadIfCurrentRunnable(this, reloadUri), 1000);
    }
  }

  @Override
  public void onBitmapLoaded(Bitmap bitmap) {
    retryCount = 0;
    loading = false;
    setImageBitmap(bitmap);
  }

  public BitmapFactory.Options getBitmapOptions() {
    return bitmapOptions;
  }

  public Uri getImageUri() {
    return this.imageUri;
  }

  static void reloadImage(UriImageView view, Uri imageUri) {
    view.loadImage(imageUri);
  }

  private void loadImage(Uri imageUri) {
    Bitmap bitmap = AppConfig.getDataStore(getContext()).getCachedBitmap(imageUri);

    // A cached bitmap is used only if it is live and, when requireMutable is set, also mutable.
    // Otherwise a fresh load starts and the retry state is reset; a retry keeps its count.
    if (bitmap == null || bitmap.isRecycled() || (!bitmap.isMutable() && requireMutable)) {
      retriesExhausted = false;
      loading = true;

      AppConfig.getDataStore(getContext()).loadBitmap(
          this.imageUri,
          this,
          requireMutable
      );
    } else {
      onBitmapLoaded(bitmap);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    // A URI with no drawable, for example after detaching cancelled a load, is reloaded when the
    // view is attached. This happens only when the context is an Activity.
    if (imageUri != null && getDrawable() == null) {
      if (getContext() instanceof Activity) {
        ((Activity) getContext()).runOnUiThread(new ReloadRunnable2(this));
      }
    }

    super.onAttachedToWindow();
  }

  @Override
  protected void onDetachedFromWindow() {
    if (this.imageUri != null) {
      AppConfig.getDataStore(getContext()).cancelLoad(this.imageUri);
      this.loading = false;
    }

    super.onDetachedFromWindow();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    Drawable drawable = getDrawable();

    if (drawable != null && drawable instanceof BitmapDrawable) {
      // A recycled bitmap cannot be drawn, so it is cleared and a reload starts before the default
      // drawing.
      if (((BitmapDrawable) drawable).getBitmap().isRecycled()) {
        setImageDrawable(null);
        loadImage(this.imageUri);
      }
    }

    super.onDraw(canvas);
  }

  public void setBitmapOptions(BitmapFactory.Options bitmapOptions) {
    this.bitmapOptions = bitmapOptions;
  }

  @Override
  public void setImageURI(Uri imageUri) {
    if (imageUri == null) {
      setImageDrawable(null);
      this.imageUri = null;
    } else if ("http".equals(imageUri.getScheme()) || "https".equals(imageUri.getScheme())) {

      // The same URI is skipped unless the earlier attempts gave up or no image is shown. Every
      // new load starts with a zero retry count.
      if (!imageUri.equals(this.imageUri) || retriesExhausted || getDrawable() == null) {
        this.imageUri = imageUri;
        retryCount = 0;

        setImageDrawable(null);
        loadImage(imageUri);
      }
    } else {
      // Other schemes are loaded by ImageView itself, without retries or the data store.
      this.imageUri = imageUri;
      super.setImageURI(imageUri);
    }
  }
}
