/*
 * Builds a fixed-style button: bold 18-unit text in the theme's primary color with a white drop
 * shadow, over a drawable background set through the setter the running API level supports.
 */
package meridian.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.Button;

import meridian.model.AppTheme;
import meridian.app.DrawableIds;

public final class ActionButton extends Button
{
  public ActionButton(Context context, int textResId)
  {
    super(context);
    setText(textResId);
    setTextSize(18.0F);
    setTypeface(Typeface.DEFAULT_BOLD);
    setTextColor(AppTheme.getInstance(context).primaryColor);
    // White shadow placed 2px below the text.
    setShadowLayer(0.5F, 0.0F, 2.0F, Color.WHITE);
    Drawable background = getResources().getDrawable(DrawableIds.mro_btn);
    // setBackground exists only from API level 16, so older releases use the earlier
    // setBackgroundDrawable.
    if (Build.VERSION.SDK_INT < 16)
      setBackgroundDrawable(background);
    else
      setBackground(background);
  }
}
