/*
 * An image marker sized to its drawable's intrinsic size. Its map position comes from its public x
 * and y fields rather than from its view offsets. Through Positioned, it reports those fields and
 * a centre at half its layout size.
 */
package meridian.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import meridian.model.Positioned;
import meridian.app.DrawableIds;

/**
 * View placed at the user's map location.
 * 
 * It needs to have x and y.
 */
public final class LocationMarkerView extends ImageView implements Positioned
{
    /**
     * Both start at 0 and are read by getX and getY, which override View's versions of those
     * methods.
     */
    public float y;
    public float x;
    
    @SuppressWarnings("deprecation")
	public LocationMarkerView(Context context)
    {
        super(context);
        Drawable d = getResources().getDrawable(DrawableIds.mro_location_off);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(d.getIntrinsicWidth(), d.getIntrinsicHeight());
        setLayoutParams(params);
        setImageDrawable(d);
        
        y = 0.0f;
        x = 0.0f;
    }
    
    @Override
    public float getCenterX()
    {
        // Uses integer halving, so a 25 px width gives 12.
        return getLayoutParams().width / 2;
    }
    
    @Override
    public float getCenterY()
    {
        return getLayoutParams().height / 2;
    }
    
    @Override
    public float getX()
    {
        return this.x;
    }
    
    @Override
    public float getY()
    {
        return this.y;
    }
}
