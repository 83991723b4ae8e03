/*
 * A trampoline activity that turns a page link into the intent for that page, starts it and
 * finishes at once. Known pages are rebuilt as list-item JSON and passed to
 * IntentRouter.pageIntent; unknown ids go to the hosted browser. A missing uri, a short path or an
 * unloaded config starts nothing.
 */
package meridian.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import meridian.model.AppConfig;
import meridian.model.LinkResolver;
import meridian.model.ListItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens an app link "pages/&lt;id&gt;" that names no page type: the page is looked up in the
 * loaded site and shown the way IntentRouter.pageIntent shows it. A page the site does not list
 * is fetched by id in the hosted browser. Shows nothing itself.
 */
public class PageActivity extends Activity {
	private static final String TAG = PageActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = pageIntent(getIntent().getData());
		if (intent != null)
			startActivity(intent);
		// Finishes in every case, so this activity never stays on the back stack.
		finish();
	}

	private Intent pageIntent(Uri uri) {
		List<String> segments = uri != null ? uri.getPathSegments() : null;
		// At least two path segments are needed: for "pages/42" the id is the second segment,
		// "42".
		if (segments == null || segments.size() < 2 || AppConfig.getInstance() == null)
			return null;
		String id = segments.get(1);
		LinkResolver page = AppConfig.getInstance().pages.get(id);
		if (page == null)
			return HostedBrowserActivity.createPageUriIntent(this, id);
		try {
			// A title query parameter, when present, replaces the page's own title.
			return IntentRouter.pageIntent(this, new ListItem(itemJson(page, uri.getQueryParameter("title"))));
		} catch (JSONException e) {
			// A JSON error only logs, and the activity finishes without opening anything.
			Log.e(TAG, "Error", e);
			return null;
		}
	}

	/**
	 * The page as a list item: a page with a url is a web page (hosted when its type says so),
	 * any other is shown in the template of its type.
	 */
	static JSONObject itemJson(LinkResolver page, String title) throws JSONException {
		// The page JSON is copied through its string form, so the puts below never change
		// page.json.
		JSONObject json = new JSONObject(page.json.toString());
		json.put("kind", "page");
		if (title != null)
			json.put("title", title);
		json.put("login_required", page.loginRequired);
		// Any non-empty url makes a webpage item. For example, type "hosted" with a url gives
		// style "webpage" and options with the url and mode "hosted".
		if (page.url.length() > 0) {
			JSONObject options = new JSONObject();
			options.put("url", page.url);
			if (page.type.equals("hosted"))
				options.put("mode", "hosted");
			json.put("style", "webpage");
			json.put("options", options);
		} else if (!json.has("style")) {
			// A style already in the page JSON is kept; otherwise the page type is used, or
			// "default" when the type is empty.
			json.put("style", page.type.length() > 0 ? page.type : "default");
		}
		return json;
	}
}
