/*
 * Draws one list row straight onto the canvas, with no child views. A square on the left holds the
 * place's theme header, followed by the shortened place name, an optional distance line in miles,
 * a disclosure arrow on the right, and top and bottom separator lines. The paints and the number
 * format are static and created on first use, so all rows share them and set their colors again on
 * each draw. setPlace must be called before the row is drawn. onSizeChanged sets the background
 * and arrow rectangles that onDraw fills.
 */
package meridian.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;

import java.text.DecimalFormat;

import meridian.analytics.ApiUrls;
import meridian.model.AppTheme;
import meridian.util.ImageCache;
import meridian.model.Site;
import meridian.util.BitmapLoadCallback;
import meridian.util.ColorUtils;
import meridian.util.AppConfig;
import meridian.widget.LayoutHelper;

public final class PlaceRowView extends View implements BitmapLoadCallback {
    /**
     * Static: every row shares these. The text sizes are read from AppConfig.density only once,
     * when the first row draws.
     */
    private static int padding = 8;
    private static DecimalFormat distanceFormat;
    private static Paint topPaint, bottomPaint;
    private static TextPaint distancePaint, titlePaint;
    
    /**
     * Only ViewMode.DISTANCE changes the drawing: it adds the distance line for nearby places.
     */
    private int style = ViewMode.DEFAULT;
    private Uri imageUri;
    private RectF circleRect = new RectF();
    private RectF iconRect = new RectF();
    private Rect backgroundRect = new Rect();
    private Rect topLineRect = new Rect(), bottomLineRect = new Rect();
    private Site place;
    private LayoutHelper scaler;
    
    public PlaceRowView(Context context) {
        super(context);
        // At most one decimal is shown: 3.0 formats as "3 mi" and 3.14 as "3.1 mi".
        if (distanceFormat == null) distanceFormat = new DecimalFormat("#.# mi");
        scaler = new LayoutHelper(context);
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, scaler.dpToPx(50)));
    }
    
    private boolean isNearby() {
        // place.distance is in meters, so the limit works out to 3,218,688; a distance exactly at
        // that value is not nearby.
        return place.distance < 2000 * 1609.344; // 2000 miles in meters
    }
    
    @Override public final void onLoadFailed() {}
    @Override public final void onBitmapLoaded(Bitmap bitmap) { invalidate(); }
    
    @Override
    protected final void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }
    
    @Override
    protected final void onDraw(Canvas c) {
        super.onDraw(c);
        
        AppTheme ctx = AppTheme.getInstance(getContext());
        
        if (titlePaint == null) {
            titlePaint = new TextPaint();
            titlePaint.setTextSize(16 * AppConfig.density);
            titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
            
            distancePaint = new TextPaint();
            distancePaint.setTextSize(14 * AppConfig.density);
            
            topPaint = new Paint();
            bottomPaint = new Paint();
        }
        
        boolean isSelected = isPressed();
        
        int halfPadding = padding / 2;
        // A square inset by half the padding on each side: with height 100 and padding 8 it is (4,
        // 4, 96, 96).
        circleRect.set(halfPadding, halfPadding, getHeight() - halfPadding, getHeight() - halfPadding);
        // ascent is negative, so this gives the glyph height above the baseline less the descent,
        // e.g. ascent -15 and descent 4 give 11. Adding half of it to the row's midpoint centers
        // the title's baseline.
        float textHeight = Math.abs(titlePaint.getFontMetrics().descent + titlePaint.getFontMetrics().ascent);
        float titleX = circleRect.width() + 20;
        float titleY = getHeight() / 2 + textHeight / 2;
        // The space left for the title after the circle, the 20-pixel gap, two paddings and the
        // arrow; the name is cut with an ellipsis to fit it.
        float titleWidth = getWidth() - titleX - padding * 2 - ctx.disclosureBitmap.getWidth();
        
        if (style == ViewMode.DISTANCE && isNearby()) {
            // When a distance line follows, the title moves up one text height. E.g. row height
            // 100 and textHeight 12: the baseline goes from 56 to 44, and the distance baseline at
            // 568 becomes 44 + 30 = 74.
            titleY = titleY - textHeight;
        }
        
        if (isSelected) {
            // backgroundRect is set in onSizeChanged; drawing before the first size change would
            // use an empty rectangle.
            c.drawBitmap(ctx.selectedItemBitmap, null, backgroundRect, null);
        } else {
            c.drawPaint(ctx.rowPaint);
        }
        
        // place is used without a null check, so setPlace must have run first.
        place.theme.drawHeader(c, circleRect, this);
        
        // Draw text
        int unselectedColor = Color.parseColor("#596C7C");
        int textColor = isSelected ? Color.WHITE : unselectedColor;
        int shadowColor = isSelected ? Color.BLACK : Color.WHITE;
        titlePaint.setColor(textColor);
        titlePaint.setShadowLayer(1, 0, isSelected ? -1 : 1, shadowColor);
        String title = (String) TextUtils.ellipsize(place.name, titlePaint, titleWidth, TextUtils.TruncateAt.END);
        c.drawText(title, titleX, titleY, titlePaint);
        
        if (style == ViewMode.DISTANCE) {
            if (isNearby()) {
                titleY = titleY + (18 + textHeight);
                textColor = isSelected ? Color.WHITE : Color.BLACK;
                shadowColor = isSelected ? Color.BLACK : Color.WHITE;
                distancePaint.setColor(textColor);
                distancePaint.setShadowLayer(1, 0, isSelected ? -1 : 1, shadowColor);
                distancePaint.setTypeface(Typeface.DEFAULT_BOLD);
                // Meters to miles.
                double miles = place.distance * 0.000621371192;
                String mileAmount = distanceFormat.format(miles);
                c.drawText(mileAmount, titleX, titleY, distancePaint);
            }
        }
        
        // Draw disclosure indicator
        c.drawBitmap(ctx.disclosureBitmap, null, iconRect, isSelected ? ctx.whiteIconPaint : ctx.iconPaint);
        
        // The separators are one dp tall and are drawn only when the row is not pressed, so the
        // pressed background shows without lines.
        topLineRect.set(0, 0, getWidth(), scaler.dpToPx(1.0f));
        bottomLineRect.set(0, getHeight() - scaler.dpToPx(1.0f), getWidth(), getHeight());
        
        if (!isSelected) {
            topPaint.setColor(ColorUtils.gray(1, 1.0f));
            bottomPaint.setColor(ColorUtils.gray(0, 0.075f));
            c.drawRect(topLineRect, topPaint);
            c.drawRect(bottomLineRect, bottomPaint);
        }
    }
    
    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        backgroundRect.set(0, 0, w, h);
        
        Bitmap disclosureIndicator = AppTheme.getInstance(getContext()).disclosureBitmap;
        // The arrow is right-aligned 10 pixels from the edge and centered vertically; the int
        // division can leave it half a pixel high.
        float x1 = w - 10 - disclosureIndicator.getWidth();
        float y1 = (h - disclosureIndicator.getHeight()) / 2;
        float x2 = x1 + disclosureIndicator.getWidth();
        float y2 = y1 + disclosureIndicator.getHeight();
        iconRect.set(x1, y1, x2, y2);
    }
    
    public final void setPlace(Site place) {
        // Cancels any pending load for the uri stored from the previous place before it is
        // replaced; on the first call that uri is still null.
        ImageCache.getInstance(getContext()).cancelLoad(imageUri);
        
        this.place = place;
        String url = place.theme.logoUrl;
        
        if (url != null && url.length() > 0) {
            // A null or empty logo URL leaves imageUri null; otherwise the URL is requested at
            // size 200.
            this.imageUri = ApiUrls.getImageUri(url, 200);
        } else {
            this.imageUri = null;
        }
    }
    
    public final void setStyle(int style) {
        this.style = style;
    }
}
