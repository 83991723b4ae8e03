package com.google.android.maps;

/**
 * Stand-in for Google Maps v1's MapController: moves its MapView's centre and zoom.
 */
public final class MapController {
    private final MapView view;

    MapController(MapView view) {
        this.view = view;
    }

    public void setCenter(GeoPoint point) {
        view.center = point;
        view.requestLayout();
        view.invalidate();
    }

    public int setZoom(int zoomLevel) {
        view.zoom = Math.max(1, Math.min(21, zoomLevel));
        view.requestLayout();
        view.invalidate();
        return view.zoom;
    }
}
