package meridian.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

/**
 * Utility for colorizing images.
 * 
 * Bitmaps are tinted pixel by pixel in software, so when requesting tinted
 * bitmaps, use the resolution at which the icon will be used rather than
 * larger versions.
 */
public final class ColorTint
{
    public static Bitmap loadTintedBitmap(Resources source, int resourceId, int tintColor)
    {
        return tintBitmap(BitmapFactory.decodeResource(source, resourceId), tintColor);
    }
    
    /**
     * Recycles the source bitmap, so callers must not use it after this returns.
     */
    public static Bitmap tintBitmap(Bitmap source, int tintColor)
    {
        int r = Color.red(tintColor);
        int g = Color.green(tintColor);
        int b = Color.blue(tintColor);
        int w = source.getWidth();
        int h = source.getHeight();
        
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        source.recycle();
        
        for (int i = 0; i < pixels.length; i++)
        {
            int sourcePixel = pixels[i];
            
            // Takes the lowest byte as the grey level; the blue channel is assumed equal to red
            // and green.
            int sourceRed = sourcePixel & 0xFF; // use the lowest byte (blue) as the grayscale value.
            // Dark greys scale from black towards the tint, light greys from the tint towards
            // white. With r = 200, grey 64 gives 200*64/127 = 100, and grey 255 gives 255.
            int tintRed = sourceRed < 128 ? (int)Math.floor(r * sourceRed / 127) : 255 - (int)Math.ceil((255 - sourceRed) * (255 - r) / 127);
            int tintGreen = sourceRed < 128 ? (int)Math.floor(g * sourceRed / 127) : 255 - (int)Math.ceil((255 - sourceRed) * (255 - g) / 127);
            int tintBlue = sourceRed < 128 ? (int)Math.floor(b * sourceRed / 127) : 255 - (int)Math.ceil((255 - sourceRed) * (255 - b) / 127);
            
            // Keeps the source alpha so transparent areas stay transparent.
            int pixel = Color.argb(Color.alpha(sourcePixel), tintRed, tintGreen, tintBlue);
            pixels[i] = pixel;
        }
        
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
    
    /**
     * Mutates and returns the same drawable, so every user of a shared drawable instance is tinted
     * too.
     */
    public static Drawable tintDrawable(Drawable source, int tintColor)
    {
        source.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP));
        return source;
    }
}
