package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps v1's MapView (the old add-on library no registry serves; the map service
 * is not rebuilt, so no tiles are drawn): keeps the centre and zoom, gives the spans the view covers
 * at that zoom (256-pixel Mercator tiles, latitude taken as linear), places child views at their
 * GeoPoint, draws the overlays under them, passes taps to the overlays, and pans as one finger drags it (no fling or zoom gestures).
 */
public class MapView extends ViewGroup {
    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private float lastX;
    private float lastY;
    private boolean dragged;

    /**
     * The API key is ignored here; the library's MapView uses it to fetch map tiles.
     */
    public MapView(Context context, String apiKey) {
        super(context);
        setWillNotDraw(false);
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    /** Microdegrees of longitude across the view's width. */
    public int getLongitudeSpan() {
        return (int) Math.min(360e6, 360e6 * getWidth() / (256.0 * (1 << zoom)));
    }

    /** Microdegrees of latitude across the view's height. */
    public int getLatitudeSpan() {
        return (int) Math.min(180e6, 360e6 * getHeight() / (256.0 * (1 << zoom)));
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    /**
     * Does nothing here; the library's MapView shows its own zoom buttons when this is turned on.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    /** The point's position in the view, in pixels. */
    int[] toPixels(GeoPoint point) {
        double x = getWidth() / 2.0 + (point.getLongitudeE6() - center.getLongitudeE6()) * (double) getWidth() / Math.max(1, getLongitudeSpan());
        double y = getHeight() / 2.0 - (point.getLatitudeE6() - center.getLatitudeE6()) * (double) getHeight() / Math.max(1, getLatitudeSpan());
        return new int[] { (int) Math.round(x), (int) Math.round(y) };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each overlay is drawn once with shadow false; the library draws every overlay twice, a
        // shadow pass with true and then a pass with false.
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dragged = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && isClickable() && (event.getX() != lastX || event.getY() != lastY)) {
            // the map moves with the finger, so its centre moves the other way
            dragged = true;
            controller.setCenter(new GeoPoint(
                    center.getLatitudeE6() + (int) ((event.getY() - lastY) * getLatitudeSpan() / Math.max(1, getHeight())),
                    center.getLongitudeE6() - (int) ((event.getX() - lastX) * getLongitudeSpan() / Math.max(1, getWidth()))));
        }
        lastX = event.getX();
        lastY = event.getY();
        if (event.getAction() != MotionEvent.ACTION_UP || !isClickable() || dragged) {
            return isClickable();
        }
        GeoPoint tap = new GeoPoint(
                center.getLatitudeE6() - (int) ((event.getY() - getHeight() / 2.0) * getLatitudeSpan() / Math.max(1, getHeight())),
                center.getLongitudeE6() + (int) ((event.getX() - getWidth() / 2.0) * getLongitudeSpan() / Math.max(1, getWidth())));
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onTap(tap, this)) {
                break;
            }
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int x = 0;
            int y = 0;
            if (child.getLayoutParams() instanceof LayoutParams) {
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                int[] at = params.point != null ? toPixels(params.point) : new int[] { params.x, params.y };
                x = at[0] + params.x - (params.alignment == LayoutParams.BOTTOM_CENTER ? w / 2 : 0);
                y = at[1] + params.y - (params.alignment == LayoutParams.BOTTOM_CENTER ? h : 0);
            }
            child.layout(x, y, x + w, y + h);
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, 0, 0, LayoutParams.BOTTOM_CENTER);
    }

    /**
     * Where a child view sits: at a GeoPoint (MODE_MAP) plus an offset, aligned by its bottom centre.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int MODE_MAP = 0;
        public static final int MODE_VIEW = 1;
        public static final int BOTTOM_CENTER = 81;

        /**
         * onLayout never reads mode, unlike the library, where MODE_VIEW places the child at pixel
         * x, y in the view instead of at point.
         */
        public int mode = MODE_MAP;
        public GeoPoint point;
        public int x;
        public int y;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
            super(width, height);
            this.point = point;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }
    }
}
