/*
 * Caps the size this FrameLayout is measured at by shrinking incoming measure spec sizes to set
 * maxima, keeping each spec's mode.
 */
package meridian.widget;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A FrameLayout which allows specifying its max width/height.
 */
public final class MaxSizeFrameLayout extends FrameLayout
{
	private int maxWidth = -1;
    private int maxHeight = -1;
    
	public MaxSizeFrameLayout(Context context)
	{
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// For example, a max of 300 turns AT_MOST 500 into AT_MOST 300. A spec already at or under
		// the max, including an UNSPECIFIED one of size 0, is left alone.
		if (maxWidth > 0 && maxWidth < width)
		{
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec));
		}

		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (maxHeight > 0 && maxHeight < height)
		{
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.getMode(heightMeasureSpec));
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public void setMaxHeight(int px)
	{
		// Zero or negative values turn the limit off.
		maxHeight = px > 0 ? px : -1;
	}

	public void setMaxWidth(int px)
	{
		maxWidth = px > 0 ? px : -1;
	}
}
