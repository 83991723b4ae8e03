/*
 * Parses one page entry and answers link questions against the current app: a link counts as a
 * page only when its full string equals a page's url. Lookups read the static current config, so
 * before setInstance every check returns false.
 */
package meridian.model;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of the app (AppConfig.pages, keyed by pageUri), and the lookups that tell whether a
 * link opens in the hosted browser or needs a signed-in account, decided by the app's pages.
 */
public class LinkResolver {
    public String id;
    public String title;
    public String subtitle;
    public String url;
    public String type;
    public String loginRequired;
    public String pageUri;
    public String linkType;
    public String target;
    public String categoryId;
    public JSONObject json;
    public List<String> keys = new ArrayList<String>();

    /**
     * Throws when "id" is missing; every other key defaults.
     */
    public LinkResolver(JSONObject json) throws JSONException {
        this.json = json;
        id = json.getString("id");
        // pageUri always equals id; AppConfig keys pages by it.
        pageUri = id;
        title = json.optString("title");
        subtitle = json.optString("subtitle");
        url = json.optString("url");
        type = json.optString("type");
        // Either a "true"/"false" string or a JSON boolean; optString gives both as text.
        loginRequired = json.optString("login_required", "false");
        linkType = json.optString("link_type");
        target = json.optString("target");
        categoryId = json.optString("category_id");
        JSONArray list = json.optJSONArray("keys");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                keys.add(list.optString(i));
            }
        }
    }

    /**
     * The app's page whose url is this link, or null.
     */
    private static LinkResolver findPage(Uri uri) {
        // Scans pages in JSON order and returns the first exact match; a trailing slash or a
        // change of case in the link misses.
        AppConfig config = AppConfig.getInstance();
        if (uri == null || config == null || config.pages == null) {
            return null;
        }
        String link = uri.toString();
        for (LinkResolver page : config.pages.values()) {
            if (page.url != null && page.url.equals(link)) {
                return page;
            }
        }
        return null;
    }

    /**
     * True when the link is one of the app's pages shown in the hosted (in-app) browser.
     */
    public static boolean isHosted(Uri uri) {
        LinkResolver page = findPage(uri);
        // Either field naming "hosted", in any case, is enough; missing keys are "" and never
        // null, so no null check is needed.
        return page != null && (page.type.equalsIgnoreCase("hosted") || page.target.equalsIgnoreCase("hosted"));
    }

    /**
     * Same answer as isHosted.
     */
    public static boolean isHostedUri(Uri uri) {
        return isHosted(uri);
    }

    /**
     * True when the link is one of the app's pages that needs a signed-in account.
     */
    public static boolean requiresLogin(Uri uri) {
        LinkResolver page = findPage(uri);
        // Only "true", ignoring case, counts; the default "false" and any other text mean no
        // sign-in.
        return page != null && page.loginRequired.equalsIgnoreCase("true");
    }
}
