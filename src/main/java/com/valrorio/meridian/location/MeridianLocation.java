/*
 * An immutable pairing of a map key and a point, whose point is copied on the way out.
 */
package com.valrorio.meridian.location;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;

/**
 * A position on one map of an app: the map's key and the point in map units.
 */
public class MeridianLocation {
    private final EditorKey map;
    private final PointF point;

    public MeridianLocation(EditorKey map, PointF point) {
        this.map = map;
        this.point = point;
    }

    public PointF getPoint() {
        // Returns a copy, so changing the returned point leaves this location unchanged.
        return new PointF(point.x, point.y);
    }

    public EditorKey getMap() {
        return map;
    }
}
