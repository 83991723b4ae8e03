/*
 * Part of the content API stand-in (see ContentServer): app?id=&domain=&my_hash=&mac= answers a
 * site's app. A site with app.json gets it as a JSON body (standard UI); a site with a bundle/
 * folder gets that folder zipped on the fly, or an empty body when my_hash equals the current
 * App-Hash. Headers App-Id, App-Domain, App-Name-Encoded (Base64 of the name) and App-Hash (SHA-1
 * of the content as served). 404 for an unknown site.
 */
package server;

import org.json.JSONObject;

import java.io.File;
import java.util.Base64;

class AppHandler implements ContentServer.Endpoint {
    private final SiteData data;

    AppHandler(SiteData data) {
        this.data = data;
    }

    @Override
    public void handle(ContentServer.Call call) throws Exception {
        if (!call.path.equals("/api/app")) {
            throw new ContentServer.NotFound(call.path);
        }
        File dir = data.require(call.param("id"), call.param("domain"));
        JSONObject site = data.site(dir, call.base);
        File appJson = new File(dir, "app.json");
        boolean json = appJson.isFile();
        byte[] body = json ? SiteData.text(appJson, call.base).getBytes("UTF-8")
                : SiteData.zip(new File(dir, "bundle"), call.base);
        String hash = SiteData.hash(body);

        call.header("App-Id", site.optString("id", dir.getName()));
        call.header("App-Domain", site.optString("domain"));
        call.header("App-Name-Encoded", Base64.getEncoder().encodeToString(site.optString("name").getBytes("UTF-8")));
        call.header("App-Hash", hash);
        if (json) {
            call.send(200, "application/json; charset=utf-8", body);
        } else if (hash.equals(call.param("my_hash"))) {
            // Unchanged since the copy the app holds.
            call.send(200, "application/zip", new byte[0]);
        } else {
            call.send(200, "application/zip", body);
        }
    }
}
