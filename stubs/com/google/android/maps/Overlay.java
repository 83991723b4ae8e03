package com.google.android.maps;

/**
 * Stand-in for Google Maps v1's Overlay: something drawn over a MapView that may take taps.
 */
public abstract class Overlay {
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
