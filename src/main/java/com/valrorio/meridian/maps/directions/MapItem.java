/*
 * A serializable route end point that holds either a placemark key or a placemark type. It is
 * built only through the two factories, each of which sets one field and leaves the other null.
 */
package com.valrorio.meridian.maps.directions;

import com.valrorio.meridian.editor.EditorKey;

import java.io.Serializable;

/**
 * One end of a route: a placemark given by its key, or the nearest placemark of a type.
 */
public class MapItem implements Serializable {
    /**
     * A fixed serial version, so instances serialized earlier stay readable as long as the fields
     * keep the same shape.
     */
    private static final long serialVersionUID = 1L;

    private final EditorKey placemarkKey;
    private final String placemarkType;

    /**
     * The constructor is private so callers must pick one factory; passing null to that factory
     * leaves both fields null.
     */
    private MapItem(EditorKey placemarkKey, String placemarkType) {
        this.placemarkKey = placemarkKey;
        this.placemarkType = placemarkType;
    }

    public static MapItem forPlacemarkType(String type) {
        return new MapItem(null, type);
    }

    public static MapItem forPlacemarkKey(EditorKey key) {
        return new MapItem(key, null);
    }

    /** The placemark's key, or null for a type. */
    public EditorKey getPlacemarkKey() {
        return placemarkKey;
    }

    /** The placemark type, or null for a placemark key. */
    public String getPlacemarkType() {
        return placemarkType;
    }
}
