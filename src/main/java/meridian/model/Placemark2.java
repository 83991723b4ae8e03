/*
 * Models a placemark read from placemark JSON. The constructor copies keys into public fields with
 * fallbacks, and buildGeometry turns the flat outline numbers into points, bounds and an area.
 * Geometry tests such as containsPoint need that geometry, and readObject rebuilds it after
 * serialization because outline and bounds are transient while outlinePoints is kept. The
 * comparators set the orders for lists, nesting and grouping, each falling back to the id on ties.
 * Static loaders fetch JSON arrays from the API and build one placemark per element.
 */
package meridian.model;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import meridian.PanelStateListener;
import meridian.analytics.ApiUrls;
import meridian.app.StringIds;
import meridian.location.LocationEstimate;
import meridian.util.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A point of interest on a map, or an area when it has an outline of three or more points. x, y
 * and the outline are in map units.
 */
public class Placemark2 implements ListEntry, Serializable, PanelStateListener {
    private static final String TAG = Placemark2.class.getSimpleName();

    /** Landmark lists: by name. */
    public static final Comparator<Placemark2> DEFAULT_COMPARATOR = new Comparator<Placemark2>() {
        public int compare(Placemark2 a, Placemark2 b) {
            return compareNames(a, b);
        }
    };

    /** The placemarks of a facility: by the level of their map, then by name. */
    public static final Comparator<Placemark2> FACILITY_COMPARATOR = new Comparator<Placemark2>() {
        public int compare(Placemark2 a, Placemark2 b) {
            // Placemarks whose map is not in the loaded app sort as level 0.
            int result = Float.compare(mapLevel(a), mapLevel(b));
            return result != 0 ? result : compareNames(a, b);
        }
    };

    /** Areas to be nested: the larger area first, so smaller ones fall inside it. */
    public static final Comparator<Placemark2> AREA_ORDER = new Comparator<Placemark2>() {
        public int compare(Placemark2 a, Placemark2 b) {
            // Comparing b before a gives descending area: areas 50 and 10 order as 50, then 10.
            int result = Float.compare(b.area, a.area);
            return result != 0 ? result : compareIds(a, b);
        }
    };

    /** Before grouping: areas first (larger first), then points by weight, heaviest first. */
    public static final Comparator<Placemark2> LOAD_ORDER = new Comparator<Placemark2>() {
        public int compare(Placemark2 a, Placemark2 b) {
            if (a.isArea() != b.isArea()) {
                // Any area sorts before any point.
                return a.isArea() ? -1 : 1;
            }
            // Areas compare by area and points by weight, both descending; weights 3 and 1 order
            // as 3, then 1.
            int result = a.isArea() ? Float.compare(b.area, a.area) : Float.compare(b.weight, a.weight);
            return result != 0 ? result : compareIds(a, b);
        }
    };

    /** Leaves of a crowded group: the heaviest stay, the rest move to a new group. */
    public static final Comparator<Placemark2> SPLIT_ORDER = new Comparator<Placemark2>() {
        public int compare(Placemark2 a, Placemark2 b) {
            int result = Float.compare(b.weight, a.weight);
            return result != 0 ? result : compareIds(a, b);
        }
    };

    public String id = "";
    public String key = "";
    public String mapId = "";
    public String mapKey = "";
    public String slug = "";
    public String name = "";
    public String title = "";
    public String subtitle = "";
    public String description = "";
    public String label = "";
    public String text = "";
    public String type = "generic";
    public String group = "";
    public String categoryId = "";
    public String templateId = "";
    public String iconName = "generic";
    public String imageUrl = "";
    public String arriveText = "";
    public String linkedMapKey;
    public transient JSONObject json;
    public transient MapInfo linkedMap;
    public float x;
    public float y;
    public float area;
    public float weight = 1;
    public int zIndex;
    public int count;
    public int visibleCount;
    public boolean hidden;
    public boolean landmark;
    public boolean hasContent;
    public transient RectF bounds;
    /**
     * outline and bounds are transient; they are rebuilt from outlinePoints, which is serialized.
     */
    public transient List<PointF> outline = new ArrayList<PointF>();
    public List<String> names = new ArrayList<String>();
    /**
     * JSON text kept so readObject can rebuild json; null for placemarks made with the no-argument
     * constructor.
     */
    private String jsonText;
    private float[] outlinePoints = new float[0];

    /**
     * Leaves outline empty and bounds null; callers fill the fields themselves, as fromEstimate
     * does.
     */
    public Placemark2() {
    }

    public Placemark2(JSONObject json) {
        this.json = json;
        jsonText = json.toString();
        id = json.optString("id");
        key = id;
        mapId = json.optString("map_id");
        mapKey = mapId;
        // Fallbacks chain from other keys: slug defaults to the id, text to the name when there is
        // no label, and categoryId and iconName to the type.
        slug = json.optString("slug", id);
        name = json.optString("name");
        title = json.optString("title");
        subtitle = json.optString("subtitle");
        description = json.optString("description");
        label = json.optString("label");
        text = label.length() > 0 ? label : name;
        type = json.optString("type", "generic");
        group = json.optString("group");
        categoryId = json.optString("category_id", type);
        templateId = json.optString("template_id");
        iconName = json.optString("icon_name", type);
        imageUrl = json.optString("image_url");
        arriveText = json.optString("arrive_text");
        // The null fallback keeps linkedMapKey null, not empty, when the key is absent.
        linkedMapKey = json.optString("linked_map_id", null);
        JSONObject embeddedMap = json.optJSONObject("linked_map");
        if (embeddedMap != null) {
            // An embedded map object is parsed here; linkedMap is transient, so only linkedMapKey
            // survives serialization.
            linkedMap = new MapInfo(embeddedMap);
        }
        x = (float) json.optDouble("x", 0);
        y = (float) json.optDouble("y", 0);
        weight = (float) json.optDouble("weight", 1);
        zIndex = json.optInt("z_index");
        hidden = json.optBoolean("hidden");
        count = json.optInt("count");
        // Without a visible_count, a hidden placemark counts 0 and a shown one 1.
        visibleCount = json.optInt("visible_count", hidden ? 0 : 1);
        landmark = json.optBoolean("landmark");
        // Without has_content, a placemark has content when it names a template.
        hasContent = json.optBoolean("has_content", templateId.length() > 0);
        JSONArray list = json.optJSONArray("names");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                names.add(list.optString(i));
            }
        }
        JSONArray points = json.optJSONArray("outline");
        // Fewer than six numbers (three points) leave outlinePoints empty, so the placemark stays
        // a point.
        if (points != null && points.length() >= 6) {
            // Rounds an odd count down to whole x, y pairs: seven numbers keep six.
            outlinePoints = new float[points.length() / 2 * 2];
            for (int i = 0; i < outlinePoints.length; i++) {
                // A value that is not a number reads as 0.
                outlinePoints[i] = (float) points.optDouble(i, 0);
            }
        }
        buildGeometry();
    }

    /** Builds outline, bounds and area from the outline points (or the position). */
    private void buildGeometry() {
        outline = new ArrayList<PointF>();
        for (int i = 0; i + 1 < outlinePoints.length; i += 2) {
            outline.add(new PointF(outlinePoints[i], outlinePoints[i + 1]));
        }
        // A single pass grows bounds outward from the first vertex and sums the shoelace terms;
        // the modulo closes the polygon by pairing the last vertex with the first.
        if (isArea()) {
            bounds = new RectF(outline.get(0).x, outline.get(0).y, outline.get(0).x, outline.get(0).y);
            double twiceArea = 0;
            for (int i = 0; i < outline.size(); i++) {
                PointF p = outline.get(i);
                PointF q = outline.get((i + 1) % outline.size());
                bounds.left = Math.min(bounds.left, p.x);
                bounds.top = Math.min(bounds.top, p.y);
                bounds.right = Math.max(bounds.right, p.x);
                bounds.bottom = Math.max(bounds.bottom, p.y);
                // For the triangle (0,0), (4,0), (0,3) the terms are 0, 12 and 0, so twiceArea is
                // 12 and area 6. abs removes the sign given by the winding direction, and the
                // products are taken in double to limit float rounding.
                twiceArea += (double) p.x * q.y - (double) q.x * p.y;
            }
            area = (float) Math.abs(twiceArea / 2);
        } else {
            // A point gets zero-size bounds at its position and zero area.
            bounds = new RectF(x, y, x, y);
            area = 0;
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if (jsonText != null) {
            try {
                json = new JSONObject(jsonText);
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing JSON", e);
            }
        }
        buildGeometry();
    }

    private static int compareNames(Placemark2 a, Placemark2 b) {
        // Case is folded with a fixed locale, so the order does not change with the device
        // language; equal names fall back to the id.
        int result = a.name.toLowerCase(Locale.US).compareTo(b.name.toLowerCase(Locale.US));
        return result != 0 ? result : compareIds(a, b);
    }

    private static int compareIds(Placemark2 a, Placemark2 b) {
        return a.id.compareTo(b.id);
    }

    private static float mapLevel(Placemark2 p) {
        AppConfig config = AppConfig.getInstance();
        MapInfo map = (config != null && config.maps != null) ? config.maps.get(p.mapId) : null;
        return map != null ? map.level : 0;
    }

    /**
     * True when the two rectangles overlap or touch (a point placemark's bounds are empty).
     */
    public static boolean intersects(RectF a, RectF b) {
        // Edges count: a point's zero-size bounds at (5, 5) intersect a rect whose right edge is
        // 5. A null rectangle never intersects.
        return a != null && b != null && a.left <= b.right && b.left <= a.right
                && a.top <= b.bottom && b.top <= a.bottom;
    }

    public boolean isArea() {
        return outline != null && outline.size() >= 3;
    }

    /**
     * True when the placemark has its own detail page.
     */
    public boolean isLocatable() {
        return hasContent;
    }

    public PointF getPosition() {
        return new PointF(x, y);
    }

    /**
     * Whether the point lies inside this area's outline (even-odd rule). Always false for a point.
     */
    public boolean containsPoint(PointF point) {
        // The bounds check rejects far points before the edge loop.
        if (!isArea() || point == null || !onBounds(point)) {
            return false;
        }
        boolean inside = false;
        for (int i = 0, j = outline.size() - 1; i < outline.size(); j = i++) {
            PointF a = outline.get(i);
            PointF b = outline.get(j);
            // The two y tests differ only when the edge crosses the horizontal line through the
            // point, which also keeps b.y - a.y non-zero in the division. Each crossing right of
            // the point flips inside: for the square (0,0), (10,0), (10,10), (0,10) and the point
            // (5, 5), only the edge at x = 10 flips it, giving true.
            if ((a.y > point.y) != (b.y > point.y)
                    && point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    private boolean onBounds(PointF point) {
        return point.x >= bounds.left && point.x <= bounds.right && point.y >= bounds.top && point.y <= bounds.bottom;
    }

    public boolean containsPoints(List<PointF> points) {
        // A null or empty list is not contained; otherwise every point must be inside.
        if (points == null || points.isEmpty()) {
            return false;
        }
        for (PointF p : points) {
            if (!containsPoint(p)) {
                return false;
            }
        }
        return true;
    }

    public boolean containsRect(RectF rect) {
        if (rect == null) {
            return false;
        }
        List<PointF> corners = new ArrayList<PointF>();
        corners.add(new PointF(rect.left, rect.top));
        corners.add(new PointF(rect.right, rect.top));
        corners.add(new PointF(rect.right, rect.bottom));
        corners.add(new PointF(rect.left, rect.bottom));
        // The rect counts as contained when all four corners are inside the outline.
        return containsPoints(corners);
    }

    public boolean containsPlacemark(Placemark2 other) {
        if (other == null) {
            return false;
        }
        // An area is contained when all its outline vertices are; a point is contained when its
        // position is.
        return other.isArea() ? containsPoints(other.outline) : containsPoint(other.getPosition());
    }

    /**
     * The placemarks of one map, from the API (a JSON array). Runs on a background thread;
     * returns an empty list on failure.
     */
    public static List loadForMap(MapInfo map) {
        AppConfig config = AppConfig.getInstance();
        // Returns an empty list, not null, when there is no map or open site or when the fetch
        // fails.
        if (map == null || config == null || config.site == null) {
            return new ArrayList();
        }
        // The ids are inserted as they are, without URI encoding.
        List result = fetchList(String.format("placemarks?id=%s&map_id=%s&related=true", config.site.siteId, map.id));
        return result != null ? result : new ArrayList();
    }

    /**
     * The site's placemarks matching an already URI-encoded text (name, names, type or group), from
     * the API. Returns null on failure.
     */
    public static List search(String encodedQuery) {
        AppConfig config = AppConfig.getInstance();
        if (config == null || config.site == null) {
            return null;
        }
        // Unlike loadForMap, this passes a failed fetch on as null, and the query must already be
        // URI-encoded.
        return fetchList(String.format("placemarks?id=%s&q=%s", config.site.siteId, encodedQuery));
    }

    private static List fetchList(String endpoint) {
        String body = NetworkUtils.fetchString(ApiUrls.getApiUri(endpoint), false);
        // A failed fetch gives null. A body that is not a JSON array is logged and also gives
        // null, while array items that are not objects are skipped.
        if (body == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(body);
            List<Placemark2> result = new ArrayList<Placemark2>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    result.add(new Placemark2(item));
                }
            }
            return result;
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing JSON", e);
            return null;
        }
    }

    /**
     * A placemark standing for the current location estimate, or null when its map is unknown.
     */
    public static Placemark2 fromEstimate(LocationEstimate estimate) {
        // Needs the estimate's bounds and a known floor; the placemark sits at the centre of the
        // estimate's bounds.
        if (estimate == null || estimate.bounds == null || estimate.getFloor() == null) {
            return null;
        }
        Placemark2 result = new Placemark2();
        result.mapId = estimate.mapId;
        result.mapKey = estimate.mapId;
        result.x = estimate.bounds.centerX();
        result.y = estimate.bounds.centerY();
        result.name = AppConfig.getResourceString(StringIds.mr_placemark_current_location_name, "Current Location");
        result.title = result.name;
        result.text = result.name;
        // With no outline it is a point, and with no id equals matches it only to itself.
        result.bounds = new RectF(result.x, result.y, result.x, result.y);
        return result;
    }

    /**
     * The SDK form of this placemark: its key, whose parent is its map's key.
     */
    public Placemark toPlacemark() {
        return new Placemark(new EditorKey(key, new EditorKey(mapKey, null)), name, x, y);
    }

    public String getTitle() {
        return title.length() > 0 ? title : name;
    }

    public String getDescription() {
        // List rows show the subtitle as the description, not the description field.
        return subtitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Placemark2)) {
            return false;
        }
        Placemark2 other = (Placemark2) o;
        // A placemark without an id equals only itself, even when compared with another placemark
        // that has no id.
        return id.length() > 0 && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
