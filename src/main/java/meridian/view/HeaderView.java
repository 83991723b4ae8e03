/*
 * Builds the app header bar from an inflated layout: a text title, a logo image with a second
 * image used as its shadow, a search button and an optional menu button. applyTheme, or setTint
 * from a config, tints the two header backgrounds, picks light or dark icons and sets text and
 * image shadows. setHasTabs switches between the two backgrounds, so those drawables are null
 * until applyTheme has run. The setTitle overloads switch between text mode and image mode, and
 * the File form also scales the image down to fit the bar.
 */
package meridian.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import meridian.app.StringIds;
import meridian.app.DrawableIds;
import meridian.app.IdResources;
import meridian.app.LayoutResources;
import meridian.model.ThemeStyle;
import meridian.util.AppConfig;

public class HeaderView extends LinearLayout
{
	/**
	 * Alpha 85 of 255 is about one third opacity, for both shadow colors.
	 */
	final int darkShadowColor = Color.argb(85, 0, 0, 0);
	private final int lightShadowColor = Color.argb(85, 255, 255, 255);
	final int lightTextColor = Color.argb(204, 255, 255, 255);
	
	private TextView titleView;
	private ImageView logoView;
	private ImageView shadowView;

	private ImageButton searchButton;
	private ImageButton menuButton;

	int tintColor, titleColor;
	float shadowOffset, shadowRadius;
	int shadowColor;
	
	private Drawable noTabsBackground;
	private Drawable tabsBackground;
	private boolean hasTabs;

	public HeaderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		LayoutInflater.from(context).inflate(LayoutResources.mr_header, this);
		titleView = (TextView)findViewById(IdResources.mr_title);
		logoView = (ImageView)findViewById(IdResources.mr_image);

	    // The layout's logo ImageView is swapped for a UriImageView in the same slot: its layout
	    // params are copied before removal, then vertical centering is added.
	    RelativeLayout layout = (RelativeLayout)findViewById(IdResources.mr_header_layout);
	    RelativeLayout.LayoutParams params =
			new RelativeLayout.LayoutParams(logoView.getLayoutParams());
	    params.addRule(RelativeLayout.CENTER_VERTICAL);

	    UriImageView newLogo = new UriImageView(context);
	    newLogo.setContentDescription(context.getString(StringIds.mr_logo));
	    layout.removeView(logoView);
	    layout.addView(newLogo, params);
	    logoView = newLogo;

	    shadowView = (ImageView)findViewById(IdResources.mr_imageShadow);
		searchButton = (ImageButton)findViewById(IdResources.mr_searchButton);
		menuButton = (ImageButton)findViewById(IdResources.mr_menuButton);
		// The menu stays hidden until setMenuButtonCallback supplies a listener.
		menuButton.setVisibility(View.GONE);
		
		setSearchButtonVisible(false);
	}

	/** Loads a nine-patch resource tinted with the current tint color. */
	NinePatchDrawable createTintedNinePatch(int resourceId)
	{
		// The nine-patch chunk is read from the decoded bitmap and paired with the tinted copy, so
		// the stretch areas survive the tint; tintColor is 0 if applyTheme has not run yet.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
		byte[] ninePatchChunk = bitmap.getNinePatchChunk();
		Bitmap tinted = ColorTint.tintBitmap(bitmap, tintColor);
		return new NinePatchDrawable(getResources(), tinted, ninePatchChunk, new Rect(), null);
	}

	/**
	 * logoDrawable, when given, is drawn by shadowView; the SRC_IN color filter from applyTheme
	 * turns it into a solid shadow-colored silhouette.
	 */
	private void showTitleImages(Drawable imageDrawable, Drawable logoDrawable)
	{
		titleView.setVisibility(View.GONE);
		logoView.setImageDrawable(imageDrawable);
		logoView.setVisibility(View.VISIBLE);

		if (logoDrawable != null)
		{
			shadowView.setImageDrawable(logoDrawable);
			shadowView.setVisibility(View.VISIBLE);
		}
		else
		{
			shadowView.setVisibility(View.GONE);
		}
	}
	
    public final View createTitleView(Context context, CharSequence label)
    {
        return new HeaderTabView(this, context, label);
    }

    public final void applyTheme(int tintColor, int titleColor, boolean useLightTheme)
    {
    	this.tintColor = tintColor;
    	this.titleColor = titleColor;
    	tabsBackground = new BitmapDrawable(getResources(),
    			ColorTint.loadTintedBitmap(getResources(), DrawableIds.mro_header_background, tintColor));
    	noTabsBackground = new BitmapDrawable(getResources(),
    			ColorTint.loadTintedBitmap(getResources(), DrawableIds.mro_header_background_notabs, tintColor));
    	// The current hasTabs choice is re-applied so a theme change shows at once.
    	setViewBackground(hasTabs ? tabsBackground : noTabsBackground);
        
        searchButton.setImageResource(useLightTheme ? DrawableIds.mro_header_icon_search_light
        	: DrawableIds.mro_header_icon_search_dark);
        
        menuButton.setImageResource(useLightTheme ? DrawableIds.mro_action_overflow_light
        	: DrawableIds.mro_action_overflow_dark);
        
        // The offset is the density rounded to whole pixels, negative for the light theme: at
        // density 1.5 it is -2 for light and +2 for dark.
        shadowOffset = (useLightTheme ? -1 : 1) * Math.round(AppConfig.density);
        shadowColor = useLightTheme ? darkShadowColor : lightShadowColor;
        shadowRadius = 0.1f;

        titleView.setTextColor(titleColor);
        titleView.setShadowLayer(shadowRadius, 0, shadowOffset, shadowColor);
        
        shadowView.setColorFilter(shadowColor, PorterDuff.Mode.SRC_IN);
        
        // The shadow image is shifted by padding twice the offset: -2 gives 4px bottom padding, +2
        // gives 4px top padding.
        if (shadowOffset < 0)
        	shadowView.setPadding(0, 0, 0, -(int)shadowOffset * 2);
        else
        	shadowView.setPadding(0, (int)shadowOffset * 2, 0, 0);
    }
    
    public ImageButton getMenuButton()
    {
		return menuButton;
	}
    
    public void setHasTabs(boolean hasTabs)
    {
		this.hasTabs = hasTabs;
		setViewBackground(hasTabs ? tabsBackground : noTabsBackground);
	}

	public void setMenuButtonCallback(View.OnClickListener onClickListener)
	{
		// A null listener hides the menu button instead of leaving a button that does nothing.
		if (onClickListener == null)
		{
			menuButton.setVisibility(View.GONE);
		}
		else
		{
			menuButton.setVisibility(View.VISIBLE);
			menuButton.setOnClickListener(onClickListener);
		}
	}

	public void setSearchButtonVisible(boolean visible)
	{
		searchButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	public void setTint(meridian.model.AppConfig supplement)
	{
		// Only ThemeStyle.LIGHT selects the light icons and dark shadow.
		applyTheme(supplement.theme.tintColor, supplement.theme.titleColor,
			supplement.theme.style == ThemeStyle.LIGHT);
	}

	public void setTitle(Drawable inDrawable)
	{
		// No shadow drawable is given, so the shadow image is hidden.
		showTitleImages(inDrawable, null);
	}

	public void setTitle(Uri inUri)
	{
		// The logo is made visible; the shadow visibility is left as it was.
		titleView.setVisibility(View.GONE);
		logoView.setImageURI(inUri);
		logoView.setVisibility(View.VISIBLE);
	}

	public void setTitle(File inFile)
	{
		// inDensity set to the target density keeps the decoder from rescaling the file for screen
		// density.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDensity = AppConfig.targetDensity;
		Bitmap bitmap = BitmapFactory.decodeFile(inFile.getPath(), options);
		float maxWidth = AppConfig.dpToPixels(200);
		float maxHeight = AppConfig.dpToPixels(36);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// The scale fits the image inside 200x36dp without enlarging it: a 600x72px file at
		// density 2 gets min(400/600, 72/72) ≈ 0.67, giving about 400x48px.
		float scale = Math.min(maxWidth / width, maxHeight / height);

		if (scale < 1)
		{
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			Bitmap resized = Bitmap.createBitmap(
				bitmap, 0, 0, width, height, matrix, true);
			// Density 0 marks the bitmap as having no density, so it is drawn at its pixel size.
			resized.setDensity(0);
			// The full-size bitmap is recycled because only the resized copy is kept.
			bitmap.recycle();
			bitmap = resized;
		}
		
		// The same bitmap feeds the logo and its shadow copy, so the shadow matches the logo's
		// shape exactly.
		showTitleImages(new BitmapDrawable(getResources(), bitmap),
			new BitmapDrawable(getResources(), bitmap));
	}

	public void setTitle(String inString)
	{
		// Text mode hides both the logo and its shadow.
		logoView.setVisibility(View.GONE);
		shadowView.setVisibility(View.GONE);
		titleView.setText(inString);
		titleView.setVisibility(View.VISIBLE);
	}
	
	@SuppressLint("NewApi")
	public void setViewBackground(Drawable background)
	{
	    if (android.os.Build.VERSION.SDK_INT < 16)
	    {
	        setBackgroundDrawable(background);
	    }
	    else
	    {
	        setBackground(background);
	    }
	}
}
