/*
 * The newInstance factories pack the app key, start, destination and options into the fragment
 * arguments, and onCreateView reads them back to build a MapView, choose the first map and start
 * directions. The placemark overloads store both the placemarks, used to pick the first map and to
 * select the destination marker after load, and MapItems made from their keys, used for routing.
 * The fragment is the map view's listener: most handlers do nothing, while map-load finish and
 * directions close and error are passed on to the listeners set here.
 */
package com.valrorio.meridian.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.maps.directions.MapItem;

import meridian.model.AppConfig;

/**
 * Hosts a {@link MapView} for an app. With a destination it shows the destination's map with the
 * destination selected and asks for directions to it. The fragment is the map view's listener
 * until someone else takes over; its handlers forward map-load and directions events to the
 * listeners set here.
 */
public class MapFragment extends Fragment implements MapView.MapViewListener {
    private static final String TAG = "MapFragment";
    private static final String ARG_APP_KEY = "meridian.AppKey";
    private static final String ARG_FROM = "meridian.FromItem";
    private static final String ARG_TO = "meridian.ToItem";
    private static final String ARG_TO_PLACEMARK = "meridian.ToPlacemark";
    private static final String ARG_FROM_PLACEMARK = "meridian.FromPlacemark";
    private static final String ARG_OPTIONS = "meridian.MapOptions";

    private MapView mapView;
    private MapFragmentListener listener;
    private DirectionsListener directionsListener;

    /** Directions from the current location to a placemark; without one, just the app's map. */
    public static MapFragment newInstance(EditorKey appKey, Placemark to) {
        // Passes a null start, which startDirections treats as the current location.
        return newInstance(appKey, null, to);
    }

    /** Directions from one placemark (or the current location when null) to another. */
    public static MapFragment newInstance(EditorKey appKey, Placemark from, Placemark to) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_FROM_PLACEMARK, from);
        args.putSerializable(ARG_TO_PLACEMARK, to);
        // Without a destination no ARG_TO item is stored, so onCreateView only shows a map.
        return create(args, appKey, from == null ? null : MapItem.forPlacemarkKey(from.getKey()),
                to == null ? null : MapItem.forPlacemarkKey(to.getKey()), null);
    }

    /** Directions between two map items; a null start means the current location. */
    public static MapFragment newInstance(EditorKey appKey, MapItem from, MapItem to, MapOptions options) {
        // This overload stores no placemarks, so the first map is the app's default and no marker
        // is selected after load.
        return create(new Bundle(), appKey, from, to, options);
    }

    /**
     * The common tail of the factories. Every key is written even when its value is null, and a
     * null options later means the defaults.
     */
    private static MapFragment create(Bundle args, EditorKey appKey, MapItem from, MapItem to, MapOptions options) {
        args.putSerializable(ARG_APP_KEY, appKey);
        args.putSerializable(ARG_FROM, from);
        args.putSerializable(ARG_TO, to);
        args.putSerializable(ARG_OPTIONS, options);
        MapFragment fragment = new MapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public MapView getMapView() {
        return mapView;
    }

    public void setListener(MapFragmentListener listener) {
        this.listener = listener;
    }

    public void setDirectionsListener(DirectionsListener directionsListener) {
        this.directionsListener = directionsListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment built without the factories still gets an empty bundle, which yields the
        // default map and no directions.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        mapView = new MapView(getActivity());
        // The listener is set before setMapKey, so this fragment hears the first load's start and
        // finish.
        mapView.setListener(this);
        mapView.setMapOptions((MapOptions) args.getSerializable(ARG_OPTIONS));

        Placemark from = (Placemark) args.getSerializable(ARG_FROM_PLACEMARK);
        Placemark to = (Placemark) args.getSerializable(ARG_TO_PLACEMARK);
        // The map shown first: the start's, else the destination's, else the app's default map;
        // a route, once loaded, switches to its first step's map.
        String mapKey = null;
        // A key without a parent names no map, so the next choice is tried. For example, a start
        // key "a/m1/p" gives map "m1".
        if (from != null && from.getKey().getParent() != null) {
            mapKey = from.getKey().getParent().getId();
        } else if (to != null && to.getKey().getParent() != null) {
            mapKey = to.getKey().getParent().getId();
        } else {
            AppConfig config = AppConfig.getInstance();
            meridian.model.MapInfo defaultMap = config != null ? config.getDefaultMap() : null;
            // With no AppConfig or no default map the key is null, which MapView reports as a load
            // failure.
            mapKey = defaultMap != null ? defaultMap.id : null;
        }
        mapView.setMapKey(mapKey);

        MapItem toItem = (MapItem) args.getSerializable(ARG_TO);
        if (toItem != null) {
            // Directions start after the first map is set; when the route arrives, its first
            // step's map replaces that map if it differs.
            mapView.startDirections((MapItem) args.getSerializable(ARG_FROM), toItem);
        }
        return mapView;
    }

    // ---------------------------------------------------------------- default handlers

    @Override
    public Marker markerForPlacemark(Placemark placemark) {
        return new PlacemarkMarker(placemark);
    }

    @Override
    public void onCalloutClick(Marker marker) {
    }

    @Override
    public void onDirectionsClick(Marker marker) {
    }

    @Override
    public void onDirectionsClosed() {
        if (directionsListener != null) directionsListener.onDirectionsClosed();
    }

    @Override
    public void onDirectionsError(Throwable err) {
        // Logged before forwarding, so the failure is recorded even with no directions listener.
        Log.w(TAG, "Directions failed", err);
        if (directionsListener != null) directionsListener.onDirectionsError(err);
    }

    @Override
    public void onMapLoadFail(Throwable err) {
        // Load failures are only logged, since MapFragmentListener has no failure callback.
        Log.w(TAG, "Map load failed", err);
    }

    /** Selects the destination once its map is shown, then tells the listener. */
    @Override
    public void onMapLoadFinish() {
        // Runs after every load, so the destination is selected whenever a loaded map holds its
        // marker, such as a later step's map.
        Placemark to = getArguments() != null ? (Placemark) getArguments().getSerializable(ARG_TO_PLACEMARK) : null;
        // Markers are matched by the placemark's own id alone, not the whole key chain.
        Marker destination = (to != null && mapView != null) ? mapView.findMarker(to.getKey().getId()) : null;
        if (destination != null) {
            mapView.selectMarker(destination);
        }
        if (listener != null) listener.onMapLoadFinish();
    }

    @Override
    public void onMapLoadStart() {
    }

    @Override
    public void onMarkerSelect(Marker marker) {
    }

    @Override
    public void onRouteStepIndexChange(int index) {
    }

    @Override
    public void onUseAccessiblePathsChange() {
    }

    /** Told when the map has loaded. */
    public interface MapFragmentListener {
        void onMapLoadFinish();
    }

    /** Told when directions end or cannot be found. */
    public interface DirectionsListener {
        void onDirectionsClosed();

        void onDirectionsError(Throwable err);
    }
}
