/*
 * Parses a route API reply into an ordered list of steps. Every step gets the same shared node
 * list and destination object. The reply's maps are merged into the global app config.
 */
package com.valrorio.meridian.maps.directions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import meridian.model.AppConfig;
import meridian.model.MapInfo;
import meridian.model.Placemark2;
import meridian.routing.RouteNode;
import meridian.routing.RouteStep2;

/**
 * A route as the route API answers it ({"destination", "steps", "maps", "nodes"}): its steps in
 * order, each on one map. The steps share the route's node list and destination.
 */
public class Route {
    private final List<RouteStep> steps;

    public Route(List<RouteStep> steps) {
        // The list passed in is stored as given, and getSteps returns that same list.
        this.steps = steps;
    }

    /**
     * The route in a route API reply, or null when there is none or it has no usable step. The
     * reply's maps are added to the loaded app so each step's map can be shown.
     */
    public static Route fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            // The destination, nodes and steps keys are required; a missing key or a malformed
            // element throws and makes the whole parse return null.
            Placemark2 destination = new Placemark2(json.getJSONObject("destination"));
            List<RouteNode> nodes = new ArrayList<RouteNode>();
            JSONArray array = json.getJSONArray("nodes");
            for (int i = 0; i < array.length(); i++) {
                nodes.add(new RouteNode(array.getJSONObject(i)));
            }
            List<RouteStep> steps = new ArrayList<RouteStep>();
            array = json.getJSONArray("steps");
            for (int i = 0; i < array.length(); i++) {
                RouteStep2 step = new RouteStep2(array.getJSONObject(i));
                // The same nodes list instance is assigned to every step rather than a copy.
                step.nodes = nodes;
                step.destination = destination;
                // Steps without a map id are dropped. For example, a reply with 3 steps, one of
                // which has no map id, gives a route of 2 steps.
                if (step.getMapId() != null) {
                    steps.add(new RouteStep(step));
                }
            }
            AppConfig config = AppConfig.getInstance();
            JSONArray maps = json.optJSONArray("maps");
            // With no loaded config, or no maps key, the merge is skipped and the steps are still
            // returned.
            for (int i = 0; config != null && maps != null && i < maps.length(); i++) {
                MapInfo map = new MapInfo(maps.getJSONObject(i));
                // A map already in the config keeps its existing entry; only unknown ids are
                // added.
                if (!config.maps.containsKey(map.id)) {
                    config.maps.put(map.id, map);
                }
            }
            return steps.isEmpty() ? null : new Route(steps);
        } catch (JSONException e) {
            return null;
        }
    }

    public List<RouteStep> getSteps() {
        return steps;
    }
}
