/*
 * Draws a round marker the width of the view: two static paints, shared by every instance and
 * built on the first onDraw, draw an outlined circle and then a filled circle of the same size
 * over it. The outline width is divided by the scale given to setScale, so a larger scale gives a
 * thinner stroke.
 */
package meridian.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A circular marker: a stroked outline over a translucent fill.
 */
public final class DotMarkerView extends View {

	/**
	 * These colors are read only when the shared paints are first built, so changing either one
	 * after any instance has drawn does not change the paints.
	 */
	static int strokeColor  = Color.parseColor("#9900AAFF");
	static int fillColor    = Color.parseColor("#3300AAFF");
    
    /**
     * The scale the view is drawn at. The stroke
     *  width is divided by it.
     */
    public float scale = 1;

	public DotMarkerView(Context context) {
		super(context);
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);

        // Both paints are created together on the first draw of any instance, so checking
        // strokePaint alone is enough.
        if (strokePaint == null) {
            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setColor(strokeColor);
            strokePaint.setStyle(Paint.Style.STROKE);

            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setColor(fillColor);
            fillPaint.setStyle(Paint.Style.FILL);
        }
		
		// This is set on every draw because the paint is shared and each view may hold its own
		// scale. For example, scale 2 gives a 1px stroke and scale 0.5 gives 4px.
		strokePaint.setStrokeWidth(2 * (1/scale));
		
        // The division is done on integers before the value becomes a float, so a 21px-wide view
        // gives 10. The width alone sets the centre and the radius, and the height is never read.
        float middle = (getWidth() / 2);
        
        canvas.drawCircle(middle, middle, middle, strokePaint);
		canvas.drawCircle(middle, middle, middle, fillPaint);
	}
    
    //--------------------------------------------------------------------------
	// Interface
	//--------------------------------------------------------------------------
	
    /**
     * Setter for the scale; zero falls back to 1
     */
	public final void setScale(float scale) {
	    this.scale = scale;
        // A zero scale would make the stroke width in onDraw infinite, so it is replaced by 1.
        if (this.scale == 0) this.scale = 1;
    }
    
    //--------------------------------------------------------------------------
	// Static
	//--------------------------------------------------------------------------
    
    static Paint strokePaint, fillPaint;
}
