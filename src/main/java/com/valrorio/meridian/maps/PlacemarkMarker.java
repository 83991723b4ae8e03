/*
 * Turns a placemark into a marker by copying its x, y and name into the base fields, and keeps the
 * placemark so a selected marker can lead back to it.
 */
package com.valrorio.meridian.maps;

import com.valrorio.meridian.editor.Placemark;

/**
 * The marker of a placemark.
 */
public class PlacemarkMarker extends Marker {
    private final Placemark placemark;

    public PlacemarkMarker(Placemark placemark) {
        super(placemark.getX(), placemark.getY(), placemark.getName());
        this.placemark = placemark;
    }

    public Placemark getPlacemark() {
        return placemark;
    }
}
