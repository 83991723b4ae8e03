/*
 * Builds a place detail card. A themed header is drawn straight onto the canvas, with the title
 * below it and a favorite toggle in the top-right corner. Under the title a scrolling column holds
 * a launch button, a static map preview with a pin, the address and two grouped action buttons.
 * setTheme must run before the first draw, because onDraw paints the header with the stored theme
 * into mapRect, and onSizeChanged computes mapRect from the width. The location field feeds
 * RoundedMapImageView, which asks for the map image when it gets its size. Scrolling fades in a
 * shadow under the title.
 */
package meridian.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import meridian.model.AppTheme;
import meridian.support.ObservableScrollView;
import meridian.support.ScrollViewListener;
import meridian.util.BitmapLoadCallback;
import meridian.util.ColorUtils;
import meridian.view.ColorTint;
import meridian.view.UriImageView;
import meridian.widget.LayoutHelper;
import meridian.widget.MaxSizeFrameLayout;

@SuppressLint("NewApi")
public final class PlaceCardView2 extends RelativeLayout implements ScrollViewListener, BitmapLoadCallback {
    /**
     * Read by RoundedMapImageView.onSizeChanged; it has to be set before the map image is sized,
     * or no map URL is built.
     */
    LatLng location;
    /**
     * Created in onSizeChanged and passed to the theme in onDraw; it is null until the view has
     * been sized.
     */
    private RectF mapRect;
    private LayoutHelper scaler;
    /**
     * Set only by setTheme; onDraw calls through it without a null check.
     */
    private AppTheme theme;
    
    private Button directionsButton, faveButton, launchButton, mapButton, phoneButton;
    private ImageView mapPin, scrollShadow;
    private MaxSizeFrameLayout mapContainer;
    private RoundedMapImageView mapImage;
    private TextView addressView, titleView;
    /**
     * The default of 12 is replaced in the constructor by the pixel value from dpToPx(12).
     */
    private float cornerRadius = 12;
    /**
     * mapTopOffset is passed to dpToPx both for the title margin and for the header square.
     * titleId and scrollId are the view ids that the RelativeLayout rules below use to place views
     * against the title and the scroll view.
     */
    private int mapTopOffset = 60, titleId = 1, scrollId = 2;
    
    @SuppressWarnings("deprecation")
    public PlaceCardView2(Context context) {
        super(context);
        scaler = new LayoutHelper(context);
        cornerRadius = scaler.dpToPx(12);
        
        // The cast requires getPageTexture to return a BitmapDrawable. A new drawable is then
        // wrapped around its bitmap, so the REPEAT tile mode is set on this view's own drawable,
        // not on the one the theme returned.
        BitmapDrawable background = (BitmapDrawable) AppTheme.getInstance(context).getPageTexture();
        background = new BitmapDrawable(background.getBitmap());
        background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(background);
        } else {
            setBackground(background);
        }
        
        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setTextColor(Color.BLACK);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setShadowLayer(0.5f, 0, 2, Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
        titleView.setId(titleId);
        RelativeLayout.LayoutParams params = scaler.relativeParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue());
        // Header bottom = cornerRadius + mapDiameter, with the same dpToPx(mapTopOffset) value
        // used in onSizeChanged, so the title starts exactly under the drawn header. E.g. with
        // dpToPx(60)=120 and cornerRadius 24, the margin is 144, matching mapRect.bottom.
        params.topMargin = (int) (scaler.dpToPx(mapTopOffset) + cornerRadius);
        titleView.setLayoutParams(params);
        
        faveButton = new Button(context);
        Drawable faveStateOn = getResources().getDrawable(R.drawable.location_favorite);
        Drawable faveStateOff = getResources().getDrawable(R.drawable.location_unfavorite);
        StateListDrawable faveDrawable = new StateListDrawable();
        // Pressed or selected shows the favorite image and any other state shows the unfavorite
        // one, so the selected flag of the button returned by getFaveButton controls which one
        // appears.
        faveDrawable.addState(PRESSED_ENABLED_STATE_SET, faveStateOn);
        faveDrawable.addState(ENABLED_SELECTED_STATE_SET, faveStateOn);
        faveDrawable.addState(EMPTY_STATE_SET, faveStateOff);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            faveButton.setBackgroundDrawable(faveDrawable);
        } else {
            faveButton.setBackground(faveDrawable);
        }
        params = scaler.relativeParams(25, 24);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(0, 20, 20, 0);
        faveButton.setLayoutParams(params);
        
        ObservableScrollView rootView = new ObservableScrollView(context);
        params = scaler.relativeParams(LayoutHelper.matchParentValue(), LayoutHelper.matchParentValue());
        // The scroll view fills the space from below the title down to the bottom and across the
        // full width; it needs the title's id set above so the BELOW rule can find the title.
        params.addRule(RelativeLayout.BELOW, titleId);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.topMargin = 15;
        rootView.setLayoutParams(params);
        rootView.setId(scrollId);
        // Registers this card so that scrolling calls onScrollChanged, which sets the shadow's
        // opacity.
        rootView.setScrollViewListener(this);
        
        scrollShadow = new ImageView(context);
        scrollShadow.setImageDrawable(getResources().getDrawable(R.drawable.location_scroll_shadow));
        // The shadow starts fully transparent. It is aligned to the scroll view's top, and the -1
        // margin lifts it one pixel over that edge.
        scrollShadow.setAlpha(0);
        params = scaler.relativeParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue());
        params.addRule(RelativeLayout.ALIGN_TOP, scrollId);
        params.topMargin = -1;
        scrollShadow.setLayoutParams(params);
        
        LinearLayout contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setPadding(20, 0, 20, 10);
        contentView.setLayoutParams(scaler.frameParams(LayoutHelper.matchParentValue(), LayoutHelper.matchParentValue()));
        
        launchButton = new Button(context);
        launchButton.setText(R.string.launch_button_text);
        launchButton.setTextSize(18);
        launchButton.setTypeface(Typeface.DEFAULT_BOLD);
        launchButton.setTextColor(AppTheme.getInstance(context).primaryColor);
        launchButton.setShadowLayer(0.5f, 0, 2, Color.WHITE);
        Drawable buttonBackground = getResources().getDrawable(R.drawable.btn_select_location);
        // Height 58 and margins 30 are passed as they stand, with no dp conversion; whether
        // LayoutHelper scales them is not visible here.
        LinearLayout.LayoutParams linearParams = scaler.linearParams(LayoutHelper.matchParentValue(), 58, 0);
        linearParams.setMargins(0, 30, 0, 30);
        launchButton.setLayoutParams(linearParams);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            launchButton.setBackgroundDrawable(buttonBackground);
        } else {
            launchButton.setBackground(buttonBackground);
        }
        
        mapContainer = new MaxSizeFrameLayout(context);
        // The map caps its width at 640 and is centered, so on wide screens it does not stretch to
        // the full content width.
        mapContainer.setMaxWidth(640);
        linearParams = scaler.linearParams(LayoutHelper.matchParentValue(), 150, 0);
        linearParams.setMargins(0, 0, 0, 10);
        linearParams.gravity = Gravity.CENTER;
        mapContainer.setLayoutParams(linearParams);
        
        mapButton = new Button(context);
        // Eight radii are x/y pairs for the four corners, all 10. There is no EMPTY_STATE_SET
        // entry, so the button has no background at rest, and the map under it shows through until
        // it is pressed or selected.
        RoundRectShape shape = new RoundRectShape(new float[] {10, 10, 10, 10, 10, 10, 10, 10}, null, null);
        ShapeDrawable drawable = new ShapeDrawable(shape);
        drawable.getPaint().setColor(ColorUtils.gray(0, 0.2f));
        StateListDrawable shapeStates = new StateListDrawable();
        shapeStates.addState(PRESSED_ENABLED_STATE_SET, drawable);
        shapeStates.addState(ENABLED_SELECTED_STATE_SET, drawable);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mapButton.setBackgroundDrawable(shapeStates);
        } else {
            mapButton.setBackground(shapeStates);
        }
        mapButton.setLayoutParams(scaler.frameParams(LayoutHelper.matchParentValue(), LayoutHelper.matchParentValue()));
        
        mapImage = new RoundedMapImageView(this, context);
        mapImage.setLayoutParams(scaler.frameParams(LayoutHelper.matchParentValue(), LayoutHelper.matchParentValue()));
        ((FrameLayout.LayoutParams) mapImage.getLayoutParams()).setMargins(scaler.dpToPx(1), scaler.dpToPx(8), scaler.dpToPx(1), scaler.dpToPx(10));
        
        mapPin = new ImageView(context);
        Drawable pin = getResources().getDrawable(R.drawable.location_map_pin);
        FrameLayout.LayoutParams frameParams = scaler.frameParams(LayoutHelper.wrapContentValue(), LayoutHelper.wrapContentValue());
        frameParams.gravity = Gravity.CENTER;
        // With CENTER gravity, FrameLayout moves a child up by its bottom margin, so half the
        // pin's height puts the pin's bottom edge on the container's center. E.g. a pin 40 high
        // gets margin 20 and spans center-40 to center.
        frameParams.bottomMargin = pin.getIntrinsicHeight() / 2;
        mapPin.setImageDrawable(pin);
        mapPin.setLayoutParams(frameParams);
        
        ImageView mapPinShadow = new ImageView(context);
        mapPinShadow.setImageDrawable(getResources().getDrawable(R.drawable.location_map_pin_shadow));
        frameParams = scaler.frameParams(LayoutHelper.wrapContentValue(), LayoutHelper.wrapContentValue());
        frameParams.gravity = Gravity.CENTER;
        // With center gravity these margins move the shadow 13 dp up and 20 dp right of center, so
        // it sits beside the pin's tip, not under its middle.
        frameParams.bottomMargin = scaler.dpToPx(13);
        frameParams.leftMargin = scaler.dpToPx(20);
        mapPinShadow.setLayoutParams(frameParams);

        View mapBorder = new View(context);
        Drawable border = getResources().getDrawable(R.drawable.location_map_frame);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mapBorder.setBackgroundDrawable(border);
        } else {
            mapBorder.setBackground(border);
        }
        mapBorder.setLayoutParams(scaler.frameParams(LayoutHelper.matchParentValue(), LayoutHelper.matchParentValue()));
        
        // Children added later draw on top: map image, press overlay button, frame border, pin
        // shadow, then the pin. The overlay has to stay above the image for the press tint to
        // show.
        mapContainer.addView(mapImage);
        mapContainer.addView(mapButton);
        mapContainer.addView(mapBorder);
        mapContainer.addView(mapPinShadow);
        mapContainer.addView(mapPin);
        
        addressView = new TextView(context);
        addressView.setTextSize(15);
        addressView.setTextColor(Color.BLACK);
        addressView.setGravity(Gravity.CENTER);
        linearParams = scaler.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue(), 0);
        linearParams.setMargins(0, scaler.dpToPx(10), 0, scaler.dpToPx(10));
        addressView.setLayoutParams(linearParams);
        
        // One params object is given to both grouped buttons, so changing its margins changes the
        // layout of both.
        linearParams = scaler.linearParams(LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue(), 0);
        linearParams.setMargins(0, scaler.dpToPx(10), 0, scaler.dpToPx(20));
        
        directionsButton = new GroupedButton(this, context);
        directionsButton.setLayoutParams(linearParams);
        directionsButton.setText(R.string.place_driving_directions);
        AppTheme directionsTheme = AppTheme.getInstance(context);
        // Icons are loaded lazily and cached on the theme
        if (directionsTheme.directionsIcon == null) {
            directionsTheme.directionsIcon = directionsTheme.loadIcon(meridian.lib.R.drawable.mro_cell_icon_directions);
        }
        directionsButton.setCompoundDrawablesWithIntrinsicBounds(directionsTheme.directionsIcon, null, null, null);
        
        phoneButton = new GroupedButton(this, context);
        phoneButton.setLayoutParams(linearParams);
        // The phone icon uses the same lazy per-theme cache as the directions icon; the phone
        // button gets no text here.
        AppTheme phoneTheme = AppTheme.getInstance(context);
        if (phoneTheme.phoneIcon == null) {
            phoneTheme.phoneIcon = phoneTheme.loadIcon(meridian.lib.R.drawable.mro_cell_icon_phone);
        }
        phoneButton.setCompoundDrawablesWithIntrinsicBounds(phoneTheme.phoneIcon, null, null, null);
        
        contentView.addView(launchButton);
        contentView.addView(mapContainer);
        contentView.addView(addressView);
        contentView.addView(directionsButton);
        contentView.addView(phoneButton);
        
        rootView.addView(contentView);
        
        // scrollShadow is added after rootView so it draws over the scrolled content.
        addView(titleView);
        addView(faveButton);
        addView(rootView);
        addView(scrollShadow);
    }
    
    /**
     * The bitmap is ignored; only a redraw is requested.
     */
    @Override public final void onBitmapLoaded(Bitmap bitmap) {
        invalidate();
    }
    
    @Override
    public final void onScrollChanged(int y) {
        if (y > 0) {
            int alpha = 10 * y;
            alpha = Math.min(Math.round(alpha), 255);
            scrollShadow.setAlpha(alpha);
        } else {
            scrollShadow.setAlpha(0);
        }
    }

    @Override public final void onLoadFailed() {}
    public final TextView getAddressView () { return addressView; }
    public final Button getDirectionsButton() { return directionsButton; }
    public final Button getFaveButton() { return faveButton; }
    public final Button getLaunchButton() { return launchButton; }
    public final Button getMapButton() { return mapButton; }
    public final UriImageView getMapImage() { return mapImage; }
    public final Button getPhoneButton() { return phoneButton; }
    public final TextView getTitleView() { return titleView; }
    
    @Override
    protected final void onDraw(Canvas canvas) {
        // Setting a background in the constructor lets this layout run onDraw. The header is
        // painted here before the child views draw, so children appear over it.
        super.onDraw(canvas);
        theme.drawHeader(canvas, mapRect, this);
    }
    
    @Override
    protected final void onSizeChanged(int width, int height, int oldw, int oldh) {
        // mapRect is a square of side mapDiameter, centered across the width, with its top at
        // cornerRadius. E.g. width 480, mapDiameter 120, cornerRadius 24 gives (180, 24, 300,
        // 144). Integer halving drops a pixel when mapDiameter is odd.
        int mapDiameter = scaler.dpToPx(mapTopOffset);
        int center = width / 2;
        mapRect = new RectF(center - mapDiameter / 2, cornerRadius, center + mapDiameter / 2, cornerRadius + mapDiameter);
        
        super.onSizeChanged(width, height, oldw, oldh);
    }
    
    @SuppressWarnings("deprecation")
    public final void setTheme(AppTheme theme) {
        // The theme is stored for onDraw, the pin is replaced with a copy tinted in the theme's
        // primary color, and invalidate redraws the header with the new theme.
        this.theme = theme;
        Bitmap bitmap = ColorTint.loadTintedBitmap(getResources(), R.drawable.location_map_pin, theme.primaryColor);
        Drawable drawable = new BitmapDrawable(getResources(), bitmap);
        mapPin.setImageDrawable(drawable);
        invalidate();
    }
}
