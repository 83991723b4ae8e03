/*
 * Builds the walkable graph once per loaded app configuration and answers two questions: which
 * node is nearest a placemark, and which chain of nodes is cheapest from a start to any of several
 * goals. GraphData turns the JSON into nodes, two-way neighbour lists and exit definitions.
 * PathFinder reads those together with the app's maps, whose scale and level turn edges into
 * seconds. Placemarks are meant to be snapped with findNode and the returned nodes passed to
 * findPath, because the search matches nodes by object identity.
 */
package meridian.routing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import meridian.model.AppConfig;
import meridian.model.ExitInfo;
import meridian.model.MapInfo;
import meridian.model.Placemark2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The site's route graph, for sites that route on the device (not standard-UI): the "route_graph"
 * object of the current app JSON, {"exits":[ExitInfo], "nodes":[RouteNode with "links"]}.
 * Costs are walking seconds: an edge on one map costs its length in metres over WALKING_SPEED; an
 * edge between maps is an exit and costs its fixed_seconds plus per_floor_seconds for each level
 * between the two maps.
 */
public class RouteGraph {
	/** Metres per second. */
	static final float WALKING_SPEED = 1.3f;

	/**
	 * The cached graph and the configuration object it was built from; both are read and written
	 * only inside the synchronized getInstance.
	 */
	private static RouteGraph instance;
	private static AppConfig instanceConfig;

	public final GraphData graphData;
	public final PathFinder pathFinder;

	RouteGraph(JSONObject json, Map<String, MapInfo> maps) {
		graphData = new GraphData(json);
		pathFinder = new PathFinder(graphData, maps);
	}

	/** The graph of the current app, read once per app. */
	public static synchronized RouteGraph getInstance() {
		AppConfig config = AppConfig.getInstance();
		// A different configuration object, compared by reference, rebuilds the graph. With no
		// configuration or no "route_graph" key the graph is empty, so findNode returns null.
		if (instance == null || config != instanceConfig) {
			JSONObject json = config != null && config.json != null ? config.json.optJSONObject("route_graph") : null;
			instance = new RouteGraph(json, config != null ? config.maps : Collections.<String, MapInfo>emptyMap());
			instanceConfig = config;
		}
		return instance;
	}

	/** The node nearest the placemark on its map, or null when that map has none. */
	public RouteNode findNode(Placemark2 placemark) {
		if (placemark == null) {
			return null;
		}
		RouteNode nearest = null;
		float best = Float.MAX_VALUE;
		for (RouteNode node : graphData.nodes.values()) {
			if (node.mapId.equals(placemark.mapId)) {
				float dx = node.x - placemark.x;
				float dy = node.y - placemark.y;
				// Squared distances are enough to compare nodes. The strict < keeps the first of
				// equally near nodes in JSON order, because nodes is a LinkedHashMap.
				float d = dx * dx + dy * dy;
				if (d < best) {
					best = d;
					nearest = node;
				}
			}
		}
		return nearest;
	}

	/** Nodes by id, edges as neighbour lists, exits by id. */
	public static class GraphData {
		public final Map<String, RouteNode> nodes = new LinkedHashMap<String, RouteNode>();
		public final Map<String, List<RouteNode>> edges = new HashMap<String, List<RouteNode>>();
		public final Map<String, ExitInfo> exitInfos = new HashMap<String, ExitInfo>();

		/**
		 * Reads exits first, then nodes, then resolves links. Every node gets a list in edges even
		 * when it has no links, so edges.get(id) is non-null for any known id. A repeated id
		 * replaces the earlier node and its list.
		 */
		GraphData(JSONObject json) {
			if (json == null) {
				return;
			}
			JSONArray exits = json.optJSONArray("exits");
			for (int i = 0; exits != null && i < exits.length(); i++) {
				try {
					ExitInfo exit = new ExitInfo(exits.getJSONObject(i));
					exitInfos.put(exit.exitId, exit);
				} catch (JSONException e) {
					// an exit without an id cannot be named by a node
				}
			}
			JSONArray array = json.optJSONArray("nodes");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject o = array.optJSONObject(i);
				if (o != null) {
					RouteNode node = new RouteNode(o);
					nodes.put(node.id, node);
					edges.put(node.id, new ArrayList<RouteNode>());
				}
			}
			for (RouteNode node : nodes.values()) {
				for (String id : node.links) {
					RouteNode other = nodes.get(id);
					// Each link adds the edge in both directions at once, so when both ends name
					// the link the second one finds it present and it is not doubled. Links to
					// unknown ids are dropped.
					if (other != null && !edges.get(node.id).contains(other)) {
						edges.get(node.id).add(other);
						edges.get(other.id).add(node);
					}
				}
			}
		}
	}

	/** Dijkstra's shortest path over the graph. */
	public static class PathFinder {
		private final GraphData data;
		private final Map<String, MapInfo> maps;

		PathFinder(GraphData data, Map<String, MapInfo> maps) {
			this.data = data;
			this.maps = maps;
		}

		/**
		 * The cheapest path from start to the nearest of the goals, start first and that goal last;
		 * null when none can be reached. With accessibleOnly, exits that are not accessible are not
		 * taken.
		 */
		public List<RouteNode> findPath(RouteNode start, List<RouteNode> goals, boolean accessibleOnly) {
			// The first goal taken off the queue is the cheapest reachable one, because edge costs
			// are never negative. Goals are matched with contains, which for RouteNode means the
			// same object. When start is itself a goal the path is just [start].
			if (start == null || goals == null || goals.isEmpty()) {
				return null;
			}
			final Map<RouteNode, Float> cost = new HashMap<RouteNode, Float>();
			Map<RouteNode, RouteNode> previous = new HashMap<RouteNode, RouteNode>();
			PriorityQueue<RouteNode> open = new PriorityQueue<RouteNode>(11, new java.util.Comparator<RouteNode>() {
				public int compare(RouteNode a, RouteNode b) {
					return Float.compare(cost.get(a), cost.get(b));
				}
			});
			cost.put(start, 0f);
			open.add(start);
			while (!open.isEmpty()) {
				RouteNode node = open.poll();
				if (goals.contains(node)) {
					List<RouteNode> path = new ArrayList<RouteNode>();
					for (RouteNode n = node; n != null; n = previous.get(n)) {
						path.add(n);
					}
					Collections.reverse(path);
					return path;
				}
				List<RouteNode> neighbours = data.edges.get(node.id);
				if (neighbours == null) {
					continue;
				}
				for (RouteNode next : neighbours) {
					float edge = edgeCost(node, next, accessibleOnly);
					if (edge < 0) {
						continue;
					}
					float total = cost.get(node) + edge;
					Float known = cost.get(next);
					if (known == null || total < known) {
						// The queue orders nodes by the cost map, so a node is removed before its
						// cost changes and added back after; this keeps the heap order valid.
						open.remove(next);
						cost.put(next, total);
						previous.put(next, node);
						open.add(next);
					}
				}
			}
			return null;
		}

		/** Walking seconds from a to b, or -1 when the edge may not be taken. */
		float edgeCost(RouteNode a, RouteNode b, boolean accessibleOnly) {
			// Example on one map: nodes 3 and 4 units apart in x and y are 5 units apart; at 2
			// metres per unit that is 10 m, about 7.7 s. Between maps the exit comes from a's
			// exitType, otherwise from b's; with 10 fixed seconds, 5 per floor and levels 1 and 3,
			// the cost is 10 + 5 × 2 = 20 s. An unknown map counts as 1 metre per unit, or as 0
			// floors.
			MapInfo mapA = maps.get(a.mapId);
			if (a.mapId.equals(b.mapId)) {
				float metresPerUnit = mapA != null ? mapA.metersPerUnit : 1;
				return (float) Math.hypot(b.x - a.x, b.y - a.y) * metresPerUnit / WALKING_SPEED;
			}
			ExitInfo exit = data.exitInfos.get(a.exitType);
			if (exit == null) {
				exit = data.exitInfos.get(b.exitType);
			}
			// findPath skips an edge marked -1: one with no known exit at either end, or with an
			// exit that is not accessible when accessibleOnly is set.
			if (exit == null || (accessibleOnly && !exit.accessible)) {
				return -1;
			}
			MapInfo mapB = maps.get(b.mapId);
			float floors = mapA != null && mapB != null ? Math.abs(mapA.level - mapB.level) : 0;
			return exit.fixedSeconds + exit.perFloorSeconds * floors;
		}
	}
}
