/*
 * Part of the content API stand-in (see ContentServer): maps?id=&group_id= answers the map group
 * from the site's maps.json with its maps ({<group fields>, "maps":[...]}); placemarks?id=&map_id=
 * answers the placemarks of that map from placemarks.json as a JSON array, and with related=true
 * also those on other maps that link to it.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

class MapsHandler implements ContentServer.Endpoint {
    private final SiteData data;

    MapsHandler(SiteData data) {
        this.data = data;
    }

    @Override
    public void handle(ContentServer.Call call) throws Exception {
        File dir = data.require(call.param("id"));
        if (call.path.equals("/api/maps")) {
            call.sendJson(group(SiteData.object(new File(dir, "maps.json"), call.base), call.param("group_id")));
        } else if (call.path.equals("/api/placemarks")) {
            call.sendJson(placemarks(SiteData.array(new File(dir, "placemarks.json"), call.base),
                    call.param("map_id"), call.flag("related")));
        } else {
            throw new ContentServer.NotFound(call.path);
        }
    }

    private static JSONObject group(JSONObject maps, String groupId) throws Exception {
        JSONArray groups = maps.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            if (group.getString("id").equals(groupId)) {
                JSONArray members = new JSONArray();
                JSONArray all = maps.getJSONArray("maps");
                for (int j = 0; j < all.length(); j++) {
                    if (groupId.equals(all.getJSONObject(j).optString("group_id"))) {
                        members.put(all.getJSONObject(j));
                    }
                }
                return new JSONObject(group.toString()).put("maps", members);
            }
        }
        throw new ContentServer.NotFound("map group " + groupId);
    }

    private static JSONArray placemarks(JSONArray all, String mapId, boolean related) throws Exception {
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if (mapId.equals(p.optString("map_id")) || (related && mapId.equals(p.optString("linked_map")))) {
                found.put(p);
            }
        }
        return found;
    }
}
