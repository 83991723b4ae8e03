package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps v1's ItemizedOverlay: the items the subclass creates on populate(), and
 * the marker drawn at each of them, and a tap near one of them (within the marker's size) goes to
 * onTap(index).
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** The marker's bounds with its bottom centre on the point. */
    protected static Drawable boundCenterBottom(Drawable marker) {
        int width = marker.getIntrinsicWidth();
        int height = marker.getIntrinsicHeight();
        marker.setBounds(-width / 2, -height, width - width / 2, 0);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        for (Item item : items) {
            int[] at = mapView.toPixels(item.getPoint());
            canvas.save();
            canvas.translate(at[0], at[1]);
            defaultMarker.draw(canvas);
            canvas.restore();
        }
    }

    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        int[] tap = mapView.toPixels(p);
        for (int i = 0; i < items.size(); i++) {
            int[] at = mapView.toPixels(items.get(i).getPoint());
            int dx = tap[0] - at[0];
            int dy = tap[1] - at[1];
            // The hit box assumes the marker is bound by its bottom centre, whatever bounds it
            // really has; the library's overlay tests the tap against the marker's own bounds.
            if (Math.abs(dx) <= defaultMarker.getIntrinsicWidth() / 2 && dy <= 0 && dy >= -defaultMarker.getIntrinsicHeight()) {
                return onTap(i);
            }
        }
        return false;
    }
}
