/*
 * Base overlay: draw paints nothing; onTap declines taps.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Stand-in for Google Maps v1's Overlay: something drawn over a MapView that may take taps.
 */
public abstract class Overlay {
    /** Draws the overlay over the map; the map calls it once a frame, with shadow false. */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
