/*
 * An immutable point on a map with a callout title, used for selection. The position and title are
 * fixed at construction and only read afterwards, so subclasses must pass them to this
 * constructor.
 */
package com.valrorio.meridian.maps;

/**
 * Something drawn at a point of one map; the map view selects the marker nearest a tap.
 */
public class Marker {
    private final float x;
    private final float y;
    private final String title;

    public Marker(float x, float y, String title) {
        this.x = x;
        this.y = y;
        this.title = title;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /** The callout title shown when the marker is selected. */
    public String getTitle() {
        return title;
    }
}
