package meridian.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.util.Log;
import android.util.StateSet;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import meridian.app.DrawableIds;
import meridian.util.BitmapLoadCallback;
import meridian.util.ColorUtils;
import meridian.util.JsonUtils;
import meridian.util.RectUtils;
import meridian.util.XmlUtils;
import meridian.view.ColorTint;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Holds the colors, styles, paints and lazily built drawables used to theme pages. Bitmaps are
 * decoded through getContext(), so a Context must be reachable before any drawing method runs.
 */
public class AppTheme {

    private static final String logTag = AppTheme.class.getSimpleName();
    private static AppTheme instance;
    private static Paint headerPaint;
    private static Paint shadowPaint;

    private Context appContext;

    public String imageUrl;
    public String logoUrl;
    public JSONObject config; // the top-level JSON object from which this theme was constructed

    final Map colorValues = new HashMap();
    public final Map imageValues = new HashMap();

    public int primaryColor; // the main color to use in page headers and other decorative elements
    public int secondaryColor; // the color to use when tinting backgrounds and highlights
    public int titleColor; // the color to use for titles
    public int innerStyle; // the option for styling inner pages (ListView rows, background, disclosure indicators)
    public int outerStyle; // the option for styling outer elements (light or dark text, depending on background color)

    private Bitmap defaultLogo; // the default logo used when there is no logoUrl
    private Drawable barBackground; // the tinted bar background
    private Drawable pageTexture; // the page backdrop image
    private Drawable headerDrawable; // the tinted, tiled list header image
    public Drawable selectedDrawable;
    public Drawable disclosureDrawable;
    public Drawable listDrawable;
    public Drawable footerDrawable;
    public Drawable tintedDrawable;
    public Drawable bottomBarDrawable;
    public Drawable pressedDrawable;
    public Drawable headerBackground;
    public Bitmap selectedItemBitmap; // the bitmap used to indicate a selected item
    public Bitmap disclosureBitmap; // the bitmap used to indicate the disclosure option on a table row
    public Paint rowPaint; // the style to use when painting a ListView row image
    public Paint dividerPaint;
    public Paint iconPaint; // paint to use when coloring PNG assets (converts them to silhouettes)
    public Paint whiteIconPaint; // same as iconPaint but for white silhouettes

    public String bannerUrl; // the banner image of a featured site
    public String imageUri; // the same image as imageUrl, for image views
    public int style; // the header style (outerStyle): LIGHT or DARK
    public int kind; // the page style (innerStyle): LIGHT or DARK
    public int tintColor; // the tint of headers and bars (primaryColor)
    public int tint; // the tint of segmented controls (primaryColor)
    public int labelColor; // the background tint of map labels (primaryColor)
    public int labelTextColor; // the text color of map labels (titleColor)
    public int accentColor; // the color of tinted map icons (secondaryColor)
    public Drawable directionsIcon; // lazily loaded, tinted row icons
    public Drawable phoneIcon;
    public Drawable segmentActiveBackgroundLeft; // lazily built segmented control pieces
    public Drawable segmentActiveBackgroundMiddle;
    public Drawable segmentActiveBackgroundRight;
    public Drawable segmentInactiveBackgroundLeft;
    public Drawable segmentInactiveBackgroundMiddle;
    public Drawable segmentInactiveBackgroundRight;

    public AppTheme() {
    }

    // Builds an AppTheme out of JSON configuration parameters.
    public AppTheme(Context context, JSONObject json) {
        // Only the application context is kept, so the theme does not hold on to an Activity.
        appContext = context.getApplicationContext();
        this.config = json;
        if (json.optString("primary_color").length() > 0) {
            primaryColor = Color.parseColor(json.optString("primary_color"));
        }
        if (json.optString("secondary_color").length() > 0) {
            secondaryColor = Color.parseColor(json.optString("secondary_color"));
        } else {
            secondaryColor = primaryColor;
        }
        if (json.optString("title_color").length() > 0) {
            titleColor = Color.parseColor(json.optString("title_color"));
        } else {
            titleColor = Color.WHITE;
        }
        // A primary color of exactly 0 (transparent black) skips the lightness test and falls back
        // to the "outer_style" key instead.
        if (primaryColor != 0) {
            // Compute whether the primary color is dark.
            float barLightness = (Color.red(primaryColor) + Color.green(primaryColor) + Color.blue(primaryColor)) / 3 / 255f;
            outerStyle = (barLightness > .65 ? ThemeStyle.LIGHT : ThemeStyle.DARK);
        } else {
            if (json.optString("outer_style").equals("dark")) {
                outerStyle = ThemeStyle.DARK;
            } else {
                outerStyle = ThemeStyle.LIGHT;
            }
        }
        // Any value other than "dark", including a missing key, gives LIGHT.
        if (json.optString("inner_style").equals("dark")) {
            innerStyle = ThemeStyle.DARK;
        } else {
            innerStyle = ThemeStyle.LIGHT;
        }
        imageUrl = json.optString("image_url");
        logoUrl = json.optString("logo_url");
        bannerUrl = json.optString("banner_url");
        initPaints();
    }

    /**
     * innerStyle is never set here, so it stays 0. Every check compares against DARK, so 0 behaves
     * as light.
     */
    public AppTheme(Context context, Element xml) {
        appContext = context.getApplicationContext();
        // Later elements with the same key overwrite earlier ones in the maps.
        for (Element child : XmlUtils.getChildElements(xml)) {
            if (child.getNodeName().equals("color")) {
                colorValues.put(child.getAttribute("key"), Color.parseColor(child.getAttribute("value")));
            } else if (child.getNodeName().equals("image")) {
                imageValues.put(child.getAttribute("key"), child.getAttribute("path"));
            }
        }
        // The keys are tried in order; without any color key, primary falls back to a mid gray.
        if (colorValues.containsKey("primary")) {
            primaryColor = (Integer) colorValues.get("primary");
        } else if (colorValues.containsKey("header_background_tint")) {
            primaryColor = (Integer) colorValues.get("header_background_tint");
        } else {
            primaryColor = 0xff888888;
        }
        // When primary is 0, outerStyle is left at 0, which is neither LIGHT nor DARK.
        if (primaryColor != 0) {
            // Compute whether the primary color is dark.
            float barLightness = (Color.red(primaryColor) + Color.green(primaryColor) + Color.blue(primaryColor)) / 3 / 255f;
            outerStyle = (barLightness > .65 ? ThemeStyle.LIGHT : ThemeStyle.DARK);
        }
        if (colorValues.containsKey("secondary")) {
            secondaryColor = (Integer) colorValues.get("secondary");
        } else {
            secondaryColor = primaryColor;
        }
        if (colorValues.containsKey("titles")) {
            titleColor = (Integer) colorValues.get("titles");
        } else if (colorValues.containsKey("header_title")) {
            titleColor = (Integer) colorValues.get("header_title");
        } else {
            titleColor = Color.WHITE;
        }
        initPaints();
    }

    // Return the singleton instance.
    public static AppTheme getInstance(Context context) {
        // Default colors are set only when the instance is first created. The paints are rebuilt
        // on every call, which decodes the indicator bitmaps again each time.
        if (instance == null) {
            instance = new AppTheme();
            instance.appContext = context.getApplicationContext();
            instance.primaryColor = Color.parseColor("#596C7C");
            instance.secondaryColor = Color.parseColor("#596C7C");
            instance.innerStyle = ThemeStyle.LIGHT;
            instance.outerStyle = ThemeStyle.DARK;
        }
        instance.initPaints();
        return instance;
    }

    // Create a Bitmap of the specified drawable resource, tinted with the given color.
    private Bitmap createTintedBitmap(int resourceId, int color) {
        // SRC_ATOP keeps the resource's alpha and replaces its color, so the result is a
        // silhouette in the given color. The decoded source is recycled once it has been drawn.
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), resourceId);
        Bitmap target = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        bitmap.recycle();
        return target;
    }

    // Create a Drawable of the specified drawable resource, tinted with the given color.
    private Drawable createTintedDrawable(int resourceId, int color) {
        Bitmap original = BitmapFactory.decodeResource(getContext().getResources(), resourceId);
        Bitmap tinted = ColorTint.tintBitmap(original, color);
        return new BitmapDrawable(getContext().getResources(), tinted);
    }

    // Composites color1 over color2.
    private static int blendColors(int color1, int color2) {
        // Uses source-over compositing with alpha scaled to 0..1. Each channel is weighted by its
        // alpha and then divided by the resulting alpha. For an opaque color2, a is 1, so ri =
        // r1*a1 + r2*(1-a1).
        float a1 = (color1 >>> 24) / 255f, a2 = (color2 >>> 24) / 255f, a = a1 + (1 - a1) * a2;
        float r1 = ((color1 >> 16) & 0xff) * a1, r2 = ((color2 >> 16) & 0xff) * a2 * (1 - a1);
        float g1 = ((color1 >> 8) & 0xff) * a1, g2 = ((color2 >> 8) & 0xff) * a2 * (1 - a1);
        float b1 = ((color1) & 0xff) * a1, b2 = ((color2) & 0xff) * a2 * (1 - a1);
        float ri = (r1 + r2) / a;
        float gi = (g1 + g2) / a;
        float bi = (b1 + b2) / a;
        return Color.argb((int) (a * 255), (int) ri, (int) gi, (int) bi);
    }


    private static int withAlpha(int color, int alpha) {
        // Replaces only the top byte. For example, withAlpha(0xff596c7c, 0x33) gives 0x33596c7c.
        return (color & 0x00ffffff) | ((alpha << 24) & 0xff000000);
    }

    // Sometimes we need a Context to do things with theme resources, so provide an application context if we have one.
    private Context getContext() {
        // Resolution order is the cached context, then AppConfig's context, then the launch
        // activity looked up reflectively. If all of these fail, the method returns null.
        if (appContext != null) {
            return appContext;
        } else {
            appContext = AppConfig.getInstance().context;
            if (appContext != null) {
                return appContext;
            } else {
                // Fall back to the launch activity's application context, looked up reflectively.
                try {
                    Class autoLaunchActivity = Class.forName("meridian.app.AutoLaunchActivity");
                    Method singleton = autoLaunchActivity.getDeclaredMethod("getInstance");
                    Object instance = singleton.invoke(null);
                    Method getApplicationContext = autoLaunchActivity.getMethod("getApplicationContext");
                    appContext = (Context) getApplicationContext.invoke(instance);
                    return appContext;
                } catch (Exception e) {
                    Log.e(logTag, "Error", e);
                }
            }
            return null;
        }
    }

    // Initializes various Paint objects for quickly drawing list rows, dividers, etc.
    private void initPaints() {
        initDerivedColors();
        // rowPaint and iconPaint depend on innerStyle and secondaryColor, so the paints must be
        // rebuilt after either value changes.
        boolean isDark = (innerStyle == ThemeStyle.DARK);

        // This Paint is used for drawing Bitmaps for ListView rows.
        rowPaint = new Paint();
        if (isDark) {
            rowPaint.setColor(secondaryColor);
            int filterColor = Color.argb(0x99, 0x00, 0x00, 0x00);
            rowPaint.setColorFilter(new PorterDuffColorFilter(filterColor, PorterDuff.Mode.SRC_ATOP));
        } else {
            // In the light style the filter alpha is 0x0d (about 5%), so rows get only a faint
            // wash of the secondary color.
            int filterColor = Color.argb(0x0d, Color.red(secondaryColor), Color.green(secondaryColor), Color.blue(secondaryColor));
            rowPaint.setColor(Color.WHITE);
            rowPaint.setColorFilter(new PorterDuffColorFilter(filterColor, PorterDuff.Mode.SRC_ATOP));
        }

        // These are bitmaps to use when drawing PNG assets for indicators.
        // Because they will be Bitmaps and not Drawables, they cannot be tiled infinitely.
        selectedItemBitmap = ColorTint.tintBitmap(BitmapFactory.decodeResource(getContext().getResources(), DrawableIds.mro_list_item_selected), secondaryColor);
        disclosureBitmap = BitmapFactory.decodeResource(getContext().getResources(), DrawableIds.mro_disclosure_indicator);

        // Paints to convert PNG assets into silhouettes to use in page displays.
        iconPaint = new Paint();
        whiteIconPaint = new Paint();
        if (isDark) {
            iconPaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
        } else {
            iconPaint.setColorFilter(new PorterDuffColorFilter(secondaryColor, PorterDuff.Mode.SRC_ATOP));
        }
        whiteIconPaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
    }

    public final Drawable getHeaderDrawable() {
        // The drawable is built once and cached. Later changes to secondaryColor are not reflected
        // in it.
        if (headerDrawable == null) {
            headerDrawable = createTintedDrawable(DrawableIds.mro_list_header, secondaryColor);
            ((BitmapDrawable) headerDrawable).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        return headerDrawable;
    }

    // Builds a drawable tinted with the primary color that turns white when pressed.
    public final Drawable createStateDrawable(int resourceId) {
        // Two separate bitmaps are decoded: one tinted with the primary color for the normal
        // state, one white for the pressed state.
        Bitmap bitmap1 = createTintedBitmap(resourceId, primaryColor);
        Bitmap bitmap2 = createTintedBitmap(resourceId, Color.WHITE);
        BitmapDrawable drawable1 = new BitmapDrawable(getContext().getResources(), bitmap1);
        BitmapDrawable drawable2 = new BitmapDrawable(getContext().getResources(), bitmap2);
        StateListDrawable drawable3 = new StateListDrawable();
        // StateListDrawable uses the first state that matches, so the pressed entry must come
        // before the wildcard.
        drawable3.addState(new int[]{android.R.attr.state_pressed}, drawable2);
        drawable3.addState(StateSet.WILD_CARD, drawable1);
        return drawable3;
    }

    public final Drawable createNinePatchDrawable(int resourceId, int tintColor) {
        Bitmap original = BitmapFactory.decodeResource(getContext().getResources(), resourceId);
        // The chunk is read from the decoded original and reused for the tinted bitmap, so the
        // stretch regions stay the same.
        byte[] chunk = original.getNinePatchChunk();
        Bitmap tinted = ColorTint.tintBitmap(original, tintColor);
        return new NinePatchDrawable(getContext().getResources(), tinted, chunk, new Rect(), null);
    }

    // Draws a logo within a header frame, using the logoUrl or the default place logo.
    public final void drawHeader(Canvas canvas, RectF bounds, BitmapLoadCallback callback) {
        // The frame is a copy, so insetting it leaves the caller's bounds unchanged.
        RectF frame = new RectF(bounds); // make a copy
        frame.inset(5, 5);
        boolean loadedLogo = false;

        // The logo must fit within a square of 0.6 times the height of the bounds.
        final float logoHeightFraction = 0.6f;
        // For example, bounds 100 px high give a logo box of 60 × 60.
        float logoHeight = Math.round(bounds.height() * logoHeightFraction);

        // Create the shared paints for the header and its shadow.
        if (headerPaint == null) {
            headerPaint = new Paint();
            headerPaint.setAntiAlias(true);
            shadowPaint = new Paint();
            // The shared paints are static and created on first use. The header color is reset on
            // every call, so all themes can share them.
            shadowPaint.setColor(ColorUtils.gray(0f, .1f));
        }

        // Draw a drop shadow.
        float cornerRadius = Math.round(bounds.height() / 13f);
        RectF shadowBounds = new RectF(frame);
        shadowBounds.offset(0, 3);
        canvas.drawRoundRect(shadowBounds, cornerRadius, cornerRadius, shadowPaint);

        // Draw a rounded rectangle shape in the primary color.
        headerPaint.setColor(primaryColor);
        canvas.drawRoundRect(frame, cornerRadius, cornerRadius, headerPaint);

        // Draw the logo image on top of the header.
        if (logoUrl != null && logoUrl.length() > 0) {
            Uri logoUri = Uri.parse(logoUrl);
            // On a cache miss, a load is started with the callback, and the placeholder below is
            // drawn meanwhile.
            Bitmap logo = AppConfig.getDataStore(getContext()).getBitmap(logoUri);
            if (logo != null) {
                loadedLogo = true;
                RectF from = new RectF(0, 0, logo.getWidth(), logo.getHeight());
                RectF to = new RectF(0, 0, logoHeight, logoHeight);
                RectUtils.fit(from, to);
                RectF dest = RectUtils.placeRect(frame, from.width(), from.height());
                canvas.drawBitmap(logo, null, dest, null);
            } else {
                AppConfig.getDataStore(getContext()).loadBitmap(logoUri, callback, false);
            }
        }

        // If we don't have a logo image yet, draw the default place logo.  (This is used even if we
        // are in the process of downloading the specified logo, as a placeholder until it's loaded.)
        if (!loadedLogo) {
            if (defaultLogo == null) {
                defaultLogo = BitmapFactory.decodeResource(getContext().getResources(), DrawableIds.mro_default_place_logo);
            }
            // The default logo is centered on the shadow rectangle, which sits 3 px lower than the
            // frame.
            RectF dest = RectUtils.placeRect(shadowBounds, defaultLogo.getWidth(), defaultLogo.getHeight());
            canvas.drawBitmap(defaultLogo, null, dest, null);
        }
    }

    public final Drawable getBarBackground() {
        if (barBackground == null) {
            barBackground = createTintedDrawable(DrawableIds.mro_bar_background, secondaryColor);
        }
        return barBackground;
    }

    public final boolean isInnerDark() {
        return innerStyle == ThemeStyle.DARK;
    }

    // Lazily builds the tiled page texture over the secondary color.
    public final Drawable getPageTexture() {
        if (pageTexture == null) {
            // If no context can be found, this returns null and retries on the next call.
            if (getContext() != null) {
                int id = (innerStyle == ThemeStyle.DARK ?
                    DrawableIds.mro_page_texture_dark : DrawableIds.mro_page_texture_light);
                BitmapDrawable drawable = (BitmapDrawable) getContext().getResources().getDrawable(id);
                if (drawable != null) {
                    Bitmap src = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(src);
                    canvas.drawColor(secondaryColor);
                    canvas.drawBitmap(drawable.getBitmap(), 0, 0, null);
                    pageTexture = new BitmapDrawable(getContext().getResources(), src);
                    ((BitmapDrawable) pageTexture).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                }
            }
        }
        return pageTexture;
    }

    // Returns a color suitable as the background color for pages that display user data.
    public final int getPageBackgroundColor() {
        int color = secondaryColor;
        if (isInnerDark()) {
            // Dark style: about 70% of the secondary color over near-black. Light style: 20% over
            // near-white. For example, 0x33 over 0xf5 gives 0.2*c + 0.8*245 per channel.
            color = blendColors(withAlpha(color, 0xb2), 0xff1a1a1a);
        } else {
            color = blendColors(withAlpha(color, 0x33), 0xfff5f5f5);
        }
        return color;
    }

    // The names other screens read for the styles and colors above.
    private void initDerivedColors() {
        imageUri = imageUrl;
        style = outerStyle;
        kind = innerStyle;
        tintColor = primaryColor;
        tint = primaryColor;
        labelColor = primaryColor;
        labelTextColor = titleColor;
        accentColor = secondaryColor;
    }

    // A resource drawable tinted with the given color.
    public final Drawable tintedDrawable(int resourceId, int color) {
        return createTintedDrawable(resourceId, color);
    }

    // A row icon as a silhouette in the secondary color (white on dark pages).
    public final Drawable loadIcon(int resourceId) {
        int color = isInnerDark() ? Color.WHITE : secondaryColor;
        return new BitmapDrawable(getContext().getResources(), createTintedBitmap(resourceId, color));
    }

    // The backdrop of pages and lists.
    public final Drawable getBackground() {
        return getPageTexture();
    }

    public final Drawable getBackgroundDrawable() {
        return getPageTexture();
    }

    public final int getBackgroundColor() {
        return getPageBackgroundColor();
    }

    // Loading overlays show a text label on dark pages.
    public final boolean useLabelMode() {
        return isInnerDark();
    }

    // Draws the logo fitted and centered within the bounds, loading it first if needed.
    public final void draw(Canvas canvas, RectF bounds, BitmapLoadCallback callback) {
        if (bounds == null || logoUrl == null || logoUrl.length() == 0) {
            return;
        }
        Uri logoUri = Uri.parse(logoUrl);
        Bitmap logo = AppConfig.getDataStore(getContext()).getCachedBitmap(logoUri);
        if (logo != null) {
            RectF from = new RectF(0, 0, logo.getWidth(), logo.getHeight());
            RectUtils.fit(from, new RectF(bounds));
            RectF dest = RectUtils.placeRect(bounds, from.width(), from.height());
            canvas.drawBitmap(logo, null, dest, null);
        } else {
            AppConfig.getDataStore(getContext()).loadBitmap(logoUri, callback, false);
        }
    }

    @Override
    public boolean equals(Object object) {
        // Themes of exactly this class are equal when their JSON configs match. If the comparison
        // throws, or the object is another class, this falls back to identity equality.
        if (object != null && object.getClass().equals(AppTheme.class)) {
            try {
                return JsonUtils.jsonObjectsEqual(config, ((AppTheme) object).config);
            } catch (JSONException e) {
                Log.e(logTag, "Error parsing JSON", e);
            }
        }
        return super.equals(object);
    }
}
