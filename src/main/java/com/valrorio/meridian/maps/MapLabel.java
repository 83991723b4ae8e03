/*
 * Lays out its children in code: a MapButton on the left, then a vertical stack of title and
 * subtitle. getLeftButton hands the button out, since this class gives it no icon or click
 * handler. setText sets both lines together.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The label bar at the top of the map: a left button, a title and an optional subtitle.
 */
public class MapLabel extends LinearLayout {
    private final MapButton leftButton;
    private final TextView titleView;
    private final TextView subtitleView;

    public MapLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        leftButton = new MapButton(context);
        addView(leftButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The inner vertical layout stacks the two lines so they sit together beside the button.
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        titleView = new TextView(context);
        subtitleView = new TextView(context);
        texts.addView(titleView);
        texts.addView(subtitleView);
        addView(texts, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public MapButton getLeftButton() {
        return leftButton;
    }

    /** A null subtitle hides the second line. */
    public void setText(String title, String subtitle) {
        titleView.setText(title);
        subtitleView.setText(subtitle);
        // GONE shrinks the text stack to the title alone. An empty string is not null, so it keeps
        // an empty second line.
        subtitleView.setVisibility(subtitle == null ? View.GONE : View.VISIBLE);
    }
}
