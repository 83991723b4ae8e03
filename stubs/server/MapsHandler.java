/*
 * Part of the content API stand-in (see ContentServer), answering from the site's app JSON:
 * maps?id=&group_id= gives the map group with its maps ({<group fields>, "maps":[...]}): a group of
 * the app JSON's map_groups with the app JSON's maps of that group, or else a group of the site's
 * map_groups.json (groups only this endpoint serves) with the maps that file lists for it;
 * placemarks?id=&map_id= the placemarks of that map as a JSON array, with related=true also those
 * on other maps that link to it (linked_map_id); placemarks?id=&q= the placemarks whose name, names,
 * type or group contain the text (ignoring case).
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.Locale;

class MapsHandler implements ContentServer.Endpoint {
    private final SiteData data;

    MapsHandler(SiteData data) {
        this.data = data;
    }

    @Override
    public void handle(ContentServer.Call call) throws Exception {
        File dir = data.require(call.param("id"));
        JSONObject app = SiteData.appJson(dir, call.base);
        if (call.path.equals("/api/maps")) {
            File served = new File(dir, "map_groups.json");
            call.sendJson(group(app, served.isFile() ? SiteData.object(served, call.base) : new JSONObject(),
                    call.param("group_id")));
        } else if (call.path.equals("/api/placemarks")) {
            JSONArray all = app.optJSONArray("placemarks");
            all = all != null ? all : new JSONArray();
            call.sendJson(call.query.containsKey("q") ? search(all, call.param("q"))
                    : onMap(all, call.param("map_id"), call.flag("related")));
        } else {
            throw new ContentServer.NotFound(call.path);
        }
    }

    private static JSONObject group(JSONObject app, JSONObject served, String groupId) throws Exception {
        JSONObject group = find(app.optJSONArray("map_groups"), groupId);
        if (group == null) {
            group = find(served.optJSONArray("map_groups"), groupId);
            if (group == null) {
                throw new ContentServer.NotFound("map group " + groupId);
            }
            return group;
        }
        JSONArray members = new JSONArray();
        JSONArray maps = app.getJSONArray("maps");
        for (int j = 0; j < maps.length(); j++) {
            if (groupId.equals(maps.getJSONObject(j).optString("group_id"))) {
                members.put(maps.getJSONObject(j));
            }
        }
        return group.put("maps", members);
    }

    private static JSONObject find(JSONArray groups, String groupId) throws Exception {
        for (int i = 0; groups != null && i < groups.length(); i++) {
            if (groups.getJSONObject(i).getString("id").equals(groupId)) {
                return groups.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONArray onMap(JSONArray all, String mapId, boolean related) throws Exception {
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if (mapId.equals(p.optString("map_id")) || (related && mapId.equals(p.optString("linked_map_id")))) {
                found.put(p);
            }
        }
        return found;
    }

    private static JSONArray search(JSONArray all, String text) throws Exception {
        String q = text.toLowerCase(Locale.ROOT);
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            StringBuilder words = new StringBuilder(p.optString("name")).append('\n').append(p.optString("type"))
                    .append('\n').append(p.optString("group"));
            JSONArray names = p.optJSONArray("names");
            for (int j = 0; names != null && j < names.length(); j++) {
                words.append('\n').append(names.optString(j));
            }
            if (!q.isEmpty() && words.toString().toLowerCase(Locale.ROOT).contains(q)) {
                found.put(p);
            }
        }
        return found;
    }
}
