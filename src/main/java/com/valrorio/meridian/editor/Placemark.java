/*
 * An immutable, serializable point of interest; being Serializable lets MapFragment put it in its
 * arguments bundle.
 */
package com.valrorio.meridian.editor;

import java.io.Serializable;

/**
 * A point of interest as the SDK sees it: its key (whose parent is the map key), its name and its
 * position in map units.
 */
public class Placemark implements Serializable {
    private static final long serialVersionUID = 1L;

    private final EditorKey key;
    private final String name;
    private final float x;
    private final float y;

    /**
     * Nothing is checked: a null key, or a key without a parent, is stored as given.
     */
    public Placemark(EditorKey key, String name, float x, float y) {
        this.key = key;
        this.name = name;
        this.x = x;
        this.y = y;
    }

    public EditorKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
