/*
 * Part of the content API stand-in (see ContentServer): the site lists, apps/ (all sites) and
 * apps/search (filtered by org; with lll sorted by distance from that point, and with lspn limited
 * to the span around it). Both answer {"apps":[<site>...]}.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class SitesHandler implements ContentServer.Endpoint {
    private final SiteData data;

    SitesHandler(SiteData data) {
        this.data = data;
    }

    @Override
    public void handle(ContentServer.Call call) throws Exception {
        boolean search = call.path.equals("/api/apps/search");
        if (!search && !call.path.equals("/api/apps/")) {
            throw new ContentServer.NotFound(call.path);
        }
        List<JSONObject> sites = new ArrayList<JSONObject>();
        for (File dir : data.siteDirs()) {
            sites.add(data.site(dir, call.base));
        }
        if (search) {
            sites = search(call, sites);
        }
        call.sendJson(new JSONObject().put("apps", new JSONArray(sites)));
    }

    private List<JSONObject> search(ContentServer.Call call, List<JSONObject> sites) throws Exception {
        String org = call.param("org");
        double[] point = SiteData.pair(call.param("lll"));
        double[] span = SiteData.pair(call.param("lspn"));
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject site : sites) {
            if (!org.isEmpty() && !org.equals(site.optString("organization_id"))) {
                continue;
            }
            if (point != null) {
                if (!site.has("latitude") || !site.has("longitude")) {
                    // No location: outside any span; otherwise listed after the located ones.
                    if (span == null) {
                        found.add(site);
                    }
                    continue;
                }
                double lat = site.getDouble("latitude");
                double lon = site.getDouble("longitude");
                if (span != null && (Math.abs(lat - point[0]) > span[0] / 2 || Math.abs(lon - point[1]) > span[1] / 2)) {
                    continue;
                }
                site.put("distance", Math.round(SiteData.distance(point[0], point[1], lat, lon)));
            }
            found.add(site);
        }
        if (point != null) {
            Collections.sort(found, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return Double.compare(a.optDouble("distance"), b.optDouble("distance"));
                }
            });
        }
        return found;
    }
}
