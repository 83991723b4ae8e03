/*
 * Builds a button styled as a cell in a grouped list: a left-aligned bold label over a background
 * and text color that change on press. It takes its normal text color from the app theme's primary
 * color. PlaceCardView2 creates two of these for its directions and phone rows and gives them
 * shared layout params.
 */
package meridian.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.widget.Button;

import meridian.model.AppTheme;

final class GroupedButton extends Button {
    final PlaceCardView2 owner;
    
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public GroupedButton(PlaceCardView2 owner, Context context) {
        super(context);
        this.owner = owner;
        
        Drawable od = getResources().getDrawable(R.drawable.mro_grouped_cell);
        Drawable os = getResources().getDrawable(R.drawable.mro_grouped_cell_selected);
        // A StateListDrawable uses the first state set that matches, so the catch-all
        // EMPTY_STATE_SET entry has to stay last or it would hide the pressed and selected
        // entries.
        StateListDrawable sld = new StateListDrawable();
        sld.addState(PRESSED_ENABLED_STATE_SET, os);
        sld.addState(ENABLED_SELECTED_STATE_SET, os);
        sld.addState(EMPTY_STATE_SET, od);
        // setBackground exists only from API level 16 (Jelly Bean); older devices need the
        // deprecated setBackgroundDrawable, which sets the same background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(sld);
        } else {
            setBackground(sld);
        }
        
        // ColorStateList also uses the first matching row: a pressed button shows white text, and
        // every other state falls through to the empty set and gets the theme's primary color.
        ColorStateList textColor = new ColorStateList(new int[][] {
            new int[] { android.R.attr.state_pressed },
            new int[] {}
        }, new int[] {
            Color.WHITE,
            AppTheme.getInstance(context).primaryColor
        });
        
        setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        setPadding(10, 6, 10, 6);
        setTextSize(18);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextColor(textColor);
    }
}
