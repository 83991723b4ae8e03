/*
 * Displays a static map image of the owning card's location with rounded corners. When the view is
 * sized it builds a map URL that requests an image of exactly its pixel size, centered on the
 * location. Each loaded bitmap is redrawn into a copy clipped to a rounded rectangle before the
 * base class shows it.
 */
package meridian.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;

import meridian.view.UriImageView;

final class RoundedMapImageView extends UriImageView {
    final PlaceCardView2 owner;
    
    public RoundedMapImageView(PlaceCardView2 owner, Context context) {
        super(context);
        this.owner = owner;
    }
    
    @Override
    public final void onBitmapLoaded(Bitmap bitmap) {
        // The copy is ARGB_8888 so the clipped corners stay transparent; the corner radius is 10
        // pixels.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        
        Canvas canvas = new Canvas(newBitmap);
        Path clippingPath = new Path();
        RectF rect = new RectF(0, 0, width, height);
        clippingPath.addRoundRect(rect, 10, 10, Path.Direction.CW);
        canvas.clipPath(clippingPath);
        canvas.drawBitmap(bitmap, 0, 0, null);
        
        // The source bitmap is recycled once it is copied, so it cannot be used after this point;
        // only newBitmap goes on to the base class.
        bitmap.recycle();
        super.onBitmapLoaded(newBitmap);
    }
    
    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Nothing is requested while the owner's location is unset. Each size change builds a new
        // URL with the current size, e.g. a 600 by 300 view gives size=600x300.
        if (owner.location != null) {
            String mapUri = "http://maps.google.com/maps/api/staticmap?" +
                    "center=" + owner.location.latitude + "," + owner.location.longitude + "&" +
                    "zoom=16&" +
                    "size=" + w + "x" + h + "&" +
                    "sensor=false";
            System.out.println(mapUri);
            setImageURI(Uri.parse(mapUri));
        }
    }
}
