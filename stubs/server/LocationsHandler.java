/*
 * Part of the content API stand-in (see ContentServer): the location server that a site's app JSON
 * names in "location_server" ({base}/api/locations). locations?app_id=&mac=&app_level= answers where
 * the site's Wi-Fi network last saw the device, from data/sites/<site id>/locations.json
 * ({"devices":[{"mac","map_id","x","y","acc"}]}), as {"map_id","x","y","acc"} (map units; acc is the
 * half-size of the error box). 404 for an unknown site or device.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

class LocationsHandler implements ContentServer.Endpoint {
    private final SiteData data;

    LocationsHandler(SiteData data) {
        this.data = data;
    }

    @Override
    public void handle(ContentServer.Call call) throws Exception {
        if (!call.path.equals("/api/locations")) {
            throw new ContentServer.NotFound(call.path);
        }
        File sightings = new File(data.require(call.param("app_id")), "locations.json");
        if (!sightings.isFile()) {
            throw new ContentServer.NotFound("locations of " + call.param("app_id"));
        }
        JSONArray devices = SiteData.object(sightings, call.base).getJSONArray("devices");
        String mac = call.param("mac").trim();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            if (!mac.isEmpty() && mac.equalsIgnoreCase(device.getString("mac"))) {
                call.sendJson(new JSONObject().put("map_id", device.getString("map_id"))
                        .put("x", device.getDouble("x")).put("y", device.getDouble("y"))
                        .put("acc", device.getDouble("acc")));
                return;
            }
        }
        throw new ContentServer.NotFound("device " + mac);
    }
}
