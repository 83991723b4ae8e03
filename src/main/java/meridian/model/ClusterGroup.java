/*
 * Builds a tree of map placemarks in which area placemarks become nested groups and point
 * placemarks become leaves of a group that holds them. It then turns the tree into scale-limited
 * label views on a tile overlay. Building from MapInfo sorts the placemarks, unions their bounds
 * and inserts the areas first through addGroup, which nests, adopts or merges against existing
 * children. It then inserts the points through addPlacemark and caps each group's direct entries
 * with split. addMarkersTo walks the tree with layoutMarkers, giving each placemark id one layout
 * entry whose visible scale range depends on root area and nesting, and builds a view per entry
 * with a cached icon.
 */
package meridian.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import meridian.MarkerStyle;
import meridian.PanelLayoutParams;
import meridian.gesture.TileOverlay;
import meridian.util.ResourceUtils;
import meridian.view.MapCallbacks;
import meridian.view.MapLabelView;

public class ClusterGroup {

    private static final String TAG = ClusterGroup.class.getSimpleName();

    /**
     * The area placemark whose outline defines this group; null for groups built from a list,
     * which are the top level and those created by split.
     */
    public Placemark2 root = null;
    /**
     * Nested ClusterGroup instances in a raw list, cast on each read.
     */
    public ArrayList children = new ArrayList();
    /**
     * Point placemarks kept at this level because no child accepted them.
     */
    public ArrayList leaves = new ArrayList();

    /**
     * Union of member bounds for list-built groups; area groups take the root's rect lazily in
     * getBounds, and split children share the parent's RectF object, so changing one changes both.
     */
    private RectF bounds = null;
    public float scale = -1.0f;
    /**
     * Grows by a factor of 1.1 for every placemark offered to a root-less group; -1 means none
     * yet.
     */
    private float zoomFactor = -1.0f;

    /**
     * Drawables keyed by placemark type, created lazily and kept across addMarkersTo calls.
     */
    private HashMap iconCache;
    
    private int cachedIndex = -1;

    /**
     * Wraps a single area as a group root with empty lists, so addPlacemarks(null) returns at once
     * and split has nothing to do; contents arrive later through addGroup and addPlacemark.
     */
    private ClusterGroup(Placemark2 placemark) {
        // Only areas can be the root of a group.
        if (!placemark.isArea()) {
            throw new RuntimeException("Placemark " + placemark.id + " is not an area, "
                    + "it can not be the root of a group.");
        }
        root = placemark;
        root.weight *= 1.1;
        addPlacemarks(null);
        split(30);
    }

    public ClusterGroup(MapInfo mapData) {
        this(sortPlacemarks(mapData.getPlacemarks()));
    }

    /**
     * Sorts in place and returns the same list, so the list from getPlacemarks is reordered, and
     * load order decides which placemarks are inserted first and thus how groups nest and merge.
     */
    private static List sortPlacemarks(List placemarks) {
        // Sort placemarks before grouping them.
        Collections.sort(placemarks, Placemark2.LOAD_ORDER);
        return placemarks;
    }

    /**
     * Bounds are computed first because addPlacemarks drops every placemark whose bounds do not
     * intersect getBounds().
     */
    private ClusterGroup(List placemarks) {
        computeBounds(placemarks);
        addPlacemarks(placemarks);
        split(30);
    }

    /**
     * Limits a group to maxClusterSize+1 direct entries by moving surplus leaves into a new
     * root-less child, then recurses. Example with 30, 5 children and 40 leaves: 45 > 31 and 5 <
     * 31, so startingAtIndex is 25; the first 25 leaves in SPLIT_ORDER stay, the other 15 form the
     * new child, leaving 6 children and 25 leaves. Groups with 31 or more children are not split.
     */
    private void split(int maxClusterSize) {
        // Find clusters that are too big
        if (children.size() + leaves.size() > maxClusterSize + 1
                && children.size() < maxClusterSize + 1) {
            // Split to get rid of (size - maxClusterSize) markers
            Collections.sort(leaves, Placemark2.SPLIT_ORDER);
            // Here children.size() is at most 30, so the index is never negative.
            int startingAtIndex = maxClusterSize - children.size();
            // Collect the ones to remove:
            List moveThese = leaves.subList(startingAtIndex, leaves.size());
            // Got it, now keep these and add a new ClusterGroup with the rest.
            leaves = new ArrayList(leaves.subList(0, startingAtIndex));
            // moveThese still views the old list, which is no longer changed; the new group runs
            // its own addPlacemarks and split before its bounds are replaced below.
            ClusterGroup c = new ClusterGroup(moveThese);
            // The new group shares this group's bounds.
            c.bounds = this.bounds;
            children.add(c);
        }
        // Recursively split children.
        for (Iterator i = children.iterator(); i.hasNext();) {
            ((ClusterGroup) i.next()).split(maxClusterSize);
        }
    }

    /**
     * Null means nothing to add, which is what the area constructor passes.
     */
    private void addPlacemarks(List placemarks) {
        if (placemarks == null) {
            return;
        }
        // Break into separate lists to try to add areas at top level.
        ArrayList areas = new ArrayList();
        ArrayList points = new ArrayList();
        if (root != null) {
            for (Iterator i = placemarks.iterator(); i.hasNext();) {
                Object next = i.next();
                Placemark2 pm = (Placemark2) next;
                if (Placemark2.intersects(root.bounds, pm.bounds)) {
                    if (!pm.isArea()) {
                        if (root.containsPoint(pm.getPosition())) {
                            points.add(pm);
                        }
                    } else if (!root.containsPlacemark(pm)
                            && !root.containsPoint(pm.outline.get(0))) {
                        areas.add(pm);
                    }
                }
            }
        } else {
            for (Iterator i = placemarks.iterator(); i.hasNext();) {
                Object next = i.next();
                Placemark2 pm = (Placemark2) next;
                if (Placemark2.intersects(getBounds(), pm.bounds)) {
                    if (pm.isArea()) {
                        areas.add(pm);
                    } else {
                        points.add(pm);
                    }
                }
            }
        }
        // Areas are inserted first, in AREA_ORDER, so their groups exist when the points follow
        // and addPlacemark can route each point into a group that contains it instead of keeping
        // it as a leaf here.
        Collections.sort(areas, Placemark2.AREA_ORDER);
        Iterator iterator = areas.iterator();
        while (iterator.hasNext()) {
            addPlacemark((Placemark2) iterator.next());
        }
        iterator = points.iterator();
        while (iterator.hasNext()) {
            addPlacemark((Placemark2) iterator.next());
        }
    }

    /**
     * Inserts an area group into this level and always returns true. A child with the same
     * non-null root, or a root-less child with equal bounds, means it is already present. Each
     * overlapping child then either takes newGroup inside it, moves inside newGroup, or is merged
     * with it; the tests use the root outline when there is one and bounds otherwise.
     */
    private boolean addGroup(ClusterGroup newGroup) {
        cachedIndex = -1;
        // Check if already contained.
        Iterator iterator = children.iterator();
        while (iterator.hasNext()) {
            ClusterGroup existing = (ClusterGroup) iterator.next();
            if (existing.root == newGroup.root) {
                if (existing.root != null) {
                    return true;
                } else if (newGroup.getBounds().equals(existing.getBounds())) {
                    return true;
                }
            }
        }
        // not the exact same group already present, so continue:
        boolean addAsNode = true;
        // addAsNode turns false once newGroup has absorbed a child, after which it can no longer
        // be nested into a later child; until then it can be nested into several overlapping
        // children. initialMarker stays true only if no child took newGroup.
        boolean initialMarker = true;
        iterator = children.iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            ClusterGroup cluster = (ClusterGroup) next;
            if (!Placemark2.intersects(cluster.getBounds(), newGroup.getBounds())) {
                // Skip groups that do not overlap.
                continue;
            }
            if (cluster.root == null) {
                // Bounding box of current cluster encloses newGroup
                if (addAsNode && cluster.getBounds().contains(newGroup.getBounds())) {
                    cluster.addGroup(newGroup);
                    initialMarker = false;
                    // Contained, so stop
                    continue;
                }
                // newGroup encloses the cluster, so move the cluster into it.
                if (newGroup.root != null && newGroup.root.containsRect(cluster.getBounds())) {
                    // Removal goes through the iterator; calling children.remove during the loop
                    // would make the next next() throw ConcurrentModificationException.
                    iterator.remove();
                    newGroup.addGroup(cluster);
                    addAsNode = false;
                    continue;
                }
                if (newGroup.root == null && newGroup.getBounds().contains(cluster.getBounds())) {
                    iterator.remove();
                    newGroup.addGroup(cluster);
                    addAsNode = false;
                    continue;
                }
                // Neither encloses the other: merge.
                cluster.mergeGroup(newGroup);
            } else {
                if (addAsNode
                        && ((newGroup.root != null && cluster.root
                                .containsPoints(newGroup.root.outline)) || (newGroup.root == null && cluster.root
                                .containsRect(newGroup.getBounds())))) {
                    cluster.addGroup(newGroup);
                    initialMarker = false;
                    // Contained, done
                    continue;
                }
                if (newGroup.root != null && newGroup.root.containsPoints(cluster.root.outline)) {
                    iterator.remove();
                    newGroup.addGroup(cluster);
                    addAsNode = false;
                    continue;
                }
                if (newGroup.root == null && cluster.root.containsRect(newGroup.getBounds())) {
                    iterator.remove();
                    newGroup.addGroup(cluster);
                    addAsNode = false;
                    continue;
                }
                // Neither encloses the other: merge.
                cluster.mergeGroup(newGroup);
            }
        }
        // The leaves are copied, not moved: they also stay in this group's leaves, and newGroup
        // accepts them without testing its root outline.
        if (initialMarker) {
            // Not nested anywhere: add as a direct child and give it this group's leaves.
            for (Iterator i = leaves.iterator(); i.hasNext();) {
                newGroup.addPlacemark((Placemark2) i.next());
            }
            children.add(newGroup);
        }
        return true;
    }

    /**
     * Copies the first rect so widening never changes a placemark's own bounds; placemarks without
     * bounds are skipped, and bounds stays null if none has any. Example: [0,0,10,10] and
     * [5,-2,20,8] give [0,-2,20,10].
     */
    private void computeBounds(List markers) {
        for (Iterator i = markers.iterator(); i.hasNext();) {
            RectF bounds = ((Placemark2) i.next()).bounds;
            if (this.bounds == null && bounds != null) {
                this.bounds = new RectF(bounds);
            } else if (this.bounds != null && bounds != null) {
                this.bounds.left = Math.min(this.bounds.left, bounds.left);
                this.bounds.top = Math.min(this.bounds.top, bounds.top);
                this.bounds.right = Math.max(this.bounds.right, bounds.right);
                this.bounds.bottom = Math.max(this.bounds.bottom, bounds.bottom);
            }
        }
    }

    private boolean addPlacemark(Placemark2 placemark) {
        if (root != null) {
            // Every insertion, area or point, raises the root's weight by 10%; root-less groups
            // grow zoomFactor instead, to 1.1, 1.21 and 1.331 after three placemarks.
            root.weight *= 1.1f;
        } else {
            if (zoomFactor != -1f) {
                zoomFactor *= 1.1f;
            } else {
                zoomFactor = 1.1f;
            }
        }

        if (placemark.isArea()) {
            // Each area gets a fresh group, whose constructor raises that area's weight once more.
            return addGroup(new ClusterGroup(placemark));
        } else {
            // The duplicate check covers only this level's leaves.
            if (!leaves.contains(placemark)) {
                // Added status is set to true when the marker did not belong to
                // a cluster.
                boolean added = true;
                // A point goes into every child whose bounds contain it and, for rooted children,
                // whose outline contains it, so it can land in several sibling groups.
                Iterator iterator = children.iterator();
                while (iterator.hasNext()) {
                    ClusterGroup pm = (ClusterGroup) iterator.next();
                    // check for the two conditions under which to follow a
                    // cluster.
                    if (pm.getBounds().contains(placemark.x, placemark.y)) {
                        if (pm.root == null) {
                            pm.addPlacemark(placemark);
                            added = false;
                        } else if (pm.root.containsPoint(placemark.getPosition())) {
                            pm.addPlacemark(placemark);
                            added = false;
                        }
                    }
                }
                if (added) {
                    leaves.add(placemark);
                }
            }
        }
        return true;
    }

    /**
     * Used when overlapping groups do not enclose each other. Copies this group's leaves into
     * newGroup, then hands each overlapping child that newGroup encloses to newGroup, or repeats
     * the merge one level down. Unlike addGroup, nothing is removed, so an adopted child stays
     * under this group as well. Always returns true.
     */
    private boolean mergeGroup(ClusterGroup newGroup) {
        for (Iterator i = leaves.iterator(); i.hasNext();) {
            newGroup.addPlacemark((Placemark2) i.next());
        }
        for (Iterator i = children.iterator(); i.hasNext();) {
            ClusterGroup cluster = (ClusterGroup) i.next();
            if (!Placemark2.intersects(cluster.getBounds(), newGroup.getBounds())) {
                // Skip groups that do not overlap.
                continue;
            }
            if (cluster.root == null) {
                // newGroup encloses the cluster.
                if (newGroup.root != null && newGroup.root.containsRect(cluster.getBounds())) {
                    newGroup.addGroup(cluster);
                    // Contained, so stop
                    continue;
                }
                if (newGroup.root == null && newGroup.getBounds().contains(cluster.getBounds())) {
                    newGroup.addGroup(cluster);
                    continue;
                }
                // Neither encloses the other: merge further down.
                cluster.mergeGroup(newGroup);
            } else {

                if (newGroup.root != null && newGroup.root.containsPoints(cluster.root.outline)) {
                    newGroup.addGroup(cluster);
                    // Contained, done
                    continue;
                }
                if (newGroup.root == null && newGroup.getBounds().contains(cluster.getBounds())) {
                    newGroup.addGroup(cluster);
                    continue;
                }
                cluster.mergeGroup(newGroup);
            }
        }
        return true;
    }

    /**
     * For area groups, adopts the root's RectF object itself rather than a copy; returns null if
     * neither this group nor its root has bounds.
     */
    public final RectF getBounds() {
        if (bounds == null && root != null && root.bounds != null) {
            bounds = root.bounds;
        }
        return bounds;
    }

    /**
     * Depth-first search: returns this group if pm is its root or one of its leaves, else the
     * first child subtree that finds it, else null; since a placemark can sit in several groups,
     * child order decides which one is returned.
     */
    public final ClusterGroup findGroup(Placemark2 pm) {
        ClusterGroup result = this;
        if (root == null || pm != root) {
            // Search leaves, if not contained search each child
            if (!leaves.contains(pm)) {
                result = null;
                for (Iterator i = children.iterator(); i.hasNext();) {
                    ClusterGroup found = ((ClusterGroup) i.next()).findGroup(pm);
                    if (found != null) {
                        result = found;
                        break;
                    }
                }
            }
        }
        return result;
    }

    public final void addMarkersTo(TileOverlay tiledOverlay, final Context context,
            RectF mapBounds, float maxZoomLevel, float zoomLevel,
            final View.OnClickListener clickHandler, MapCallbacks callbacks) {

        tiledOverlay.clipEnabled = true;

        ZoomScale scales = new ZoomScale(zoomLevel, maxZoomLevel);
        // Square of the larger map side divided by zoom, against which root areas are compared in
        // layoutMarkers; 2000x1000 bounds at zoom 4 give 500 squared, 250000.
        float maxGroupScale = (float) Math.pow(Math.max(mapBounds.width(), mapBounds.height())
                / zoomLevel, 2);

        // Keyed by placemark id, so a placemark reached through several groups gets one marker;
        // Hashtable iteration order is unspecified, so views are added in no fixed order.
        Hashtable markers = new Hashtable(leaves.size() + children.size() + 1);
        layoutMarkers(this, markers, 0, scales.maxScale, maxGroupScale, scales);

        Iterator iterator = markers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            PanelLayoutParams marker = (PanelLayoutParams) entry.getValue();
            if (marker.listener == null) {
                continue;
            }
            Placemark2 p = (Placemark2) marker.listener;
            if (p.hidden) {
                continue;
            }
            String iconResourceName = p.type;
            if (iconCache == null) {
                iconCache = new HashMap();
            }
            Drawable drawable = (Drawable) iconCache.get(iconResourceName);
            if (drawable == null) {
                Bitmap original = ResourceUtils.loadIcon2Bitmap(context,
                        iconResourceName);
                // If the "generic" icon also fails to load, drawable stays null, the label is
                // built without an icon and nothing is cached, so loading is tried again for the
                // next marker of that type.
                if (original == null) {
                    original = ResourceUtils.loadIcon2Bitmap(context,
                            "generic");
                }
                if (original != null) {
                    // overlayBitmap gets the original drawn one pixel lower at alpha 0xA6, then
                    // SRC_IN with white keeps only its alpha; colorBitmap becomes a white copy
                    // with the original alpha, drawn over it at the origin.
                    Bitmap overlayBitmap = Bitmap.createBitmap(original.getWidth(),
                            original.getHeight(), Bitmap.Config.ARGB_8888);
                    Bitmap colorBitmap = Bitmap.createBitmap(original.getWidth(), original.getHeight(),
                            Bitmap.Config.ARGB_8888);
                    Canvas overlayCanvas = new Canvas(overlayBitmap);
                    Canvas colorCanvas = new Canvas(colorBitmap);
                    Paint trans = new Paint(Paint.FILTER_BITMAP_FLAG);
                    trans.setAlpha(0xA6);
                    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                    overlayCanvas.drawBitmap(original, 0, 1, trans);
                    overlayCanvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
                    colorCanvas.drawBitmap(original, 0, 0, paint);
                    colorCanvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
                    overlayCanvas.drawBitmap(
                            colorBitmap, 0, 0, paint);
                    drawable = new BitmapDrawable(context.getResources(), overlayBitmap);
                    // Only overlayBitmap lives on inside the drawable; the source and the
                    // temporary bitmap are recycled.
                    original.recycle();
                    colorBitmap.recycle();
                    iconCache.put(iconResourceName, drawable);
                }                
            }


            int color = AppConfig.getInstance().theme.labelColor;
            View placemarkView = new MapLabelView(context,
                    (p.label != null) ? p.label : p.type, drawable, color);
            marker.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            marker.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            marker.clickable = false;
            placemarkView.setOnClickListener(clickHandler);
            // A decorator can wrap or replace the view; a null return keeps the plain label.
            if (callbacks != null) {
                View addedView = callbacks.decorate(placemarkView);
                if (addedView != null) {
                    placemarkView = addedView;
                }
            }
            tiledOverlay.addView(placemarkView, marker, false);
        }
    }

    /**
     * Gives each marker a visible scale range and recurses through children. For a rooted cluster,
     * index = root area / maxClusterScale, and values below 1 go through -1/index + 2, the mapping
     * ZoomScale applies to zooms. Example: area 125000 against 250000 gives 0.5, mapped to 0, so
     * innerScale equals scales.offset.
     */
    private void layoutMarkers(ClusterGroup cluster, Hashtable markers,
            float outerScale, float maxScale, float maxClusterScale, ZoomScale scales) {
        float innerScale;
        if (cluster.root != null) {
            float index = cluster.root.area / maxClusterScale;
            if (index < 1.0f) {
                index = -1.0f / index + 2;
            }
            innerScale = index + scales.offset;
            // A negative result falls back to 95% of the maximum scale, and an empty cluster to
            // the full maximum.
            if (innerScale < 0) {
                innerScale = scales.maxScale * 0.95f;
            }
            // If nothing is inside, use the maximum scale.
            if (cluster.leaves.size() + cluster.children.size() <= 0) {
                innerScale = maxScale;
            }
            // Create or update the marker of the cluster root.
            PanelLayoutParams marker = (PanelLayoutParams) markers.get(cluster.root.id);
            if (marker == null) {
                marker = new PanelLayoutParams(Math.round(cluster.root.x), Math.round(cluster.root.y),
                        0, 0, MarkerStyle.CENTER, false);
                marker.listener = cluster.root;
                markers.put(cluster.root.id, marker);
            }
            // The root shows from the outer scale up to the inner scale.
            // PanelLayoutParams keeps the max scale in offsetY and the min scale in offsetX (TileView).
            marker.offsetY = scales.scaleFor(innerScale);
            marker.offsetX = scales.scaleFor(outerScale);
        } else {
            innerScale = maxScale;
        }
        // Contents appear slightly below the root's inner scale.
        if (cluster.root != null) {
            // Contents of a rooted cluster start at 95% of innerScale, capped at 95% of maxScale;
            // a root-less cluster passes its outerScale through unchanged, which is 0 at the top.
            outerScale = innerScale * 0.95f;
            if (outerScale > scales.maxScale * 0.95f) {
                outerScale = scales.maxScale * 0.95f;
            }
        }

        for (Iterator i = cluster.leaves.iterator(); i.hasNext();) {
            Placemark2 p = (Placemark2) i.next();
            PanelLayoutParams marker = (PanelLayoutParams) markers.get(p.id);
            if (marker == null) {
                marker = new PanelLayoutParams(Math.round(p.x), Math.round(p.y),
                        0, 0, MarkerStyle.CENTER, true);
                marker.listener = p;
                markers.put(p.id, marker);
            }
            // Leaves stay visible from outerScale up to the maximum scale.
            marker.offsetY = scales.scaleFor(maxScale);
            marker.offsetX = scales.scaleFor(outerScale);
        }
        for (Iterator i = cluster.children.iterator(); i.hasNext();) {
            ClusterGroup child = (ClusterGroup) i.next();
            // Rooted children start where this cluster's contents start; root-less children, such
            // as split overflow, start at 95% of maxScale.
            float scaleGroup = child.root != null ? outerScale : 0.95f * maxScale;
            layoutMarkers(child, markers, scaleGroup, maxScale, maxClusterScale, scales);
        }
    }
}
