/*
 * Holds point, title, snippet; no marker, unlike Google's OverlayItem.
 */
package com.google.android.maps;

/**
 * Stand-in for Google Maps v1's OverlayItem: a titled point of an ItemizedOverlay.
 */
public class OverlayItem {
    protected final GeoPoint mPoint;
    protected final String mTitle;
    protected final String mSnippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.mPoint = point;
        this.mTitle = title;
        this.mSnippet = snippet;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }
}
