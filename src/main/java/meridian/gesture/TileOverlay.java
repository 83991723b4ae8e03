/*
 * Holds the views drawn over the map and hit-tests them. addView measures each view against the
 * viewport size, lays it out at the origin and appends it to the visible list, and also to the
 * persistent list when asked. removeView, clearViews and removeViewsExcept take views back out and
 * drop their drawing caches. findViewAt walks the visible views in list order. For each one it
 * builds a hit rectangle from its PanelLayoutParams, the current scale and the map rotation, and
 * it returns the first view whose rectangle contains the point.
 */
package meridian.gesture;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import meridian.MarkerStyle;
import meridian.PanelLayoutParams;
import meridian.util.SpatialFilter;
import meridian.util.AabbTree;

/**
 * Keeps the views drawn over the map tiles and finds the view at a point.
 */
public class TileOverlay {
    static final String logTag = TileOverlay.class.getSimpleName();

    /**
     * Tree of view entries; TileIntersectFilter reads its nodes' userData to test exact bounds.
     */
    AabbTree spatialIndex = new AabbTree();
    SpatialFilter queryFilter = new TileIntersectFilter(this);
    /**
     * Views tested by findViewAt, in the order they were added.
     */
    ArrayList<View> visibleViews = new ArrayList<View>();
    /**
     * Views added with persist set to true; each is also in visibleViews when added.
     */
    ArrayList<View> persistentViews = new ArrayList<View>();
    /**
     * Visible views that removeViewsExcept leaves in place.
     */
    ArrayList<View> hiddenViews = new ArrayList<View>();
    /**
     * Kept sorted by ZOrderComparator, highest source zIndex first.
     */
    TreeSet<ViewEntry> sortedEntries = new TreeSet<ViewEntry>(new ZOrderComparator(this));
    /**
     * Viewport width and height in pixels: the AT_MOST measure limit and the MATCH_PARENT size in
     * addView.
     */
    PointF viewport = new PointF();
    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    RectF scratchRect = new RectF();
    RectF viewBounds = new RectF();
    Matrix scratchMatrix = new Matrix();
    boolean needsLayout = false;
    public boolean clipEnabled = false;

    public TileOverlay() {
        this((byte) 0);
    }

    private TileOverlay(byte unused) {
    }


    /**
     * x and y are in the same space as the layout params' x and y. rotation is in radians. Returns
     * null when nothing is hit.
     */
    final View findViewAt(float x,
                          float y,
                          float currentScale,
                          float minimumScale,
                          float scaleMid,
                          float rotation)
    {
        View target = null;
        RectF viewRect = new RectF();
        Matrix viewMatrix = new Matrix();


        if (visibleViews != null && visibleViews.size() > 0) {
            // Iterates over an array copy, so changes to visibleViews during the loop do not
            // affect it.
            Object[] index = visibleViews.toArray();
            PanelLayoutParams layoutParams;
            float hitPadding;
            float hitPaddingY;

            for (Object object : index) {
                if (object instanceof View) {
                    View view = (View) object;

                    layoutParams = (PanelLayoutParams) view.getLayoutParams();
                    // offsetY acts as a maximum scale and offsetX as a minimum scale, each with 5%
                    // slack, and 0 turns a check off. For example, offsetY 2 at scale 2.2 gives
                    // 2.09 > 2, so the view is skipped.
                    if ((layoutParams.offsetY > 0 && (currentScale * 0.95f) > layoutParams.offsetY)
                            || (layoutParams.offsetX > 0 && (currentScale * 1.05) < layoutParams.offsetX)) {
                        continue;
                    }

                    viewRect.set(layoutParams.x, layoutParams.y, layoutParams.x + view.getWidth(), layoutParams.y + view.getHeight()); // Create a floating-point rectangle for the view.
                    hitPadding = 0;
                    hitPaddingY = 0;
                    viewMatrix.reset();


                    // Non-clickable views are divided by currentScale, so a 100 px view at scale 2
                    // covers 50 units. dimAlpha and prevOffset, scaled the same way, become the
                    // anchor offsets used by the ANCHOR case.
                    if (!layoutParams.clickable) {
                        viewRect.set(viewRect.left, viewRect.top,
                                viewRect.left + (viewRect.width() / currentScale),
                                viewRect.top + (viewRect.height() / currentScale));
                        hitPadding = layoutParams.dimAlpha / currentScale;
                        hitPaddingY = layoutParams.prevOffset / currentScale;
                    } else {
                        // Clickable views read gravity as a ScaleMode: MIDDLE divides by scaleMid,
                        // MINIMUM by minimumScale, and NONE keeps the full size. gravity must be
                        // at least 1 and within the table, or the lookup throws.
                        switch (LayoutMaps.scaleModeCases[layoutParams.gravity - 1]) {
                        case 2: // ScaleMode.MIDDLE
                            viewRect.set(viewRect.left, viewRect.top,
                                    viewRect.left + (viewRect.width() / scaleMid),
                                    viewRect.top + (viewRect.height() / scaleMid));
                            break;
                        case 3: // ScaleMode.MINIMUM
                            viewRect.set(viewRect.left, viewRect.top,
                                    viewRect.left + (viewRect.width() / minimumScale),
                                    viewRect.top + (viewRect.height() / minimumScale));
                            break;
                        default:
                            break;
                        }
                    }

                    // Position the view using the preferred position.
                    switch (LayoutMaps.positionCases[layoutParams.position - 1]) {
                    // position is likewise 1-based into positionCases.
                    case 1: // MarkerStyle.CENTER
                        // The layout point becomes the rectangle's centre, and the rotation pivots
                        // there.
                        viewRect.offset(-viewRect.width() / 2f, -viewRect.height() / 2f);
                        if (!layoutParams.slideable) {
                            // Slideable views are not rotated. Radians are converted to degrees
                            // and negated, so π/2 becomes -90°.
                            viewMatrix.setRotate((float) (-180 * rotation / Math.PI), viewRect.centerX(), viewRect.centerY()); // Rotate by the inverse of the display angle (for bearing).
                        }
                        break;
                    case 2: // MarkerStyle.BOTTOM
                        // The layout point becomes the bottom centre, which is also the pivot.
                        viewRect.offset(-viewRect.width() / 2f, -viewRect.height());
                        if (!layoutParams.slideable) {
                            viewMatrix.setRotate((float) (-180 * rotation / Math.PI), viewRect.centerX(), viewRect.bottom); // Rotate by the inverse of the display angle (for bearing).
                        }
                        break;
                    case 3: // MarkerStyle.TOP
                        // The layout point becomes the top centre.
                        viewRect.offset(-viewRect.width() / 2f, 0);
                        if (!layoutParams.slideable) {
                            viewMatrix.setRotate((float) (-180 * rotation / Math.PI), viewRect.centerX(), viewRect.top); // Rotate by the inverse of the display angle (for bearing).
                        }
                        break;
                    case 4: // MarkerStyle.ANCHOR
                        // hitPadding and hitPaddingY are zero for clickable views, so those are
                        // not shifted.
                        viewRect.offset(-hitPadding, -hitPaddingY);
                        if (!layoutParams.slideable)
                        {
                            // After the offset, left plus hitPadding is the original layout point,
                            // so the pivot is that point.
                            viewMatrix.setRotate((float) (-180 * rotation / Math.PI), hitPadding + viewRect.left, hitPaddingY + viewRect.top);
                        }
                        break;
                    default:
                        break;
                    }

                    // mapRect keeps the axis-aligned bounds of the rotated rectangle, so a rotated
                    // view's hit area is that bounding box.
                    viewMatrix.mapRect(viewRect); // Transform the display rectangle using the rotation matrix.
                    if (viewRect.contains(x, y)) {
                        target = view;
                        // The first match wins, so earlier-added views take priority.
                        break;
                    }
                }
            }
        }

        return target;
    }

    /**
     * Only visible views have their drawing caches destroyed; all three lists are then emptied.
     */
    public final synchronized void clearViews() {
        for (View view : visibleViews) {
            view.destroyDrawingCache();
        }

        persistentViews.clear();
        visibleViews.clear();
        hiddenViews.clear();
    }


    public final void removeView(View view) {
        if (view != null) {
            // The drawing cache is destroyed only when the view was in the visible list.
            if (visibleViews.remove(view)) {
                view.destroyDrawingCache();
            }
        }

        hiddenViews.remove(view);
        persistentViews.remove(view);
    }


    public final synchronized void addView(final View view, ViewGroup.LayoutParams layoutParams,
                                           boolean persist)
    {
        int widthMeasureSpecifier;
        int heightMeasureSpecifier;

        widthMeasureSpecifier = View.MeasureSpec.makeMeasureSpec((int) viewport.x,
                View.MeasureSpec.AT_MOST);
        heightMeasureSpecifier = View.MeasureSpec.makeMeasureSpec((int) viewport.y,
                View.MeasureSpec.AT_MOST);

        // Null or non-panel params are replaced by panel params at (0, 0) with CENTER position;
        // non-panel params keep their width and height.
        if (layoutParams == null) {
            layoutParams = new PanelLayoutParams(0, 0, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, MarkerStyle.CENTER, true);
        } else if (!(layoutParams instanceof PanelLayoutParams)) {
            layoutParams = new PanelLayoutParams(0, 0, layoutParams.width, layoutParams.height, MarkerStyle.CENTER, true);
        }

        // Measured against the viewport with AT_MOST, so WRAP_CONTENT below resolves to a size
        // bounded by the viewport.
        view.measure(widthMeasureSpecifier, heightMeasureSpecifier);

        PanelLayoutParams panelParams = (PanelLayoutParams) layoutParams;
        view.setLayoutParams(panelParams);


        int width = panelParams.width;
        int height = panelParams.height;

        // MATCH_PARENT and WRAP_CONTENT resolve to the viewport size or the measured size.
        if (width == ViewGroup.LayoutParams.MATCH_PARENT) width = (int) viewport.x;
        // Example: with a 1080×1920 viewport, MATCH_PARENT width gives 1080, while WRAP_CONTENT
        // uses the measured width.
        if (width == ViewGroup.LayoutParams.WRAP_CONTENT) width = view.getMeasuredWidth();


        if (height == ViewGroup.LayoutParams.MATCH_PARENT) height = (int) viewport.y;
        if (height == ViewGroup.LayoutParams.WRAP_CONTENT) height = view.getMeasuredHeight();


        // Laid out at the origin; the map position stays in the params' x and y, which findViewAt
        // applies.
        view.layout(0, 0, width, height);

        // The cache enabled here is destroyed again when the view is removed.
        view.setDrawingCacheEnabled(true);

        // Adding a view twice leaves two entries in the list.
        visibleViews.add(view);
        if (persist) {
            persistentViews.add(view);
        }
    }


    /**
     * Removes all views except the first two views given; hidden views stay visible.
     *
     * @param oldViews The views to keep.
     */
    public final synchronized void removeViewsExcept(View... oldViews) {
        View oldView;
        Iterator<View> iterator = visibleViews.iterator();

        while (iterator.hasNext()) {
            oldView = iterator.next();
            // Hidden views are kept whatever oldViews holds.
            if (!hiddenViews.contains(oldView)) {
                boolean oldViewFound = false;

                // Reads at most two entries. Matching is by identity.
                for (int i = 0; i < 2 && i < oldViews.length; i++) {
                    // Matching is by reference, not equals.
                    if (oldViews[i] == oldView) {
                        oldViewFound = true;
                        break;
                    }
                }

                if (!oldViewFound) {
                    oldView.destroyDrawingCache();
                    // Removal goes through the iterator so the ongoing iteration stays valid.
                    iterator.remove();
                }
            }
        }

        // The persistent list is pruned by the same rule, but hidden views get no exception and no
        // cache is destroyed.
        iterator = persistentViews.iterator();
        while (iterator.hasNext()) {
            oldView = iterator.next();

            boolean oldViewFound = false;

            for (int i = 0; i < 2 && i < oldViews.length; i++) {
                if (oldViews[i] == oldView) {
                    oldViewFound = true;
                    break;
                }
            }

            if (!oldViewFound) {
                iterator.remove();
            }
        }
    }


}
