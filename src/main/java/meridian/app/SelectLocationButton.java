/*
 * Builds a bold 16sp location button whose background, leading icon, text color and shadow
 * direction follow the configured theme. Dark themes get the dark background and light icon, with
 * white text and a black shadow cast upward. Other themes get the light background and dark icon,
 * with grey text and a white shadow cast downward.
 */
package meridian.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import meridian.model.AppConfig;
import meridian.model.ThemeStyle;

/**
 * Button for selecting a location, styled after the current theme.
 */
public class SelectLocationButton extends Button {

    public SelectLocationButton(Context context) {
        this(context, null);
    }

    @SuppressLint("NewApi")
    public SelectLocationButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // One branch or the other below replaces all of these defaults.
        int background = DrawableIds.btn_select_location;

        float textShadowDx = 0f;
        float textShadowDy = 1f;
        float textShadowRadius = .1f;

        int textColor = Color.WHITE;
        int textShadowColor = Color.BLACK;

        int icon = DrawableIds.mro_header_icon_meridian_light;

        // Reading theme from AppConfig.getInstance() requires the config to be loaded before the
        // button is built.
        if (AppConfig.getInstance().theme.style == ThemeStyle.DARK) {
            background = DrawableIds.btn_select_location_dark;
            icon = DrawableIds.mro_header_icon_meridian_light;
            textColor = Color.WHITE;
            textShadowColor = Color.BLACK;
            textShadowDy = -1f;
        } else {
            background = DrawableIds.btn_select_location;
            icon = DrawableIds.mro_header_icon_meridian_dark;
            textColor = Color.rgb(85, 85, 85);
            textShadowColor = Color.WHITE;
            textShadowDy = 1f;
        }

        Drawable drawable = getResources().getDrawable(background);
        // setBackground exists only from Jelly Bean on, so older versions use the earlier setter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			setBackgroundDrawable(drawable);
		} else {
			setBackground(drawable);
		}

        setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(icon), null, null, null);

        setText(StringIds.select_location_button_text);

        setTextSize(16f);
        setTypeface(null, Typeface.BOLD);
        setTextColor(textColor);
        setShadowLayer(textShadowRadius, textShadowDx, textShadowDy, textShadowColor);

        // Padding is given in raw pixels, not dp.
        setPadding(100,10,100,10);
    }
}
