/*
 * A fixed-size image bubble that shows a destination's picture, or a theme-tinted generic icon,
 * and reports the destination's coordinates and a fixed anchor point through Positioned.
 * setDestination picks the image: a sized remote URI when the placemark has an image URL, else the
 * default drawable built in the constructor, else nothing. onDraw clips drawing to the padded
 * content box, paints a grey backdrop under the image and outlines the box.
 */
package meridian.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import meridian.analytics.ApiUrls;
import meridian.model.AppConfig;
import meridian.model.AppTheme;
import meridian.model.Placemark2;
import meridian.model.Positioned;
import meridian.app.DrawableIds;
import meridian.util.ResourceUtils;

public final class PopupPointerImageView extends UriImageView implements Positioned
{
    /**
     * The anchor offset within the view, set once in the constructor.
     */
    private PointF centerPoint;
    
    /**
     * When false, a null destination or one without an image leaves the bubble empty instead of
     * showing the default icon.
     */
    public boolean useDefaultImage = true;
    
    /** Kept on screen for the whole step rather than only while the destination has a description. */
    public boolean alwaysShown;
    
    private Paint borderPaint;
    
    /**
     * Built in the constructor: the generic icon on a square filled with the title colour.
     */
    public Drawable defaultDrawable = null;
    
    private Rect clipRect;
    
    public PopupPointerImageView(Context context)
    {
        super(context, null);
        
        // 73 by 85 dp. The anchor set below uses the same 73 dp width.
        ViewGroup.LayoutParams lpgvParams = new ViewGroup.LayoutParams(meridian.util.AppConfig.dpToPx(73), meridian.util.AppConfig.dpToPx(85));
        this.setLayoutParams(lpgvParams);
        
        this.setBackgroundResource(DrawableIds.mro_popup_pointer_button);
        
        Bitmap defaultIcon = ResourceUtils.loadIconBitmap(this.getContext(), "generic");
        AppTheme theme = AppConfig.getInstance().theme;
        
        int width = defaultIcon.getWidth();
        int height = defaultIcon.getHeight();
        
        Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Bitmap bitmap1 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Bitmap bitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas1 = new Canvas(bitmap1);
        Canvas canvas2 = new Canvas(bitmap2);
        
        // Fill the background.
        canvas1.drawColor(theme.titleColor);
        
        // Draw shadow.
        imagePaint.setShadowLayer(1.0f, 0.0f, 2.0f, Color.BLACK);
        // bitmap2 first holds the icon with a black shadow. That is then composited onto the
        // filled bitmap1, with the shadow turned off.
        canvas2.drawBitmap(defaultIcon, 0, 0, imagePaint);
        imagePaint.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
        canvas1.drawBitmap(bitmap2, 0, 0, imagePaint);
        
        // Draw icon.
        canvas2.drawColor(Color.TRANSPARENT);
        canvas2.drawBitmap(defaultIcon, 0, 0, imagePaint);
        // SRC_IN keeps the gradient rectangle only where bitmap2 already has alpha. This recolours
        // those pixels with a primary-to-secondary gradient running from top-left to bottom-right.
        imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        imagePaint.setShader(new LinearGradient(0, 0, width, height, theme.primaryColor, theme.secondaryColor, Shader.TileMode.CLAMP));
        imagePaint.setAntiAlias(true);
        canvas2.drawRect(0, 0, width, height, imagePaint);
        
        // Draw icon into bubble.
        canvas1.drawBitmap(bitmap2, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        
        // bitmap2 is only scratch space and is freed once copied. bitmap1 stays in use by
        // defaultDrawable.
        bitmap2.recycle();
        
        this.defaultDrawable = new BitmapDrawable(this.getResources(), bitmap1);
        
        // 8 dp on three sides and 22 dp at the bottom; onDraw clips to the box inside this
        // padding.
        this.setPadding(meridian.util.AppConfig.dpToPx(8), meridian.util.AppConfig.dpToPx(8), meridian.util.AppConfig.dpToPx(8), meridian.util.AppConfig.dpToPx(22));
        this.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.setFocusable(true);
        this.setClickable(true);
        
        // The anchor is half the width across and 101 dp down, which is 16 dp below the 85 dp
        // bottom edge.
        if (this.centerPoint == null)
            this.centerPoint = new PointF(meridian.util.AppConfig.dpToPx(73) / 2, meridian.util.AppConfig.dpToPx(101));
        
        this.borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A translucent black line one density unit wide, which is one dp.
        this.borderPaint.setColor(0x32000000);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeWidth(meridian.util.AppConfig.density);
        
        this.clipRect = new Rect();
    }
    
    private Placemark2 destination;
    
    @Override
    public float getCenterX()
    {
        return this.centerPoint.x;
    }
    
    @Override
    public float getCenterY()
    {
        return this.centerPoint.y;
    }
    
    public Placemark2 getDestination()
    {
        return this.destination;
    }
    
    @Override
    public float getX()
    {
        // Without a destination, the reported position is the origin.
        return this.destination != null ? this.destination.x : 0;
    }
    
    @Override
    public float getY()
    {
        return this.destination != null ? this.destination.y : 0;
    }
    
    @Override
    protected final void onDraw(Canvas canvas)
    {
        // The box is in view-local coordinates: right minus left is the width, so the box is the
        // view minus its padding.
        this.clipRect.set(this.getPaddingLeft(), this.getPaddingTop(), this.getRight() - this.getLeft() - this.getPaddingRight(), this.getBottom() - this.getTop() - this.getPaddingBottom());
        
        canvas.save();
        canvas.clipRect(this.clipRect);
        // The grey backdrop shows wherever the image leaves gaps or has not loaded yet.
        canvas.drawColor(0xFFCCCCCC);
        super.onDraw(canvas);
        canvas.drawRect(this.clipRect, this.borderPaint);
        canvas.restore();
    }
    
    public void setDestination(Placemark2 placemark)
    {
        this.destination = placemark;
        
        // Before layout the height is 0, so 30 is requested instead. After layout, the image is
        // requested at the view height.
        if (placemark != null && placemark.imageUrl != null && placemark.imageUrl.length() > 0)
            this.setImageURI(ApiUrls.getSizedUri(placemark.imageUrl, this.getHeight() == 0 ? 30 : this.getHeight()));
        else if (this.useDefaultImage)
            this.setImageDrawable(this.defaultDrawable);
        else
            this.setImageDrawable(null);
    }
}
