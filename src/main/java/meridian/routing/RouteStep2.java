/*
 * Slices one route's shared node list into per-map steps and works out what a map view needs for
 * one step. That is its map, the nodes to highlight, the route's other runs on the same map, the
 * box to zoom to, and the rotation that shows the step heading up. Every method reads startIndex
 * and nodeCount against nodes and clamps them rather than failing when they run past the end.
 */
package meridian.routing;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import meridian.model.Placemark2;

import org.json.JSONObject;

/**
 * One step of a route: the nodes[startIndex .. startIndex + nodeCount) of the whole route's node
 * list, all on one map, with the text to show for it. Every step of a route shares the same node
 * list and destination.
 */
public class RouteStep2 {
	public List<RouteNode> nodes = new ArrayList<RouteNode>();
	public int startIndex;
	public int nodeCount;
	public String text = "";
	public Placemark2 destination;

	public RouteStep2() {
	}

	/** A step of the route response: "text", "start_index", "node_count". */
	public RouteStep2(JSONObject json) {
		text = json.optString("text");
		startIndex = json.optInt("start_index");
		nodeCount = json.optInt("node_count");
	}

	/** The map of the step's first node, or null for an empty step. */
	public String getMapId() {
		List<RouteNode> path = getStepPath();
		return path.isEmpty() ? null : path.get(0).mapId;
	}

	/** The step that ends at the route's last node, where the destination is. */
	public boolean isLastStep() {
		// Example: with 10 nodes, startIndex 7 and nodeCount 3, 7 + 3 = 10 ≥ 10, so this is the
		// last step.
		return nodes != null && startIndex + nodeCount >= nodes.size();
	}

	public boolean isValid() {
		return destination != null && !getStepPath().isEmpty();
	}

	/** The step's nodes, in route order. */
	public List<RouteNode> getStepPath() {
		// A start out of range gives an empty list, and an end past the list is cut short: with 10
		// nodes, startIndex 7 and nodeCount 5, the step is nodes 7 to 9. The result is a subList
		// view backed by nodes, not a copy.
		if (nodes == null || startIndex < 0 || startIndex >= nodes.size()) {
			return Collections.emptyList();
		}
		return nodes.subList(startIndex, Math.min(nodes.size(), startIndex + nodeCount));
	}

	/** The other stretches of the route on this step's map (drawn grey around the step's own). */
	public List<List<RouteNode>> getRoutePaths() {
		List<List<RouteNode>> paths = new ArrayList<List<RouteNode>>();
		String mapId = getMapId();
		if (mapId == null) {
			return paths;
		}
		int end = startIndex + nodeCount;
		List<RouteNode> run = null;
		for (int i = 0; i < nodes.size(); i++) {
			RouteNode node = nodes.get(i);
			// A node joins a run when it is on the step's map but outside the step, and any other
			// node ends the run. With maps A A B B A A and a step on nodes 0 and 1, the result is
			// one run, nodes 4 and 5.
			boolean other = mapId.equals(node.mapId) && (i < startIndex || i >= end);
			if (!other) {
				run = null;
			} else {
				if (run == null) {
					run = new ArrayList<RouteNode>();
					paths.add(run);
				}
				run.add(node);
			}
		}
		return paths;
	}

	/** The bounds of the step's nodes in map units (a new rect each call). */
	public RectF getBounds() {
		RectF bounds = null;
		for (RouteNode node : getStepPath()) {
			if (bounds == null) {
				bounds = new RectF(node.x, node.y, node.x, node.y);
			} else {
				bounds.union(node.x, node.y);
			}
		}
		return bounds != null ? bounds : new RectF();
	}

	/**
	 * The map rotation, in radians, that turns the step's direction (from its first to its last
	 * node) to point up the screen; 0 when the step does not move.
	 */
	public float getRotation() {
		List<RouteNode> path = getStepPath();
		if (path.size() < 2) {
			return 0;
		}
		RouteNode first = path.get(0);
		RouteNode last = path.get(path.size() - 1);
		if (first.x == last.x && first.y == last.y) {
			return 0;
		}
		// Screen y grows downward. A step heading toward smaller y (atan2 = −π/2) gives 0, and one
		// heading toward larger x (atan2 = 0) gives −π/2.
		return (float) (-Math.PI / 2 - Math.atan2(last.y - first.y, last.x - first.x));
	}
}
