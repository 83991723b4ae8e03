/*
 * Draws a fixed-size image button made of a style drawable, with an optional red circular badge
 * holding short text in its top-right corner. setStyle picks the drawable from the style number
 * and the current theme, sizes the layout params to fit it, and then rebuilds the badge text
 * layout through setBadgeText. onDraw paints only from the drawable and the layout that those two
 * methods leave behind. The text layout is built only once a drawable exists, so text set before
 * setStyle appears only after setStyle runs.
 */
package meridian.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;

import meridian.model.AppConfig;
import meridian.model.AppTheme;
import meridian.app.DrawableIds;

public final class BadgeButton extends Button
{
    /**
     * setBadgeText builds no text layout while this is null.
     */
    private Drawable badgeBackground;
    
    /**
     * Reused on every draw. onDraw resets its colour and style twice per frame, first for the
     * outline and then for the fill, so the order of those settings matters.
     */
    private final Paint badgePaint = new Paint();
    
    /**
     * Null when there is no badge text or no drawable yet. onDraw may widen it.
     */
    private DynamicLayout badgeLayout;
    /**
     * Kept even when no layout could be built, so setStyle can rebuild the badge from it later.
     * Empty strings are stored as null.
     */
    String badgeText = null;
    
    /**
     * Taken from the shared config when one exists, else a default theme. setStyle fetches it
     * again, so a later theme change shows only after setStyle.
     */
    AppTheme theme = (AppConfig.getInstance() != null ? AppConfig.getInstance().theme : new AppTheme());
    
    /**
     * Note that onDraw draws no background or badge until setStyle has set badgeBackground.
     */
    int styleId = 2;
    
    public BadgeButton(Context context)
    {
        super(context);
        
        // Clears the stock button background so that only the drawable painted in onDraw is
        // visible.
        this.setBackground(null);
    }
    
    @Override
    protected final void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        if (badgeBackground == null)
            return;
        
        canvas.save();
        
        // A 2 dp outline width and a 3 dp inset of the badge from the top and right edges,
        // converted to pixels for the screen density.
        int strokeWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, this.getResources().getDisplayMetrics());
        int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, this.getResources().getDisplayMetrics());
        
        int bgWidth = badgeBackground.getMinimumWidth();
        int bgHeight = badgeBackground.getMinimumHeight();
        int bgSize = Math.max(bgWidth, bgHeight);
        
        // Shifts the drawable down by 30% of its larger side. For example, a 40x30 drawable gives
        // ceil(12.0) = 12 px, which matches the extra height setStyle adds to the layout params.
        canvas.translate(0, (int)Math.ceil(bgSize * 0.3));
        
        badgeBackground.setBounds(0, 0, bgWidth, bgHeight);
        badgeBackground.draw(canvas);
        
        // Restored before the badge is drawn, so the badge uses unshifted view coordinates.
        canvas.restore();
        
        if (this.badgeLayout != null)
        {
            // A zero-width layout is widened to 30% of the view width; for example, a view 100 px
            // wide gives 30 px.
            if (this.badgeLayout.getWidth() == 0)
                this.badgeLayout.increaseWidthTo((int)Math.ceil(this.getWidth() * 0.3));
            
            badgePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            // The outline contrasts with the inner theme colour: white on dark, black on light.
            badgePaint.setColor(theme.isInnerDark() ? Color.WHITE : Color.BLACK);
            badgePaint.setStrokeWidth(strokeWidth);
            badgePaint.setStyle(Paint.Style.STROKE);
            
            // Half the larger layout side plus half the stroke. For example, a 20x16 layout with a
            // 4 px stroke gives 10 + 2 = 12.
            int radius = Math.max(badgeLayout.getHeight(), badgeLayout.getWidth()) / 2 + (strokeWidth / 2);
            
            // The outline circle sits stroke-width in from the right and top, one pixel smaller
            // than the fill. The red fill is then drawn over it at the padding inset with the full
            // radius.
            canvas.drawCircle(this.getWidth() - badgeLayout.getWidth() / 2 - strokeWidth, strokeWidth + badgeLayout.getHeight() / 2, radius - 1, badgePaint);
            
            badgePaint.setColor(Color.RED);
            badgePaint.setStyle(Paint.Style.FILL);
            
            canvas.drawCircle(this.getWidth() - badgeLayout.getWidth() / 2 - padding, badgeLayout.getHeight() / 2 + padding, radius, badgePaint);
            
            canvas.save();
            // Moves the origin to the fill circle's centre x, at the top inset, before drawing the
            // text layout.
            canvas.translate(this.getWidth() - badgeLayout.getWidth() / 2 - padding, padding);
            badgeLayout.draw(canvas);
            canvas.restore();
        }
    }
    
    @SuppressWarnings("deprecation")
	@Override
    public final void setBackground(Drawable background)
    {
        // setBackground exists only from API 16, so older versions fall back to
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16)
            this.setBackgroundDrawable(background);
        else
            super.setBackground(background);
    }
    
    public final void setBadgeText(String badgeText)
    {
        this.badgeText = (badgeText == null || badgeText.length() < 1) ? null : badgeText;
        
        // The layout is built only once setStyle has supplied a drawable. Otherwise it is cleared,
        // and setStyle rebuilds it from the kept text.
        if (this.badgeText != null && this.theme != null && this.badgeBackground != null)
        {
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, this.getResources().getDisplayMetrics()));
            textPaint.setFakeBoldText(true);
            
            float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, this.getResources().getDisplayMetrics());
            
            // The layout width is the measured width of the white, bold 12 dp text plus a 2 dp
            // margin, rounded up.
            float textWidth = textPaint.measureText(badgeText) + margin;
            
            // Uses a spacing multiplier of 1.0, no extra line spacing and no font padding.
            this.badgeLayout = new DynamicLayout(this.badgeText, textPaint, (int)Math.ceil(textWidth), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        }
        else
        {
            this.badgeLayout = null;
        }
        
        // Repaints so the new or removed badge shows.
        this.invalidate();
    }
    
    public final void setStyle(int badgeStyle)
    {
        // Refreshes the theme so that the default drawable and the outline colour follow the
        // current config.
        this.theme = AppConfig.getInstance() != null ? AppConfig.getInstance().theme : new AppTheme();
        this.badgeBackground = null;
        
        // Styles 4 and 3 pick fixed drawables. Any other value, including the field default 2,
        // picks the light drawable on dark themes and the dark one on light themes.
        switch (badgeStyle)
        {
	        case 4:
	            this.badgeBackground = this.getResources().getDrawable(DrawableIds.mro_inbox_smoky);
	            break;
	        
	        case 3:
	            this.badgeBackground = this.getResources().getDrawable(DrawableIds.mro_inbox_frosted);
	            break;
	        
	        default:
	            this.badgeBackground = this.getResources().getDrawable(theme.isInnerDark() ? DrawableIds.mro_inbox_light : DrawableIds.mro_inbox_dark);
	            break;
        }
        
        // The layout params must already be set, because they are changed in place here.
        ViewGroup.LayoutParams lp = this.getLayoutParams();
        
        // b is the same 30% downward shift that onDraw applies, and it is added to both
        // dimensions. For example, a 40x30 drawable gives b = 12 and params of 52x42.
        int b = (int)Math.ceil(Math.max(this.badgeBackground.getMinimumWidth(), this.badgeBackground.getMinimumHeight()) * .3);
        
        lp.width = b + this.badgeBackground.getMinimumWidth();
        lp.height = b  + this.badgeBackground.getMinimumHeight();
        
        this.setLayoutParams(lp);
        
        // Update the style text.
        this.setBadgeText(this.badgeText);
    }
}
