/*
 * Holds one graph node parsed leniently from JSON, where every field falls back to empty text or
 * zero. links keeps the raw ids, which RouteGraph later resolves into two-way edges. equals and
 * hashCode are not overridden, so nodes compare by identity, and the path finder's maps and goal
 * lists rely on that.
 */
package meridian.routing;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A point of the route graph on one map. An exit node (stairs, elevator...) names its ExitInfo in
 * exitType and links to the matching exit node of another map; exitType is "" for other nodes.
 * Read from the site's "route_graph" nodes and from the route response's "nodes".
 */
public class RouteNode {
	public String id = "";
	public String mapId = "";
	public float x;
	public float y;
	public String exitType = "";
	public String instruction = "";
	public String levelName = "";
	/** Ids of the nodes this one has an edge to (either end may list an edge). */
	public List<String> links = new ArrayList<String>();

	public RouteNode(JSONObject json) {
		// optString gives "" for a missing key, so the string fields are never null and isExit can
		// simply test the length.
		id = json.optString("id");
		mapId = json.optString("map_id");
		x = (float) json.optDouble("x", 0);
		y = (float) json.optDouble("y", 0);
		exitType = json.optString("exit_type");
		instruction = json.optString("instruction");
		levelName = json.optString("level_name");
		JSONArray array = json.optJSONArray("links");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				links.add(array.optString(i));
			}
		}
	}

	public boolean isExit() {
		return exitType.length() > 0;
	}

	public PointF toPoint() {
		return new PointF(x, y);
	}

	@Override
	public String toString() {
		return id;
	}
}
