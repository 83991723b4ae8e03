/*
 * Part of the content API stand-in (see ContentServer): pages/<page id>?id= answers the site's
 * pages/<page id>.json; list?id=&page_id= its lists/<page id>.json; list/flights?id= its flights
 * from flights.json, only the arrivals with arrivals_only=true, only the departures with
 * departures_only=true.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

class PagesHandler implements ContentServer.Endpoint {
    private final SiteData data;

    PagesHandler(SiteData data) {
        this.data = data;
    }

    @Override
    public void handle(ContentServer.Call call) throws Exception {
        File dir = data.require(call.param("id"));
        File file;
        if (call.path.startsWith("/api/pages/")) {
            file = new File(new File(dir, "pages"), call.path.substring("/api/pages/".length()) + ".json");
        } else if (call.path.equals("/api/list")) {
            file = new File(new File(dir, "lists"), call.param("page_id") + ".json");
        } else if (call.path.equals("/api/list/flights")) {
            call.sendJson(flights(SiteData.object(new File(dir, "flights.json"), call.base),
                    call.flag("arrivals_only"), call.flag("departures_only")));
            return;
        } else {
            throw new ContentServer.NotFound(call.path);
        }
        String name = file.getName();
        if (name.startsWith(".") || name.contains("/") || !file.isFile()) {
            throw new ContentServer.NotFound(call.path);
        }
        call.sendJson(SiteData.object(file, call.base));
    }

    /** The flight list with only the items of the asked direction (both when neither is asked). */
    private static JSONObject flights(JSONObject list, boolean arrivals, boolean departures) throws Exception {
        JSONArray sections = list.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            JSONArray items = section.getJSONArray("items");
            JSONArray kept = new JSONArray();
            for (int j = 0; j < items.length(); j++) {
                boolean arrival = items.getJSONObject(j).optBoolean("arrival");
                if ((!arrivals || arrival) && (!departures || !arrival)) {
                    kept.put(items.getJSONObject(j));
                }
            }
            section.put("items", kept);
        }
        return list;
    }
}
