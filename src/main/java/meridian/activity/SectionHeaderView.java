/*
 * Draws one section header row as a fixed-height view that paints its text field over the theme's
 * header background. The bold, white, shadowed paint is stored on the app theme. The first header
 * constructed creates it, and later headers share that same paint. The row height comes from the
 * paint's font metrics plus padding.
 */
package meridian.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;

import meridian.model.AppConfig;
import meridian.model.AppTheme;

@SuppressLint("NewApi")
final class SectionHeaderView extends View
{
	public SectionHeaderView(ListViewFragment host, Context context)
	{
		super(context);
		this.host = host;
		
		// The header paint is shared through the theme and created once.
		AppTheme theme = AppConfig.getInstance().theme;
		if(theme.dividerPaint == null)
		{
			theme.dividerPaint = new Paint();
			theme.dividerPaint.setStyle(Paint.Style.FILL);
			theme.dividerPaint.setTextSize((float)15 * meridian.util.AppConfig.density);
			theme.dividerPaint.setTypeface(Typeface.DEFAULT_BOLD);
			theme.dividerPaint.setColor(Color.WHITE);
			theme.dividerPaint.setShadowLayer(1.0f, 0.0f, 1.0f, Color.argb(127, 0, 0, 0));
		}
		this.paint = theme.dividerPaint;
		// padding starts at 4 dp and is converted to pixels, which gives 8 px at a display density
		// of 2.
		this.padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.padding, context.getResources().getDisplayMetrics());
		
		// The height is the ascent magnitude plus the descent plus the padding, rounded to an int,
		// and it replaces the default of 46.
		this.textHeight = Math.round(-(this.paint.getFontMetrics().ascent) + (this.paint.getFontMetrics().descent) + this.padding);
		this.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, this.textHeight));
		
		// setBackground is only available from API 16, so older devices use the older setter; the
		// SuppressLint annotation covers this branch.
		if(android.os.Build.VERSION.SDK_INT < 16)
		{
			this.setBackgroundDrawable(AppConfig.getInstance().theme.getHeaderDrawable());
		}
		else
		{
			this.setBackground(AppConfig.getInstance().theme.getHeaderDrawable());
		}
	}
	@Override
	protected final void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if((this.text) != null)
		{
			// The x position is the full padding, and the baseline sits half the padding plus the
			// ascent below the top, so the glyph tops start padding/2 down.
			canvas.drawText(this.text, this.padding, this.padding / 2 - (this.paint.getFontMetrics().ascent), this.paint);
		}
	}
	
	final ListViewFragment host;
	private final Paint paint;
	public String text;
	private int textHeight = 46;
	private float padding = 4;
}
