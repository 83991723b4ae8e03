/*
 * Part of the content API stand-in (see ContentServer): route?id=<site>&accessible_only=0|1
 * with &to=<placemark id,id..> or &nearest_type=<type>, and &from_map=<map id>&from_point=x,y or
 * &from_id=<placemark id>. Computes the cheapest walk (Dijkstra) over the "route_graph" of the
 * site's app JSON to the nearest of the destinations and answers
 * {"destination":<placemark>, "steps":[{text, start_index, node_count}], "maps":[<map>], "nodes":[<node>]}
 * (FORMAT.md "Route"). No graph, no start or no reachable destination: 404.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class RouteHandler implements ContentServer.Endpoint {
    /** Metres per second; the app's meridian.routing.RouteGraph uses the same cost model. */
    static final double WALKING_SPEED = 1.3;

    private final SiteData data;

    RouteHandler(SiteData data) {
        this.data = data;
    }

    @Override
    public void handle(ContentServer.Call call) throws Exception {
        JSONObject app = SiteData.appJson(data.require(call.param("id")), call.base);
        JSONObject graph = app.optJSONObject("route_graph");
        if (graph == null) {
            throw new ContentServer.NotFound("route graph of " + call.param("id"));
        }
        Map<String, JSONObject> maps = byId(app.optJSONArray("maps"));
        Map<String, JSONObject> placemarks = byId(app.optJSONArray("placemarks"));
        Map<String, JSONObject> exits = byId(graph.optJSONArray("exits"));
        Map<String, JSONObject> nodes = byId(graph.optJSONArray("nodes"));
        Map<String, List<String>> edges = new HashMap<String, List<String>>();
        for (JSONObject node : nodes.values()) {
            JSONArray links = node.optJSONArray("links");
            for (int i = 0; links != null && i < links.length(); i++) {
                if (nodes.containsKey(links.getString(i))) {
                    link(edges, node.getString("id"), links.getString(i));
                    link(edges, links.getString(i), node.getString("id"));
                }
            }
        }

        // The start: a point on a map, or a placemark.
        JSONObject start = null;
        double[] point = SiteData.pair(call.param("from_point"));
        if (call.query.containsKey("from_map") && point != null) {
            start = nearest(nodes, call.param("from_map"), point[0], point[1]);
        } else if (placemarks.containsKey(call.param("from_id"))) {
            JSONObject from = placemarks.get(call.param("from_id"));
            start = nearest(nodes, from.optString("map_id"), from.optDouble("x", 0), from.optDouble("y", 0));
        }
        if (start == null) {
            throw new ContentServer.NotFound("route start");
        }

        // The destinations: the listed placemarks, or those of the type; each at its nearest node.
        List<JSONObject> destinations = new ArrayList<JSONObject>();
        if (call.query.containsKey("to")) {
            for (String id : call.param("to").split(",")) {
                if (placemarks.containsKey(id.trim())) {
                    destinations.add(placemarks.get(id.trim()));
                }
            }
        } else {
            for (JSONObject p : placemarks.values()) {
                if (p.optString("type", "generic").equals(call.param("nearest_type"))) {
                    destinations.add(p);
                }
            }
        }
        Map<String, JSONObject> goals = new LinkedHashMap<String, JSONObject>();
        for (JSONObject p : destinations) {
            JSONObject node = nearest(nodes, p.optString("map_id"), p.optDouble("x", 0), p.optDouble("y", 0));
            if (node != null && !goals.containsKey(node.getString("id"))) {
                goals.put(node.getString("id"), p);
            }
        }

        List<JSONObject> path = shortestPath(start, goals, nodes, edges, maps, exits, call.flag("accessible_only"));
        if (path == null) {
            throw new ContentServer.NotFound("route");
        }
        JSONObject destination = goals.get(path.get(path.size() - 1).getString("id"));
        call.sendJson(answer(path, destination, maps, exits));
    }

    private static void link(Map<String, List<String>> edges, String a, String b) {
        List<String> list = edges.get(a);
        if (list == null) {
            edges.put(a, list = new ArrayList<String>());
        }
        if (!list.contains(b)) {
            list.add(b);
        }
    }

    private static Map<String, JSONObject> byId(JSONArray array) throws Exception {
        Map<String, JSONObject> map = new LinkedHashMap<String, JSONObject>();
        for (int i = 0; array != null && i < array.length(); i++) {
            map.put(array.getJSONObject(i).getString("id"), array.getJSONObject(i));
        }
        return map;
    }

    /** The node of the map nearest the point, or null when the map has none. */
    private static JSONObject nearest(Map<String, JSONObject> nodes, String mapId, double x, double y) {
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JSONObject node : nodes.values()) {
            if (node.optString("map_id").equals(mapId)) {
                double d = Math.hypot(node.optDouble("x", 0) - x, node.optDouble("y", 0) - y);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = node;
                }
            }
        }
        return best;
    }

    /** Dijkstra from start to the first goal reached; null when none can be. */
    private static List<JSONObject> shortestPath(JSONObject start, Map<String, JSONObject> goals,
            Map<String, JSONObject> nodes, Map<String, List<String>> edges, Map<String, JSONObject> maps,
            Map<String, JSONObject> exits, boolean accessibleOnly) throws Exception {
        Map<String, Double> cost = new HashMap<String, Double>();
        Map<String, String> previous = new HashMap<String, String>();
        List<String> open = new ArrayList<String>();
        cost.put(start.getString("id"), 0.0);
        open.add(start.getString("id"));
        while (!open.isEmpty()) {
            String current = open.get(0);
            for (String id : open) {
                if (cost.get(id) < cost.get(current)) {
                    current = id;
                }
            }
            open.remove(current);
            if (goals.containsKey(current)) {
                List<JSONObject> path = new ArrayList<JSONObject>();
                for (String id = current; id != null; id = previous.get(id)) {
                    path.add(nodes.get(id));
                }
                Collections.reverse(path);
                return path;
            }
            List<String> next = edges.get(current);
            for (int i = 0; next != null && i < next.size(); i++) {
                double edge = edgeCost(nodes.get(current), nodes.get(next.get(i)), maps, exits, accessibleOnly);
                if (edge < 0) {
                    continue;
                }
                double total = cost.get(current) + edge;
                Double known = cost.get(next.get(i));
                if (known == null || total < known) {
                    cost.put(next.get(i), total);
                    previous.put(next.get(i), current);
                    if (!open.contains(next.get(i))) {
                        open.add(next.get(i));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Walking seconds: on one map the length in metres (meters_per_unit) over WALKING_SPEED;
     * between maps the exit's fixed_seconds plus per_floor_seconds per level. -1 when an
     * inaccessible exit is not allowed.
     */
    private static double edgeCost(JSONObject a, JSONObject b, Map<String, JSONObject> maps,
            Map<String, JSONObject> exits, boolean accessibleOnly) {
        JSONObject mapA = maps.get(a.optString("map_id"));
        if (a.optString("map_id").equals(b.optString("map_id"))) {
            double metres = mapA != null ? mapA.optDouble("meters_per_unit", 1) : 1;
            return Math.hypot(b.optDouble("x", 0) - a.optDouble("x", 0), b.optDouble("y", 0) - a.optDouble("y", 0))
                    * metres / WALKING_SPEED;
        }
        JSONObject exit = exits.get(a.optString("exit_type"));
        if (exit == null) {
            exit = exits.get(b.optString("exit_type"));
        }
        if (exit == null || (accessibleOnly && !exit.optBoolean("accessible"))) {
            return -1;
        }
        JSONObject mapB = maps.get(b.optString("map_id"));
        double floors = mapA != null && mapB != null ? Math.abs(mapA.optDouble("level", 0) - mapB.optDouble("level", 0)) : 0;
        return exit.optDouble("fixed_seconds", 0) + exit.optDouble("per_floor_seconds", 0) * floors;
    }

    /** The route: one step per stretch on one map, with the text for its end. */
    private static JSONObject answer(List<JSONObject> path, JSONObject destination, Map<String, JSONObject> maps,
            Map<String, JSONObject> exits) throws Exception {
        JSONArray steps = new JSONArray();
        JSONArray nodes = new JSONArray();
        JSONArray routeMaps = new JSONArray();
        List<String> mapIds = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < path.size(); i++) {
            JSONObject node = path.get(i);
            JSONObject copy = new JSONObject(node.toString());
            copy.remove("links");
            nodes.put(copy);
            String mapId = node.optString("map_id");
            if (!mapIds.contains(mapId) && maps.containsKey(mapId)) {
                mapIds.add(mapId);
                routeMaps.put(maps.get(mapId));
            }
            JSONObject next = i + 1 < path.size() ? path.get(i + 1) : null;
            if (next == null || !next.optString("map_id").equals(mapId)) {
                String text = next == null ? arriveText(destination) : exitText(node, next, maps, exits);
                steps.put(new JSONObject().put("text", text).put("start_index", start).put("node_count", i + 1 - start));
                start = i + 1;
            }
        }
        return new JSONObject().put("destination", destination).put("steps", steps).put("maps", routeMaps)
                .put("nodes", nodes);
    }

    private static String arriveText(JSONObject destination) {
        String text = destination.optString("arrive_text");
        return text.length() > 0 ? text : "Arrived at " + destination.optString("name") + ".";
    }

    /** The node's instruction, or its exit's exit_text with {type} {direction} {map} {level} filled. */
    private static String exitText(JSONObject node, JSONObject next, Map<String, JSONObject> maps,
            Map<String, JSONObject> exits) {
        if (node.optString("instruction").length() > 0) {
            return node.optString("instruction");
        }
        JSONObject exit = exits.get(node.optString("exit_type"));
        JSONObject from = maps.get(node.optString("map_id"));
        JSONObject to = maps.get(next.optString("map_id"));
        if (exit == null || from == null || to == null) {
            return "";
        }
        double levelFrom = from.optDouble("level", 0);
        double levelTo = to.optDouble("level", 0);
        String direction = levelFrom < levelTo ? "up" : levelFrom > levelTo ? "down" : "";
        String level = next.optString("level_name").length() > 0 ? next.optString("level_name")
                : to.optString("level_name").length() > 0 ? to.optString("level_name") : String.valueOf(levelTo);
        return exit.optString("exit_text").replace("{type}", exit.optString("type")).replace("{direction}", direction)
                .replace("{map}", to.optString("name")).replace("{level}", level).replace("  ", " ");
    }
}
