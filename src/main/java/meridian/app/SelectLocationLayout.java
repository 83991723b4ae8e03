/*
 * Vertical screen on the theme's background: a rounded panel holding the logo and intro text, then
 * a select-location button below it. The text is white on a dark theme and black otherwise.
 * getSelectLocationButton gives callers the button so they can attach a click handler.
 */
package meridian.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import meridian.model.ThemeStyle;
import meridian.view.RoundedPanel;
import meridian.widget.LayoutHelper;

public final class SelectLocationLayout extends LinearLayout {

  private SelectLocationButton selectButton;

  @SuppressWarnings("deprecation")
  public SelectLocationLayout(Context context) {
    super(context);

    LayoutHelper dimens = new LayoutHelper(context);

    setOrientation(LinearLayout.VERTICAL);
    // AppConfig.getInstance() must be non-null here and again where the theme kind is read.
    setBackgroundDrawable(meridian.model.AppConfig.getInstance().theme.getBackgroundDrawable());

    RoundedPanel logoAndCopyPanel = new RoundedPanel(context);
    LinearLayout.LayoutParams params = dimens.linearParams(
        LayoutHelper.matchParentValue(), LayoutHelper.wrapContentValue(), 0);
    // These margins, like the others in this layout, are raw pixels.
    params.setMargins(5, 30, 5, 30);
    logoAndCopyPanel.setLayoutParams(params);

    boolean darkTheme = (meridian.model.AppConfig.getInstance().theme.kind == ThemeStyle.DARK);

    Drawable logoDrawable = getResources().getDrawable(DrawableIds.meridian_logo);
    ImageView logo = new ImageView(context);
    logo.setImageDrawable(logoDrawable);

    TextView copy = new TextView(context);
    params.setMargins(0, 20, 0, 20);
    copy.setLayoutParams(params);
    copy.setLineSpacing(0, 1.2f);
    copy.setTextColor(darkTheme ? Color.WHITE : Color.BLACK);
    copy.setText(StringIds.meridian_tab_copy);

    selectButton = new SelectLocationButton(context);
    // A fresh params object for the button, with 58 passed as the height to linearParams.
    params = dimens.linearParams(LayoutHelper.matchParentValue(),
        58, 0);
    params.setMargins(15, 30, 15, 30);
    selectButton.setLayoutParams(params);

    logoAndCopyPanel.addView(logo);
    logoAndCopyPanel.addView(copy);
    addView(logoAndCopyPanel);
    addView(selectButton);
  }

  public SelectLocationButton getSelectLocationButton() {
    return selectButton;
  }

}
