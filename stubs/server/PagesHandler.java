/*
 * Part of the content API stand-in (see ContentServer): pages/<page id>?id= answers that page of
 * the site's app JSON (pages[]); list?id=&page_id= the site's lists/<page id>.json; list/flights?id= its flights
 * from flights.json, only the arrivals with arrivals_only=true, only the departures with
 * departures_only=true; search?id=&q= the links of the site's search.json (none without it) ({"results":[...]}) whose title,
 * subtitle or one of its keys contains the text (ignoring case).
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
        if (call.path.startsWith("/api/pages/")) {
            call.sendJson(page(SiteData.appJson(dir, call.base), call.path.substring("/api/pages/".length())));
        } else if (call.path.equals("/api/list")) {
            File file = new File(new File(dir, "lists"), call.param("page_id") + ".json");
            if (call.param("page_id").contains("/") || call.param("page_id").startsWith(".") || !file.isFile()) {
                throw new ContentServer.NotFound(call.path);
            }
            call.sendJson(SiteData.object(file, call.base));
        } else if (call.path.equals("/api/list/flights")) {
            call.sendJson(flights(SiteData.object(new File(dir, "flights.json"), call.base),
                    call.flag("arrivals_only"), call.flag("departures_only")));
        } else if (call.path.equals("/api/search")) {
            File links = new File(dir, "search.json");
            call.sendJson(search(links.isFile() ? SiteData.object(links, call.base) : new JSONObject().put("results", new JSONArray()),
                    call.param("q")));
        } else {
            throw new ContentServer.NotFound(call.path);
        }
    }

    /** The links whose title, subtitle or one of their keys contains the text (ignoring case). */
    private static JSONObject search(JSONObject links, String q) throws Exception {
        String text = q.trim().toLowerCase();
        JSONArray all = links.getJSONArray("results");
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject link = all.getJSONObject(i);
            String words = (link.optString("title") + "\n" + link.optString("subtitle") + "\n"
                    + link.opt("keys")).toLowerCase();
            if (text.length() > 0 && words.contains(text)) {
                found.put(link);
            }
        }
        return new JSONObject().put("results", found);
    }

    private static JSONObject page(JSONObject app, String id) throws Exception {
        JSONArray pages = app.optJSONArray("pages");
        for (int i = 0; pages != null && i < pages.length(); i++) {
            if (id.equals(pages.getJSONObject(i).optString("id"))) {
                return pages.getJSONObject(i);
            }
        }
        throw new ContentServer.NotFound("page " + id);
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
