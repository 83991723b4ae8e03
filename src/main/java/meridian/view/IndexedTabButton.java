/*
 * A bold, white-text button for one segment of a segmented control. Every segment except the first
 * paints a one-dp black divider along its left edge, so adjacent buttons are separated by a single
 * line.
 */
package meridian.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.widget.Button;

import meridian.widget.LayoutHelper;

public final class IndexedTabButton extends Button
{
    /**
     * Only its context is read here, to size the divider.
     */
    final SegmentedControl owner;
    
    private int dividerWidth;
    private Paint dividerPaint;
    private Rect dividerRect;
    
    private int index;
    
    public IndexedTabButton(SegmentedControl owner, Context context, String title, int index)
    {
        super(context);
        this.owner = owner;
        setText(title);
        setTypeface(getTypeface(), Typeface.BOLD);
        setTextColor(Color.WHITE);
        // A faint, semi-transparent dark shadow one pixel above the text.
        setShadowLayer(0.1f, 0.0f, -1.0f, 0x88000000);
        setTextSize(13.0f);
        
        //make layout helper to convert unit for one pixel.
        LayoutHelper layouter = new LayoutHelper(owner.context);
        dividerWidth = layouter.dpToPx(1.0f);
        
        this.index = index;
        
        dividerPaint = new Paint();
        dividerPaint.setColor(Color.BLACK);
        // Reused on every draw so that onDraw allocates nothing.
        dividerRect = new Rect();
    }
    
    /**
     * @return The index of this button in the tab list.
     */
    public int getIndex()
    {
        return this.index;
    }
    
    @Override
    protected final void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (index > 0) // Draw a divider on the left edge of the button.
        {
            // Spans the full height and dividerWidth pixels from the left edge. It is drawn after
            // the button's own content, so it stays on top.
            dividerRect.set(0, 0, dividerWidth, getHeight());
            canvas.drawRect(dividerRect, dividerPaint);
        }
    }
}
