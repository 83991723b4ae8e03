/*
 * An ImageButton subclass adding only setIconResource; both constructors pass straight through,
 * for creation in code and from XML.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A round icon button on the map.
 */
public class MapButton extends ImageButton {

    public MapButton(Context context) {
        super(context);
    }

    public MapButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the drawable with this id; 0 clears the icon. */
    public void setIconResource(int resId) {
        // Android never issues 0 as a resource id, so 0 is taken to mean no icon rather than being
        // passed to setImageResource.
        if (resId == 0) {
            setImageDrawable(null);
        } else {
            setImageResource(resId);
        }
    }
}
