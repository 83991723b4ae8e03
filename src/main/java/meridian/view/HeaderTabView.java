/*
 * Builds one header tab: a title label over a state-list background made from two nine-patches
 * tinted by the owning header. Selected, pressed or focused states show the selected patch, and
 * any other state shows the normal one. Each drawable state change re-applies the title's text
 * colour and shadow from the header's fields. The tab measures itself once at construction and
 * uses its title width as its layout weight.
 */
package meridian.view;

import android.content.Context;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import meridian.app.DrawableIds;
import meridian.app.LayoutResources;
import meridian.app.IdResources;

final class HeaderTabView extends LinearLayout
{
    /**
     * Supplies the tinted patches and every colour and shadow value used for the title.
     */
    final HeaderView header;

    TextView titleView;

    public HeaderTabView(HeaderView header, Context context, CharSequence title)
    {
        super(context);
        this.header = header;

        LayoutInflater.from(context).inflate(LayoutResources.mr_header_tab, this);

        NinePatchDrawable normalState = header.createTintedNinePatch(DrawableIds.mro_tab_normal);
        NinePatchDrawable selectedState = header.createTintedNinePatch(DrawableIds.mro_tab_selected);

        StateListDrawable sld = new StateListDrawable();
        // States are matched in the order they were added, so the catch-all empty state must come
        // last.
        sld.addState(SELECTED_STATE_SET, selectedState);
        sld.addState(PRESSED_ENABLED_STATE_SET, selectedState);
        sld.addState(FOCUSED_STATE_SET, selectedState);
        sld.addState(EMPTY_STATE_SET, normalState);

        // setBackground is API 16 and up; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16)
            this.setBackgroundDrawable(sld);
        else
            this.setBackground(sld);

        titleView = (TextView)this.findViewById(IdResources.mr_title);
        titleView.setText(title);

        // UNSPECIFIED measuring lets the title report its natural width, with no limit from any
        // parent.
        int unspecifiedMeasure = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        this.measure(unspecifiedMeasure, unspecifiedMeasure);
        titleView.measure(unspecifiedMeasure, unspecifiedMeasure);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The weight follows the title width, so in a weighted row, titles of 120 px and 60 px
        // share the spare space 2:1.
        layoutParams.weight = titleView.getMeasuredWidth();
        this.setLayoutParams(layoutParams);

        updateTabColors();
    }

    private void updateTabColors()
    {
        // The normal style applies when there is no background or when its state array is the same
        // object as EMPTY_STATE_SET. In that case the shadow is forced above the text whatever the
        // sign of shadowOffset. Any other state array gets the selected style.
        if (getBackground() == null || getBackground().getState() == EMPTY_STATE_SET)
        {
            // Normal state.
            titleView.setShadowLayer(header.shadowRadius, 0.0f, -Math.abs(header.shadowOffset), header.darkShadowColor);
            titleView.setTextColor(header.lightTextColor);
        }
        else
        {
            // Selected state.
            titleView.setShadowLayer(header.shadowRadius, 0.0f, header.shadowOffset, header.shadowColor);
            titleView.setTextColor(header.titleColor);
        }
    }

    @Override
    protected final void drawableStateChanged()
    {
        super.drawableStateChanged();
        // Runs after the superclass call, so the background's state is already updated when the
        // colours are chosen.
        this.updateTabColors();
    }
}
