/*
 * Builds its own children in code: a title that takes all spare width, followed by a directions
 * arrow. The whole bar is its own click listener, so a tap anywhere on it, arrow included, calls
 * onCalloutClicked.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The bar at the bottom of the map naming the selected marker; a tap on it reports the click.
 */
public class MapCallout extends LinearLayout implements View.OnClickListener {
    private final TextView titleView;
    private final TextView directionsArrow;
    private MapCalloutListener listener;

    public MapCallout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(context);
        // A width of 0 with weight 1 gives the title all the space the arrow leaves, keeping the
        // arrow at the right edge.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        directionsArrow = new TextView(context);
        directionsArrow.setText("\u203A");
        addView(directionsArrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(this);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /** Shows the arrow that marks the callout as leading on to details or directions. */
    public void setDirectionsButtonEnabled(boolean enabled) {
        // GONE rather than INVISIBLE, so a hidden arrow frees its space for the title.
        directionsArrow.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setListener(MapCalloutListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Taps made before a listener is set are ignored.
        if (listener != null) listener.onCalloutClicked();
    }

    public interface MapCalloutListener {
        void onCalloutClicked();
    }
}
