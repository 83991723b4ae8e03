/*
 * Holds a map view's whole state: the current map model and its SDK MapInfo, the loaded drawing,
 * the markers and selection, and the active route and step. setMapKey starts a MapLoadTask whose
 * result comes back through onMapLoaded or onMapLoadFailed, which ignore any map no longer
 * current; markers come from the listener on load. startDirections runs a RouteTask, and
 * onRouteLoaded shows the first step, which may switch maps. MapLayer draws by calling back into
 * drawMap. Gestures and control clicks arrive through the two listener interfaces implemented
 * here, and both tasks report on the UI thread.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.maprender.TransformGestureDetector;
import com.valrorio.meridian.maprender.TransformGestureDetector$TransformGestureListener;
import com.valrorio.meridian.maprender.TransformGestureDetector$TransformGestureOptions;
import com.valrorio.meridian.maps.directions.MapItem;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.maps.directions.RouteStep;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import meridian.analytics.ApiUrls;
import meridian.location.LocationEstimate;
import meridian.location.LocationHelper;
import meridian.model.AppConfig;
import meridian.model.Placemark2;
import meridian.routing.RouteNode;
import meridian.util.NetworkUtils;
import meridian.util.svgparse.SvgDocument;
import meridian.util.svgparse.SvgParser;

/**
 * The SDK map: one map of the loaded app (its SVG or image), the markers of its placemarks, and
 * the {@link MapControls} on top. Pan and zoom come from a {@link TransformGestureDetector}; a tap
 * near a marker selects it and shows the callout. With a destination it asks the route API for
 * directions and pages through the steps.
 */
public class MapView extends FrameLayout implements MapControls.MapControlsListener, TransformGestureDetector$TransformGestureListener {
    private static final String TAG = "MapView";
    /** Taps within this distance of a marker (dp) select it. */
    private static final float TAP_RADIUS_DP = 24f;

    private MapViewListener listener;
    private final MapControls mapControls;
    private final MapLayer mapLayer;
    private final TransformGestureDetector detector;
    /**
     * Screen density, used to turn dp sizes such as the tap reach and marker radii into pixels.
     */
    private final float density;

    /**
     * Never null, because setMapOptions swaps a null for the defaults.
     */
    private MapOptions options = MapOptions.getDefaultOptions();
    /**
     * The map model being shown or loading. It is set before its drawing arrives, so it identifies
     * which load result is current.
     */
    private meridian.model.MapInfo map;
    /**
     * The SDK view of the map, rebuilt only when a load finishes, so during a load it still
     * describes the previous map.
     */
    private MapInfo mapInfo;
    /**
     * A Bitmap or SvgDocument from the load task; anything else, or null, draws only the white map
     * rectangle.
     */
    private Object drawing;
    private final List<Marker> markers = new ArrayList<Marker>();
    private Marker selectedMarker;
    /**
     * Non-null only while a drawing load is in flight.
     */
    private MapLoadTask loadTask;
    /** A centre (map units) to apply once the loading map has loaded, or null. */
    private PointF pendingCenter;

    /**
     * The endpoints of the last directions request, kept so that a change of the accessible-paths
     * preference can ask again.
     */
    private MapItem routeFrom;
    private MapItem routeTo;
    private Route route;
    private RouteStep routeStep;
    private RouteTask routeTask;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        detector = new TransformGestureDetector(this);
        // The map layer is added first, so the controls are drawn above it and receive touches
        // before it.
        mapLayer = new MapLayer(context, this);
        addView(mapLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mapControls = new MapControls(context, null);
        // MapControls looks up its children in onFinishInflate, which only XML inflation calls.
        mapControls.onFinishInflate();
        mapControls.setListener(this);
        addView(mapControls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Whether routes should use accessible paths only (the directions preference). */
    public static boolean isAccessible(Context context) {
        // This reads the same preference file and key that onAccessibilityButtonClick writes.
        return context.getSharedPreferences("Directions", Context.MODE_PRIVATE).getBoolean("UseAccessiblePaths", false);
    }

    public void setListener(MapViewListener listener) {
        this.listener = listener;
    }

    public MapControls getMapControls() {
        return mapControls;
    }

    public void setMapOptions(MapOptions options) {
        this.options = options == null ? MapOptions.getDefaultOptions() : options;
        mapControls.setMapOptions(this.options);
    }

    /**
     * Shows a map of the loaded app by its key. Its drawing loads in the background; the markers
     * are asked of the listener, and the listener hears the load start and finish (or fail).
     */
    public void setMapKey(String mapKey) {
        AppConfig config = AppConfig.getInstance();
        // An unknown key, a null key or a missing AppConfig all give a null map, which is reported
        // below as a load failure.
        meridian.model.MapInfo next = (config == null || mapKey == null) ? null : config.maps.get(mapKey);
        // Compared by identity: the same model object means the same map, so no reload happens.
        if (next != null && next == map) {
            // The map shown (or loading) stays; only the controls follow the route state.
            if (loadTask == null) mapControls.setMap(mapInfo, route, routeStep);
            return;
        }
        if (loadTask != null) {
            // A cancelled AsyncTask never reaches onPostExecute, so its result cannot replace the
            // new map.
            loadTask.cancel(false);
            loadTask = null;
        }
        if (listener != null) listener.onMapLoadStart();
        if (next == null) {
            // A failure here leaves the previous map, drawing and markers in place.
            if (listener != null) listener.onMapLoadFail(new IllegalArgumentException("Unknown map " + mapKey));
            return;
        }
        map = next;
        // Drops a centre queued for the previous map, so it is not applied to this one.
        pendingCenter = null;
        drawing = null;
        markers.clear();
        selectedMarker = null;
        mapControls.setLoading(true);
        mapControls.setCalloutVisible(false, false);
        // A map with neither an SVG nor an image loads at once with no drawing, within this same
        // call.
        if (next.svgUri != null || next.imageUri != null) {
            loadTask = new MapLoadTask(this, next);
            // Runs on the thread pool rather than AsyncTask's default serial executor, so a slow
            // download does not hold up a route task.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            onMapLoaded(next, null);
        }
    }

    final void onMapLoaded(meridian.model.MapInfo loaded, Object loadedDrawing) {
        // A result for a map that has since been replaced is dropped.
        if (loaded != map) {
            return;
        }
        loadTask = null;
        drawing = loadedDrawing;
        AppConfig config = AppConfig.getInstance();
        mapInfo = MapInfo.fromModel(loaded, config);
        markers.clear();
        if (config != null) {
            // Placemarks are looked up by the map id, and hidden ones are skipped before the
            // listener is asked.
            for (Placemark2 placemark : config.getPlacemarksByGroup(loaded.id)) {
                if (placemark.hidden) continue;
                Marker marker = listener != null ? listener.markerForPlacemark(placemark.toPlacemark()) : null;
                if (marker != null) markers.add(marker);
            }
        }
        // The map rectangle is at least 1x1, so a map with zero width or height still gives the
        // detector a non-empty area.
        detector.setViewRect(new RectF(0, 0, Math.max(loaded.width, 1), Math.max(loaded.height, 1)));
        fitMap();
        // A centre queued by the location button is applied after fitting, so it overrides the
        // default centre of the map.
        if (pendingCenter != null) {
            detector.adjustCenter(pendingCenter, false);
            pendingCenter = null;
        }
        mapControls.setMap(mapInfo, route, routeStep);
        mapLayer.invalidate();
        if (listener != null) listener.onMapLoadFinish();
    }

    final void onMapLoadFailed(meridian.model.MapInfo failed, Throwable error) {
        // This is the same staleness check as in onMapLoaded. The previous map's drawing stays,
        // and loading is switched off.
        if (failed != map) {
            return;
        }
        loadTask = null;
        mapControls.setLoading(false);
        if (listener != null) listener.onMapLoadFail(error);
    }

    /** Deselects the marker and hides the callout. */
    public void onMapClick() {
        selectedMarker = null;
        mapControls.setCalloutVisible(false, true);
        mapLayer.invalidate();
    }

    /** Selects a marker of this map and shows its callout. */
    public void selectMarker(Marker marker) {
        // The marker need not be in markers; it is drawn highlighted only when it is one of them.
        selectedMarker = marker;
        mapControls.setCalloutVisible(true, true, marker.getTitle(), marker instanceof PlacemarkMarker);
        mapLayer.invalidate();
        if (listener != null) listener.onMarkerSelect(marker);
    }

    /** The marker of this map standing for the placemark with this key, or null. */
    public Marker findMarker(String placemarkId) {
        for (Marker marker : markers) {
            // Matches on the key's own id only. Because markers holds just the current map's
            // markers, this finds nothing for a placemark on another map.
            if (marker instanceof PlacemarkMarker && ((PlacemarkMarker) marker).getPlacemark().getKey().getId().equals(placemarkId)) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Asks the route API for directions between the two items (a null start means the current
     * location). The first step's map is shown; a failure goes to the listener.
     */
    public void startDirections(MapItem from, MapItem to) {
        routeFrom = from;
        routeTo = to;
        if (routeTask != null) {
            // Cancelling keeps the old result from arriving, and onRouteLoaded also drops any task
            // that is not the latest.
            routeTask.cancel(false);
        }
        routeTask = new RouteTask(this, buildRouteEndpoint(from, to));
        routeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private String buildRouteEndpoint(MapItem from, MapItem to) {
        AppConfig config = AppConfig.getInstance();
        // Builds a path that RouteTask hands to ApiUrls.getApiUri, with every value URI-encoded.
        StringBuilder endpoint = new StringBuilder("route?id=").append(Uri.encode(config.getSiteId()))
                .append("&accessible_only=").append(isAccessible(getContext()) ? 1 : 0);
        // A destination with a placemark key is sent as to; otherwise its placemark type is sent
        // as nearest_type.
        if (to.getPlacemarkKey() != null) {
            endpoint.append("&to=").append(Uri.encode(to.getPlacemarkKey().getId()));
        } else {
            endpoint.append("&nearest_type=").append(Uri.encode(to.getPlacemarkType()));
        }
        if (from != null && from.getPlacemarkKey() != null) {
            endpoint.append("&from_id=").append(Uri.encode(from.getPlacemarkKey().getId()));
        } else {
            // With no start placemark the current fix is used; without a fix, no start is sent at
            // all.
            LocationEstimate fix = LocationHelper.getCurrentFix(getContext());
            if (fix != null && fix.bounds != null) {
                // Locale.US keeps the decimal point a dot whatever the device locale. For example,
                // a centre of (12.5, 3) gives &from_point=12.500000,3.000000.
                endpoint.append("&from_map=").append(Uri.encode(fix.mapId)).append(String.format(Locale.US,
                        "&from_point=%.6f,%.6f", fix.bounds.centerX(), fix.bounds.centerY()));
            }
        }
        // For example, site "s", not accessible, to placemark "p", with a fix on map "m" at (1,2),
        // gives route?id=s&accessible_only=0&to=p&from_map=m&from_point=1.000000,2.000000.
        return endpoint.toString();
    }

    final void onRouteLoaded(RouteTask task, Route loaded) {
        if (task != routeTask) {
            return;
        }
        routeTask = null;
        // A null route becomes an IOException for the listener, and any previous route stays
        // shown.
        if (loaded == null) {
            if (listener != null) listener.onDirectionsError(new IOException("No route found"));
            return;
        }
        route = loaded;
        // Directions open at the first step, which may switch maps.
        showStep(loaded.getSteps().get(0));
    }

    private void showStep(RouteStep step) {
        routeStep = step;
        // A step on the shown map only refreshes the controls. A step elsewhere loads that map,
        // and onMapLoaded refreshes the controls once it has loaded.
        if (map != null && step.getMapKey().equals(map.id)) {
            mapControls.setMap(mapInfo, route, routeStep);
        } else {
            setMapKey(step.getMapKey());
        }
        // indexOf gives the step's position in the route, for example 2 for the third step; a step
        // not in the route gives -1.
        if (listener != null) listener.onRouteStepIndexChange(route.getSteps().indexOf(step));
    }

    private void fitMap() {
        int width = getWidth();
        int height = getHeight();
        // Does nothing before the view is laid out, and onSizeChanged calls it again once the view
        // has a size.
        if (map == null || width <= 0 || height <= 0) {
            return;
        }
        // The scale that fits the whole map in the view. For example, a 2000x1000 map in a
        // 1000x800 view gives min(0.5, 0.8) = 0.5, and zoom is then allowed from half to eight
        // times that.
        float fit = Math.min(width / (float) Math.max(map.width, 1), height / (float) Math.max(map.height, 1));
        detector.setOptions(TransformGestureDetector$TransformGestureOptions.OptionsFactory().setMinScale(fit / 2).setMaxScale(fit * 8));
        detector.setScreenRect(new RectF(0, 0, width, height));
        detector.adjustScale(fit, false);
        // Centres on the middle of the map, in map units.
        detector.adjustCenter(new PointF(map.width / 2f, map.height / 2f), false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitMap();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A drag that starts on the map pans it: the views holding it (the home pager) leave it be.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
            getParent().requestDisallowInterceptTouchEvent(true);
        detector.onTouchEvent(event, true);
        mapLayer.invalidate();
        // Every touch is consumed, so views under the map never receive touches.
        return true;
    }

    // ---------------------------------------------------------------- gestures

    @Override
    public void onTransformChange(Matrix matrix) {
        mapLayer.invalidate();
    }

    @Override
    public void onDown(float x, float y) {
    }

    /** A tap (in map units) selects the nearest marker within reach, or clears the selection. */
    @Override
    public void onTap(float x, float y) {
        // The tap and each marker are compared in screen pixels, so the reach stays the same size
        // at every zoom.
        Matrix toScreen = detector.getMapToScreenMatrix();
        float[] tap = { x, y };
        toScreen.mapPoints(tap);
        float reach = TAP_RADIUS_DP * density;
        Marker nearest = null;
        for (Marker marker : markers) {
            float[] p = { marker.getX(), marker.getY() };
            toScreen.mapPoints(p);
            float distance = (float) Math.hypot(p[0] - tap[0], p[1] - tap[1]);
            if (distance <= reach) {
                // Shrinking the reach to each hit keeps the closest marker. For example, with
                // density 2 the reach starts at 48 px, and markers at 30 px and then 10 px leave
                // the 10 px one.
                reach = distance;
                nearest = marker;
            }
        }
        if (nearest != null) {
            selectMarker(nearest);
        } else {
            onMapClick();
        }
    }

    @Override
    public void onDoubleTap(float x, float y) {
        detector.adjustScale(detector.getCurrentScale() * 2, true);
        mapLayer.invalidate();
    }

    @Override
    public void onTwoFingerTap(float x, float y) {
        detector.adjustScale(detector.getCurrentScale() / 2, true);
        mapLayer.invalidate();
    }

    @Override
    public void onTwoFingerLongPress(float x, float y) {
    }

    // ---------------------------------------------------------------- controls

    @Override
    public void onAccessibilityButtonClick() {
        // The preference is written with apply, so isAccessible reads the new value at once, even
        // before it reaches disk.
        boolean accessible = !isAccessible(getContext());
        getContext().getSharedPreferences("Directions", Context.MODE_PRIVATE).edit().putBoolean("UseAccessiblePaths", accessible).apply();
        mapControls.getAccessibilityButton().setSelected(accessible);
        if (listener != null) listener.onUseAccessiblePathsChange();
        // An earlier request is repeated so the route follows the new setting; routeTo is null
        // once directions have ended.
        if (routeTo != null) {
            startDirections(routeFrom, routeTo);
        }
    }

    @Override
    public void onCalloutClick() {
        if (selectedMarker != null && listener != null) listener.onCalloutClick(selectedMarker);
    }

    @Override
    public void onDirectionsButtonClick() {
        if (selectedMarker != null && listener != null) listener.onDirectionsClick(selectedMarker);
    }

    /** Ends directions mode. */
    @Override
    public void onEndButtonClick() {
        // Without a loaded route this does nothing, even if a route request is still in flight.
        if (route == null) {
            return;
        }
        if (routeTask != null) {
            routeTask.cancel(false);
            routeTask = null;
        }
        route = null;
        routeStep = null;
        // Clearing routeTo stops a preference change from requesting a route again; routeFrom is
        // left set.
        routeTo = null;
        mapControls.setMap(mapInfo, null, null);
        if (listener != null) listener.onDirectionsClosed();
    }

    /** Centres on the current location, switching to its map when needed. */
    @Override
    public void onLocationButtonClick() {
        LocationEstimate fix = LocationHelper.getCurrentFix(getContext());
        if (fix == null || fix.bounds == null) {
            return;
        }
        PointF center = new PointF(fix.bounds.centerX(), fix.bounds.centerY());
        // A fix on another map loads that map first, and the centre is held until the load
        // finishes.
        if (map == null || !map.id.equals(fix.mapId)) {
            setMapKey(fix.mapId);
            // loadTask is null when the map loaded within setMapKey, so the centre is applied
            // right away.
            if (loadTask != null) {
                pendingCenter = center;
                return;
            }
        }
        detector.adjustCenter(center, true);
        mapLayer.invalidate();
    }

    @Override
    public void onMapChange(MapInfo info) {
        setMapKey(info.key);
    }

    @Override
    public void onOverviewMapButtonClick() {
        // overviewKey is null when the map names no overview, and then the button does nothing.
        if (mapInfo != null && mapInfo.overviewKey != null) {
            setMapKey(mapInfo.overviewKey);
        }
    }

    @Override
    public void onRouteOverviewButtonClick() {
        // Returns to the whole-map fit.
        fitMap();
        mapLayer.invalidate();
    }

    @Override
    public void onRouteStepChange(RouteStep step) {
        showStep(step);
    }

    // ---------------------------------------------------------------- drawing

    final void drawMap(Canvas canvas) {
        detector.dampenAndApplyMotion();
        canvas.drawColor(Color.LTGRAY);
        if (map == null) {
            return;
        }
        Matrix toScreen = detector.getMapToScreenMatrix();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF bounds = new RectF(0, 0, map.width, map.height);
        // The map image is drawn in map units under the transform. The route and markers, drawn
        // after restore, are mapped point by point, so their stroke width and circle sizes stay
        // fixed in pixels at every zoom.
        canvas.save();
        canvas.concat(toScreen);
        paint.setColor(Color.WHITE);
        canvas.drawRect(bounds, paint);
        if (drawing instanceof Bitmap) {
            canvas.drawBitmap((Bitmap) drawing, null, bounds, paint);
        } else if (drawing instanceof SvgDocument) {
            ((SvgDocument) drawing).draw(bounds, 0, 1, canvas);
        }
        canvas.restore();
        // Only a step on the shown map draws its path.
        if (routeStep != null && map.id.equals(routeStep.getMapKey())) {
            drawPath(canvas, toScreen, routeStep.getStep().getStepPath(), paint);
        }
        for (Marker marker : markers) {
            float[] p = { marker.getX(), marker.getY() };
            toScreen.mapPoints(p);
            paint.setColor(marker == selectedMarker ? Color.RED : Color.BLUE);
            canvas.drawCircle(p[0], p[1], (marker == selectedMarker ? 9 : 6) * density, paint);
        }
    }

    private void drawPath(Canvas canvas, Matrix toScreen, List<RouteNode> nodes, Paint paint) {
        // A path needs at least two points to show a line.
        if (nodes.size() < 2) {
            return;
        }
        Path path = new Path();
        for (int i = 0; i < nodes.size(); i++) {
            float[] p = { nodes.get(i).x, nodes.get(i).y };
            toScreen.mapPoints(p);
            if (i == 0) path.moveTo(p[0], p[1]);
            else path.lineTo(p[0], p[1]);
        }
        paint.setColor(Color.rgb(0, 122, 255));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5 * density);
        canvas.drawPath(path, paint);
        // Restores the fill style so the marker circles drawn after the path are solid.
        paint.setStyle(Paint.Style.FILL);
    }

    /** The layer under the controls that draws the map and markers. */
    static final class MapLayer extends View {
        private final MapView owner;

        MapLayer(Context context, MapView owner) {
            super(context);
            this.owner = owner;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // All drawing state lives in the owner, and this view only provides the canvas.
            owner.drawMap(canvas);
        }
    }

    /** Loads a map's SVG or image in the background. */
    static final class MapLoadTask extends AsyncTask<Void, Void, Object> {
        private final MapView owner;
        private final meridian.model.MapInfo map;
        private Throwable error;

        MapLoadTask(MapView owner, meridian.model.MapInfo map) {
            this.owner = owner;
            this.map = map;
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                // An SVG is used when a map has both an SVG and an image.
                if (map.svgUri != null) {
                    InputStream stream = NetworkUtils.openStream(map.svgUri, true);
                    // A null stream becomes an exception, so it is reported as a load failure
                    // rather than as a null drawing.
                    if (stream == null) throw new IOException("Could not load " + map.svgUri);
                    try {
                        return SvgParser.parse(stream);
                    } finally {
                        // The stream is closed even if parsing throws.
                        stream.close();
                    }
                }
                Bitmap bitmap = NetworkUtils.loadBitmap(map.imageUri);
                if (bitmap == null) throw new IOException("Could not load " + map.imageUri);
                return bitmap;
            } catch (Exception e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (error != null) {
                Log.w(TAG, "Map load failed", error);
                owner.onMapLoadFailed(map, error);
            } else {
                owner.onMapLoaded(map, result);
            }
        }
    }

    /** Fetches a route from the route API. */
    static final class RouteTask extends AsyncTask<Void, Void, JSONObject> {
        private final MapView owner;
        private final String endpoint;

        RouteTask(MapView owner, String endpoint) {
            this.owner = owner;
            this.endpoint = endpoint;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Only the network fetch runs off the UI thread.
            return NetworkUtils.fetchJsonObject(ApiUrls.getApiUri(endpoint), false);
        }

        /** Parsed here, on the UI thread, because the route's maps join the loaded app. */
        @Override
        protected void onPostExecute(JSONObject result) {
            // Passes itself so the owner can tell whether this is still the latest request.
            owner.onRouteLoaded(this, Route.fromJson(result));
        }
    }

    /**
     * Events of the map view.
     */
    public interface MapViewListener {
        /** The marker to show for a placemark of the map, or null to leave it out. */
        Marker markerForPlacemark(Placemark placemark);

        void onCalloutClick(Marker marker);

        void onDirectionsClick(Marker marker);

        void onDirectionsClosed();

        void onDirectionsError(Throwable err);

        void onMapLoadFail(Throwable err);

        void onMapLoadFinish();

        void onMapLoadStart();

        void onMarkerSelect(Marker marker);

        void onRouteStepIndexChange(int index);

        void onUseAccessiblePathsChange();
    }
}
