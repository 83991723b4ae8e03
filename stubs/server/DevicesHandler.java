/*
 * Part of the content API stand-in (see ContentServer): devices/whitelist_ip?code= checks the code
 * against data/whitelist.json ({"codes":[{"code","message"}]}) and answers {"message":...} for a
 * known code, 403 with {"message":...} for an unknown one.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

class DevicesHandler implements ContentServer.Endpoint {
    private final SiteData data;

    DevicesHandler(SiteData data) {
        this.data = data;
    }

    @Override
    public void handle(ContentServer.Call call) throws Exception {
        if (!call.path.equals("/api/devices/whitelist_ip")) {
            throw new ContentServer.NotFound(call.path);
        }
        JSONArray codes = SiteData.object(new File(data.root, "whitelist.json"), call.base).getJSONArray("codes");
        String code = call.param("code").trim();
        for (int i = 0; i < codes.length(); i++) {
            JSONObject entry = codes.getJSONObject(i);
            if (!code.isEmpty() && code.equalsIgnoreCase(entry.getString("code"))) {
                call.sendJson(new JSONObject().put("message", entry.getString("message")));
                return;
            }
        }
        call.send(403, "application/json; charset=utf-8",
                new JSONObject().put("message", "Unknown code").toString().getBytes("UTF-8"));
    }
}
