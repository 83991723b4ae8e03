/*
 * Describes one map from its JSON. The constructor copies sizes, flags, image URIs and the
 * six-value transform into public fields, with defaults for absent keys. Placemark lookups and the
 * default map go through the loaded AppConfig. The ClusterGroup is created on first use by
 * getLabelLayer and then reused. Identity is the map id, so separate objects for one map compare
 * equal.
 */
package meridian.model;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One map (floor) of the app: size, images, level and the geo-reference matrix that takes
 * (longitude * scale, -latitude) to map x, y. The placemark clusters are built on first use.
 */
public class MapInfo {
    public String id = "";
    public String mapId = "";
    /**
     * id, mapId and key all hold the same value after the JSON constructor.
     */
    public String key = "";
    public String name = "";
    public String levelName = "";
    public String groupId = "";
    public String backgroundColor = "";
    public int width;
    public int height;
    public int floor;
    public int zoomLevel;
    public int rotation;
    public float level;
    public float heading;
    public float scale = 1;
    public float pixelScale = 1;
    public float metersPerUnit = 1;
    /** The lat/lng to map transform; transform is the same object. */
    public Matrix matrix = new Matrix();
    /**
     * transform aliases matrix; assigning a new Matrix to one field leaves the other on the old
     * one.
     */
    public Matrix transform = matrix;
    public boolean enabled = true;
    public boolean locationEnabled;
    public boolean unlimitedZoom;
    public boolean isDefault;
    public String token = "";
    public Uri svgUri;
    public Uri imageUri;
    public Bitmap image;
    private ClusterGroup clusters;

    /**
     * A blank map (for example the slideshow's image holder).
     */
    public MapInfo() {
    }

    public MapInfo(JSONObject json) {
        id = json.optString("id");
        mapId = id;
        key = id;
        name = json.optString("name");
        levelName = json.optString("level_name");
        groupId = json.optString("group_id");
        backgroundColor = json.optString("background_color");
        width = json.optInt("width");
        height = json.optInt("height");
        floor = json.optInt("floor");
        zoomLevel = json.optInt("zoom_level");
        rotation = json.optInt("rotation");
        level = (float) json.optDouble("level", 0);
        heading = (float) json.optDouble("heading", 0);
        scale = (float) json.optDouble("scale", 1);
        pixelScale = (float) json.optDouble("pixel_scale", 1);
        metersPerUnit = (float) json.optDouble("meters_per_unit", 1);
        enabled = json.optBoolean("enabled", true);
        locationEnabled = json.optBoolean("location_enabled");
        unlimitedZoom = json.optBoolean("unlimited_zoom");
        isDefault = json.optBoolean("default");
        token = json.optString("token");
        String svg = json.optString("svg_url");
        // An empty or absent URL leaves the Uri null, which isSvg and isValid test.
        svgUri = svg.length() > 0 ? Uri.parse(svg) : null;
        String raster = json.optString("image_url");
        imageUri = raster.length() > 0 ? Uri.parse(raster) : null;
        JSONArray values = json.optJSONArray("transform");
        // Any other length leaves the identity matrix. Matrix.setValues reads a row-major 3x3
        // array, so the JSON order a, b, c, d, tx, ty is laid out as rows a, b, tx / c, d, ty / 0,
        // 0, 1.
        if (values != null && values.length() == 6) {
            // [a, b, c, d, tx, ty]: x = a*u + b*v + tx, y = c*u + d*v + ty.
            matrix.setValues(new float[] {
                    (float) values.optDouble(0), (float) values.optDouble(1), (float) values.optDouble(4),
                    (float) values.optDouble(2), (float) values.optDouble(3), (float) values.optDouble(5),
                    0, 0, 1 });
        }
    }

    /**
     * The app's default map, or null before an app is loaded.
     */
    public static MapInfo getDefault() {
        AppConfig config = AppConfig.getInstance();
        return config != null ? config.getDefaultMap() : null;
    }

    /** Two MapInfo objects of one map id are the same map (each route reply builds its own). */
    @Override
    public boolean equals(Object o) {
        return o instanceof MapInfo && id.equals(((MapInfo) o).id);
    }

    @Override
    public int hashCode() {
        // Uses the same id as equals, so equal maps always hash alike.
        return id.hashCode();
    }

    public boolean isSvg() {
        return svgUri != null;
    }

    public boolean isValid() {
        // A map needs an id and at least one image source: an SVG URI, a raster URI or an already
        // loaded Bitmap.
        return id.length() > 0 && (svgUri != null || imageUri != null || image != null);
    }

    public RectF getBounds() {
        // Map-unit bounds from the origin to width, height; a map without sizes gives an empty
        // rect.
        return new RectF(0, 0, width, height);
    }

    /**
     * The placemarks of this map in the loaded app.
     */
    public List getPlacemarks() {
        AppConfig config = AppConfig.getInstance();
        // Returns a new list, so changing it leaves the list from AppConfig as it was. Without a
        // loaded app the list is empty.
        return config != null ? new ArrayList(config.getPlacemarksByGroup(id)) : new ArrayList();
    }

    /**
     * The label layer: the cluster tree of this map's placemarks, built on first use.
     */
    public ClusterGroup getLabelLayer() {
        // Built on the first call and then reused by this object; getGroups returns the same tree.
        if (clusters == null) {
            clusters = new ClusterGroup(this);
        }
        return clusters;
    }

    public ClusterGroup getGroups() {
        return getLabelLayer();
    }
}
