/*
 * A button whose background is an image fetched from an http or https URI through the app's data
 * store, with a darkened copy shown while pressed. setImageURI starts a load: a cached bitmap is
 * used at once, and otherwise the data store calls onBitmapLoaded later. Loads are cancelled on
 * detach and restarted on attach if no background was set.
 */
package meridian.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.widget.Button;

import meridian.model.AppConfig;
import meridian.util.BitmapLoadCallback;

/**
 * Special button, which lazy loads a URL image.
 */
public class UriButton extends Button implements BitmapLoadCallback
{
    /** The image URL. */
    private Uri imageUri;
    
    /**
     * Black at alpha 100, composited with SRC_ATOP, darkens only pixels that are already drawn and
     * leaves transparent areas clear.
     */
    Paint tintPaint;
    
    /**
     * Creates a UriButton.
     * @param context The context to create the controls with.
     */
    public UriButton(Context context)
    {
        super(context);
        // Clears the stock button background and the stored URI.
        this.setImageURI(null);
        this.tintPaint = new Paint();
        this.tintPaint.setColorFilter(new PorterDuffColorFilter(Color.argb(100, 0, 0, 0), PorterDuff.Mode.SRC_ATOP));
    }
    
    @Override
    public final void onLoadFailed()
    {
    }

    @SuppressWarnings("deprecation")
	@Override
    public final void onBitmapLoaded(Bitmap bitmap)
    {
        // A null bitmap clears the background.
        if (bitmap == null)
        {
        	this.setImageDrawable(null);
        }
        else
        {
	        // A new bitmap receives the darkened pressed image, so the delivered bitmap is drawn
	        // unchanged for the normal state.
	        Bitmap copy = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	        Canvas copyCanvas = new Canvas(copy);
	        copyCanvas.drawBitmap(bitmap, 0, 0, this.tintPaint);
	        
	        BitmapDrawable normalState = new BitmapDrawable(this.getContext().getResources(), bitmap);
	        BitmapDrawable pressedState = new BitmapDrawable(this.getContext().getResources(), copy);
	        
	        StateListDrawable sld = new StateListDrawable();
	        
	        // The pressed state must be added before the empty state, which matches every state.
	        sld.addState(PRESSED_ENABLED_STATE_SET, pressedState);
	        sld.addState(EMPTY_STATE_SET, normalState);
	        setImageDrawable(sld);
        }
    }
    
    @Override
    protected void onAttachedToWindow()
    {
    	// Restarts a load only when no image is shown, for example after a detach cancelled the
    	// earlier load.
    	if (this.imageUri != null && this.getBackground() == null)
    	{
    		this.loadImage(this.imageUri);
    	}
    	
    	super.onAttachedToWindow();
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
    	if (this.imageUri != null)
    	{
	        // Cancels any pending load for this URI.
	        AppConfig.getDataStore(this.getContext()).cancelLoad(this.imageUri);
    	}
    	
        super.onDetachedFromWindow();
    }
    
    private void loadImage(Uri uri)
    {
    	Bitmap bitmap = AppConfig.getDataStore(this.getContext()).getCachedBitmap(uri);
    	// A recycled cached bitmap is treated as missing. The async load requests this.imageUri,
    	// which setImageURI assigns to uri before calling here.
    	if (bitmap == null || bitmap.isRecycled())
    		AppConfig.getDataStore(this.getContext()).loadBitmap(this.imageUri, this, false);
    	else
    		this.onBitmapLoaded(bitmap);
    }
    
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
	private void setImageDrawable(Drawable drawable)
    {
    	// This sets the button background, using setBackgroundDrawable below API 16.
    	if (Build.VERSION.SDK_INT < 16)
    		this.setBackgroundDrawable(drawable);
    	else
    		this.setBackground(drawable);
    }
    
    /**
     * Sets the image URL and begins asynchronously loading the image.
     * @param uri The URL of the image to load.
     */
    public void setImageURI(Uri uri)
    {
    	// Null clears the image and the URI. Other schemes, or the current URI again, change
    	// nothing.
    	if (uri == null)
    	{
	        this.setImageDrawable(null);
	        this.imageUri = null;
    	}
    	else if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) && !uri.equals(this.imageUri))
	    {
	        this.imageUri = uri;
	        this.setImageDrawable(null);
	        loadImage(uri);
	    }
    }
}
