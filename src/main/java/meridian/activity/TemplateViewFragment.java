package meridian.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import meridian.analytics.ApiUrls;
import meridian.model.AppConfig;
import meridian.model.Link;
import meridian.model.LinkResolver;
import meridian.model.LocalServerBridge;
import meridian.model.Placemark2;
import meridian.model.SearchCategory;
import meridian.app.IdResources;
import meridian.app.LayoutResources;
import meridian.app.StringIds;
import meridian.util.Analytics;
import meridian.util.IntentUtil;
import meridian.util.JsonUtils;
import meridian.util.ResourceUtils;
import meridian.util.StreamUtils;
import meridian.util.ZipUtils;
import meridian.view.HeaderView;
import meridian.view.LoadingOverlayView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateViewFragment extends Fragment
{
	static final String TAG = TemplateViewFragment.class.getSimpleName();

	/**
	 * Inflated once in onCreate and handed back by every onCreateView call.
	 */
	protected View rootView;
	/**
	 * Set to null in onDestroy, so nothing may call into the page after that.
	 */
	WebView webView;
	/**
	 * Plain text pushed into the page through setDescription once loading finishes; it is set only
	 * when a template is built from intent extras.
	 */
	String description;
	/**
	 * Set by loadTemplate; it hosts the loading spinner until shortly after the page finishes.
	 */
	FrameLayout frameLayout;
	private HeaderView headerView;
	/**
	 * Kept so onDestroy can cancel an unfinished copy.
	 */
	private CopyTemplatesTask copyTask;
	/**
	 * Filled in onCreate from the mr_supported_domains JSON string resource.
	 */
	private ArrayList appDomains;

	/**
	 * Shows the spinner first, because both paths end with the page finishing and CustomViewClient
	 * removing it. When the templates folder is missing, only the copy is started, and its
	 * onPostExecute calls back here with the same URL. Otherwise the query parameters choose the
	 * analytics screen type, with page_id checked before placemark_id and event_id. For example,
	 * "…?page_id=7&title=Menu" tracks "/<siteId>/page/Menu". An empty title is still tracked but
	 * does not replace the header title.
	 */
	@SuppressLint("AddJavascriptInterface")
	final void loadTemplate(String url)
	{
		frameLayout = (FrameLayout)rootView.findViewById(IdResources.mr_frame);
		LoadingOverlayView.showWithBezel(frameLayout, LoadingOverlayView.MODE_SPINNER, true);
		AppConfig.getInstance().context.getFilesDir();

		if (!getTemplatesDir().exists())
		{
			copyTask = (CopyTemplatesTask) new CopyTemplatesTask().execute(new String[] { url });
			return;
		}
		else
		{
			Uri uri = Uri.parse(url);
			String title = uri.getQueryParameter("title");
			String screenType = "unknown";
			if (uri.getQueryParameter("page_id") != null) screenType = "page";
			else if (uri.getQueryParameter("placemark_id") != null) screenType = "placemark";
			else if (uri.getQueryParameter("event_id") != null) screenType = "event";
			if (title != null)
			{
				Analytics.trackPageView(String.format("/%s/%s/%s", AppConfig.getInstance().site.getSiteId(), screenType, title));
			}

			if (title != null && title.length() > 0)
			{
				headerView.setTitle(title);
			}

			webView.loadUrl(url);
			webView.setWebViewClient(new CustomViewClient());
			webView.setWebChromeClient(new WebChromeClient()
			{
				@Override
				public boolean onConsoleMessage(android.webkit.ConsoleMessage m)
				{
					Log.d("MeridianTemplate", String.format("%s [%s:%d]", m.message(), m.sourceId(), m.lineNumber()));
					return true;
				}
			});
			// Exposes the bridge under the same name that onCreate passes to the page as
			// apiproxy=__localserver__.
			webView.addJavascriptInterface(LocalServerBridge.getInstance(), "__localserver__");
		}
	}

	/**
	 * Callers must pass a "javascript:"-prefixed script. Before API 19 it is loaded as a URL. On
	 * newer versions it is evaluated directly, where the prefix parses as a JavaScript label. No
	 * result callback is used.
	 */
	final void evaluateScript(String script)
	{
		if (Build.VERSION.SDK_INT >= 19)
		{
			webView.evaluateJavascript(script, null);
		}
		else
		{
			webView.loadUrl(script);
		}
	}

	/**
	 * Turns the language into a folder name, for example "en-US" becomes "templates_v3_en_us"
	 * under the files directory. The same folder is the existence check, the unzip target, and the
	 * prefix that decides which file links count as templates.
	 */
	static File getTemplatesDir()
	{
		File rootDir = AppConfig.getInstance().context.getFilesDir();
		String lang = meridian.util.AppConfig.getLanguage().replace('-', '_').toLowerCase();
		File templatesDir = new File(rootDir, "templates_v3_" + lang);
		return templatesDir;
	}

	/**
	 * For "viewDidAppear" this builds "javascript:if (window.viewDidAppear) viewDidAppear();", so
	 * pages that do not define the function are left alone.
	 */
	final void invokeJsCallback(String callback)
	{
		evaluateScript(String.format("javascript:if (window.%s) %s();", callback, callback));
	}

	/**
	 * Reached from a cmd: URL with name "browse". On hosted sites, requires_login implies hosted,
	 * and either flag opens HostedBrowserActivity. Otherwise only a configured "webpage" page with
	 * target "hosted" and an exactly equal URL string does. Anything not matched goes to the
	 * system via ACTION_VIEW. A missing "url" throws JSONException, which is logged.
	 */
	public void browse(JSONObject data)
	{
		try {
			Uri url = Uri.parse(data.getString("url"));
			if(AppConfig.getInstance().site.isHosted) {
				
				boolean requiresLogin = LinkResolver.requiresLogin(url) || data.optBoolean("requires_login");
				boolean isHosted = requiresLogin || LinkResolver.isHostedUri(url) || data.optBoolean("hosted");
				String title = data.optString("title");
				if(isHosted) {
				   startActivity(HostedBrowserActivity.createUrlIntentWithOptions(getActivity(), url.toString(), title, true, requiresLogin));
				   return;
				}

			} else {

				for(LinkResolver link: AppConfig.getInstance().pages.values()) {
					if(link.linkType != null && link.linkType.equals("webpage") && link.target != null && link.target.equals("hosted") && link.url.equals(url.toString()) ) {
						startActivity(HostedBrowserActivity.createPageIntent(getActivity(), link));
						return;
					}
				}

			}
			
			IntentUtil.startIntent(getActivity(), new Intent(Intent.ACTION_VIEW, url));
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error", e);
		}
	}

	/**
	 * When placemark_set is present it wins and placemark is ignored. A lone placemark is wrapped
	 * into a one-element set. With from_placemark, the four-argument directionsIntent is used with
	 * null as its third argument.
	 */
	public void getDirections(JSONObject data)
	{
		try
		{
			JSONObject placemark = data.optJSONObject("placemark");
			JSONArray placemarkSet = data.optJSONArray("placemark_set");
			JSONObject fromPlacemark = data.optJSONObject("from_placemark");

			if (placemark != null && placemarkSet == null)
			{
				placemarkSet = new JSONArray(Arrays.asList(placemark));
			}

			List<Placemark2> places = new ArrayList<Placemark2>();
			for (JSONObject m : (List<JSONObject>) JsonUtils.toObjectList(placemarkSet))
			{
				places.add(new Placemark2(m));
			}

			if (fromPlacemark != null)
			{
				Placemark2 from = new Placemark2(fromPlacemark);
				startActivity(IntentRouter.directionsIntent(AppConfig.getInstance(), places, null, from));
			}
			else
			{
				startActivity(IntentRouter.directionsIntent(AppConfig.getInstance(), places));
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error", e);
		}
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi", "InflateParams" })
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Inflating here instead of in onCreateView lets the WebView start loading before the view
		// is attached.
		rootView = getLayoutInflater(savedInstanceState).inflate(LayoutResources.mr_template_view, null, false);
		headerView = (HeaderView)rootView.findViewById(IdResources.mr_header);

		// Load supported app domains
		appDomains = new ArrayList();
		try
		{
			String appDomainJson = getString(StringIds.mr_supported_domains);
			if (appDomainJson != null && appDomainJson.length() > 0)
			{
				JSONArray json = new JSONArray(appDomainJson);
				for (int i = 0; json.length() >= i; i++)
				{
					JSONObject domain = json.optJSONObject(i);
					if (domain != null)
					{
						appDomains.add(new AppDomain(domain));
					}
				}
			}
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Error parsing JSON", e);
		}

		webView = (WebView)rootView.findViewById(IdResources.mr_webView);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}
		webView.getSettings().setDomStorageEnabled(true);
		// DOM storage is kept in the activity's private "localstorage" directory.
		webView.getSettings().setDatabasePath(getActivity().getDir("localstorage", Context.MODE_PRIVATE).getAbsolutePath());
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Stays hidden until onPageFinished, so the partly rendered page never shows under the
		// spinner.
		webView.setVisibility(View.INVISIBLE);

		Context appContext = getActivity();
		if (appContext != null)
		{
			SharedPreferences prefs = appContext.getSharedPreferences("meridian.lastlang.prefs", Context.MODE_PRIVATE);
			String lastLang = prefs.getString("meridian.lastlang.prefs.key", null);
			// strings.json is rebuilt only on first run or when the stored language differs from
			// the current one. The new language is stored first, and commit writes synchronously.
			if (lastLang == null || !lastLang.equals(meridian.util.AppConfig.getLanguage()))
			{
				prefs.edit().putString("meridian.lastlang.prefs.key", meridian.util.AppConfig.getLanguage()).commit();

				File filesDir = appContext.getFilesDir();
				File locFile = new File(filesDir, "strings.json");
				if (locFile.exists())
				{
					locFile.delete();
				}

				Log.d(TAG, "writing template strings...");
				// Each key equals its string resource name. The object is written as strings.json
				// directly in the files directory, beside the templates folder.
				JSONObject localizedStrings = new JSONObject();
				try
				{
					localizedStrings.put("mr_ui_nearest", getString(StringIds.mr_ui_nearest));
					localizedStrings.put("mr_ui_directions_to_here", getString(StringIds.mr_ui_directions_to_here));
					localizedStrings.put("mr_ui_directions", getString(StringIds.mr_ui_directions));
					localizedStrings.put("mr_ui_today", getString(StringIds.mr_ui_today));
					localizedStrings.put("mr_ui_tomorrow", getString(StringIds.mr_ui_tomorrow));
					localizedStrings.put("mr_event_all_day", getString(StringIds.mr_event_all_day));
					localizedStrings.put("mr_flight_arrivals", getString(StringIds.mr_flight_arrivals));
					localizedStrings.put("mr_flight_departures", getString(StringIds.mr_flight_departures));
					localizedStrings.put("mr_placemark_call", getString(StringIds.mr_placemark_call));
					localizedStrings.put("mr_placemark_email", getString(StringIds.mr_placemark_email));
					localizedStrings.put("mr_placemark_site", getString(StringIds.mr_placemark_site));
					localizedStrings.put("mr_default_launch", getString(StringIds.mr_default_launch));
					localizedStrings.put("mr_event_not_found", getString(StringIds.mr_event_not_found));
					localizedStrings.put("mr_event_more", getString(StringIds.mr_event_more));
					localizedStrings.put("mr_event_expired", getString(StringIds.mr_event_expired));
					localizedStrings.put("mr_event_no_events", getString(StringIds.mr_event_no_events));
					localizedStrings.put("mr_placemark_event_count_prefix", getString(StringIds.mr_placemark_event_count_prefix));
					localizedStrings.put("mr_event_upcoming", getString(StringIds.mr_event_upcoming));
					localizedStrings.put("mr_placemark_default_title", getString(StringIds.mr_placemark_default_title));
					localizedStrings.put("mr_tweet_format_prefix", getString(StringIds.mr_tweet_format_prefix));
					localizedStrings.put("mr_placemark_location_count_suffix", getString(StringIds.mr_placemark_location_count_suffix));
					localizedStrings.put("mr_placemark_event_count_suffix", getString(StringIds.mr_placemark_event_count_suffix));
				}
				catch (JSONException e)
				{
					Log.e(TAG, "Error parsing JSON", e);
				}

				try
				{
					BufferedWriter writer = new BufferedWriter(new FileWriter(locFile));
					writer.write(localizedStrings.toString());
					writer.close();
				}
				catch (IOException e)
				{
					Log.e(TAG, "Error", e);
				}
			}
		}

		// Only a TemplateViewActivity host supplies the extras; in any other host nothing is
		// loaded here.
		Intent startIntent = getActivity() instanceof TemplateViewActivity ? getActivity().getIntent() : null;
		if (startIntent != null)
		{
			AppConfig app = AppConfig.getInstance();
			headerView.setTint(app);

			// A ready URL, as passed by recursive template links and API-host links, is loaded
			// unchanged.
			String url = startIntent.getStringExtra("meridian.TemplateURL");
			if (url == null)
			{
				String templateName = startIntent.getStringExtra("meridian.TemplateName");
				String title = startIntent.getStringExtra("meridian.TemplateTitle");
				String kind = startIntent.getStringExtra("meridian.TemplateKind");
				String kindId = startIntent.getStringExtra("meridian.TemplateKindId");
				description = startIntent.getStringExtra("meridian.TemplateDescription");
				String query = null;

				AppConfig config = AppConfig.getInstance();
				if (templateName == null)
				{
					// A templates/<id> link names a site template (IntentRouter.templateIntent): its file among the v3 templates
					SearchCategory template = config.templatesById.get(startIntent.getStringExtra("meridian.TemplateId"));
					// Only the last path segment of the template path is kept, since templates are
					// looked up flat inside the templates folder. An explicit title extra wins
					// over the template name.
					templateName = new File(template.getTemplatePath()).getName();
					title = title != null ? title : template.name;
					query = startIntent.getStringExtra(TemplateViewActivity.queryExtraKey);
				}
				File templatesDir = getTemplatesDir();
				File path = new File(templatesDir, templateName);
				// Builds the query before the path is known. For example, site "abc" with title
				// "My Page" starts "?appid=abc&title=My%20Page&apppath=…", and the data dir and
				// API base URL get a trailing slash before encoding.
				url = String.format("?appid=%s&title=%s&apppath=%s&apiproxy=__localserver__&appserver=%s&apilevel=%s", new Object[] { config.site.siteId, Uri.encode(title), Uri.encode(String.format("%s/", config.getDataDir())), Uri.encode(ApiUrls.getBaseUrl(false) + "/"), String.valueOf(5) } );
				String urlScheme = ResourceUtils.loadString(config.context, "url_scheme");
				if (urlScheme != null) url += "&urlscheme=" + urlScheme;

				url = "file://" + path.getAbsolutePath() + url;

				if (kind != null && kindId != null)
				{
					// For example, kind "placemark" with id "42" appends "&placemark_id=42", which
					// loadTemplate then classifies as a placemark screen.
					url += String.format("&%s_id=%s", new Object[] { kind, kindId });
				}
				if (query != null && query.length() > 0)
				{
					// The query extra is appended unencoded, so it must already be in query form.
					url += "&" + query;
				}
			}

			loadTemplate(url);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Returns no view if onCreate did not build one.
		if (rootView == null)
		{
			return null;
		}
		// A recreated view reuses the same rootView, so it is detached from its old parent first;
		// adding a child that still has a parent throws IllegalStateException.
		ViewParent parent = rootView.getParent();
		if (parent != null && parent instanceof ViewGroup)
		{
			((ViewGroup) parent).removeView(rootView);
		}
		return rootView;
	}

	@SuppressLint({ "NewApi", "AddJavascriptInterface" })
	@Override
	public void onDestroy()
	{
		// Cancelling makes AsyncTask run onCancelled instead of onPostExecute, so loadTemplate
		// never runs after webView is cleared below.
		if (copyTask != null && copyTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			copyTask.cancel(true);
		}

		// The clients and the bridge are detached before the reference is dropped, so no callback
		// reaches this fragment afterwards.
		webView.setWebViewClient(null);
		webView.setWebChromeClient(null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			webView.removeJavascriptInterface("__localserver__");
		}
		webView.addJavascriptInterface(null, "__localserver__");
		webView = null;

		if (frameLayout != null)
		{
			frameLayout.removeAllViews();
		}

		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Both callbacks are guarded by invokeJsCallback, so a page still loading simply ignores
		// them.
		invokeJsCallback("viewWillAppear");
		invokeJsCallback("viewDidAppear");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Runs before onDestroy, while webView is still set.
		invokeJsCallback("viewWillDisappear");
		invokeJsCallback("viewDidDisappear");
	}

	/**
	 * The MIME type is always video/mp4. If no app handles the intent, startActivity throws and
	 * the error is logged.
	 */
	public void playMedia(JSONObject data)
	{
		try
		{
			Uri uri = Uri.parse(data.getString("url"));
			// The media URL is encoded into a single analytics path segment.
			Analytics.trackPageView(String.format("/%s/media/%s", AppConfig.getInstance().site.getSiteId(), Uri.encode(uri.toString())));
			startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4"));
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error", e);
		}
	}

	public void showImages(JSONObject data)
	{
		try
		{
			// Each image object becomes a Link, and the slideshow opens at "index", which defaults
			// to 0.
			JSONArray images = data.optJSONArray("images");
			List<Link> links = new ArrayList<Link>();
			for (JSONObject m : (List<JSONObject>) JsonUtils.toObjectList(images))
			{
				links.add(new Link(m));
			}
			int index = data.optInt("index", 0);
			startActivity(SlideshowActivity.createIntent(AppConfig.getInstance(), links, index));
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error", e);
		}
	}

	/**
	 * Opens another template screen on default_page.html. Missing keys become empty strings, and
	 * the text arrives there as the description that onPageFinished pushes into the page.
	 */
	public void showText(JSONObject data)
	{
		try
		{
			String text = data.optString("text");
			String title = data.optString("title");
			startActivity(new Intent(
				getActivity().getApplicationContext(),
				TemplateViewActivity.class)
				.putExtra("meridian.TemplateName", "default_page.html")
				.putExtra("meridian.TemplateTitle", title)
				.putExtra("meridian.TemplateDescription", text));
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error", e);
		}
	}

	private class CustomViewClient extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url)
		{
			if (description != null)
			{
				// The text is URI-encoded so quotes or newlines cannot end the string literal; the
				// page receives it in encoded form.
				evaluateScript(String.format("javascript:setDescription(\"%s\");", Uri.encode(description)));
			}

			// Shown before viewDidAppear so the callback runs on a visible page.
			webView.setVisibility(View.VISIBLE);
			invokeJsCallback("viewDidAppear");

			// The spinner is removed 100 ms later, after the WebView has been made visible.
			// Handler() binds to the current looper, which is the main thread for WebViewClient
			// callbacks.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					LoadingOverlayView.removeExisting(frameLayout);
				}
			}, 100);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			Uri uri = Uri.parse(url);
			if (uri.getScheme().equalsIgnoreCase("tel"))
			{
				// explicitly handle phone number links
				Intent intent = new Intent(Intent.ACTION_DIAL, uri);
				startActivity(intent);
				return true;
			}
			else if (uri.getScheme().equalsIgnoreCase("cmd"))
			{
				// handle web command
				String jsonString = Uri.decode(url.substring(6));
				try
				{
					JSONObject json = new JSONObject(jsonString);
					String name = json.getString("name");
					JSONObject data = json.optJSONObject("data");
					try
					{
						// getMethod finds only public methods taking exactly one JSONObject, which
						// is why the handlers are public. The data value is null when the command
						// has none.
						Method method = TemplateViewFragment.class.getMethod(name, JSONObject.class);
						method.invoke(TemplateViewFragment.this, data);
					}
					catch (NoSuchMethodException e)
					{
						Log.d(TAG, "Ignoring unknown web command: " + name);
					}
					catch (Exception e)
					{
						Log.e(TAG, "Error", e);
					}
				}
				catch (JSONException e)
				{
					Log.e(TAG, "Error parsing JSON", e);
				}

				return true;
			}
			else if (uri.getScheme().equalsIgnoreCase("file"))
			{
				// Only file links inside the current templates folder are intercepted; other file
				// links fall through and load in place.
				String str = uri.getPath();
				File templatesDir = getTemplatesDir();
				if (str.startsWith(templatesDir.getPath()))
				{
					if (str.contains("list.html"))
					{
						String pageId = uri.getQueryParameter("page_id");
						String pageTitle = uri.getQueryParameter("title");
						if (pageTitle == null || pageTitle.length() <= 0)
						{
							pageTitle = "";
						}
						// list.html with a page_id opens the native list; without one it is loaded
						// like any other template.
						if (pageId != null && pageId.length() > 0)
						{
							startActivity(IntentRouter.listIntent(getActivity(), pageId, pageTitle));
							return true;
						}
					}

					// recursively load template
					Intent i = new Intent(getActivity().getApplicationContext(), TemplateViewActivity.class);
					i.putExtra("meridian.TemplateURL", url);
					startActivity(i);
					return true;
				}
			}
			else if (AppConfig.matchesAppLink(uri))
			{
				// With routing off, app links go straight to the system viewer.
				if(!meridian.util.AppConfig.routeLinks) {
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
					return true;
				}
				Intent intent = IntentRouter.uriIntent(getActivity(), uri);
				if (IntentUtil.canResolve(getActivity(), intent))
				{
					startActivity(intent);
					return true;
				}
				// When the router has no target, the WebView loads the link itself if a viewer
				// exists; otherwise the tap is swallowed.
				if (IntentUtil.canResolve(getActivity(), new Intent(Intent.ACTION_VIEW, uri)))
				{
					return false;
				}
				else return true;
			}
			else
			{
				uri = Uri.parse(url);
				// Links on the API host open as template screens; other links go through the
				// router, and the WebView loads them only if that intent cannot be started.
				if (ApiUrls.host.equals(uri.getHost()))
				{
					startActivity(new Intent(getActivity().getApplicationContext(), TemplateViewActivity.class).putExtra("meridian.TemplateURL", url));
					return true;
				}
				else
				{
					if (IntentUtil.startIntent(getActivity(), IntentRouter.uriIntent(getActivity(), Uri.parse(url))))
					{
						return true;
					}
				}
			}

			return false;
		}
	}

	/**
	 * One entry of the supported-domains JSON, defaulting to no regex and an empty domain.
	 */
	private class AppDomain
	{
		private boolean isRegex;
		private String domain;

		public AppDomain(JSONObject data)
		{
			isRegex = false;
			domain = "";
			isRegex = data.optBoolean("is_regex", false);
			domain = data.optString("domain", "");
		}
	}

	/**
	 * The URL arrives as params[0] in the background thread and is read back in onPostExecute on
	 * the main thread.
	 */
	private class CopyTemplatesTask extends AsyncTask
	{
		private String url;
		private Context context;
		private AssetManager assets;

		@Override
		protected Object doInBackground(Object[] params)
		{
			return copyTemplates((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Log.d(TAG, "Finished copying templates");
			loadTemplate(url);
		}

		@Override
		protected void onCancelled()
		{
			// Clearing context also silences copyAssets error logs, which log only while context
			// is set.
			context = null;
			assets = null;
			super.onCancelled();
		}

		/**
		 * The zip is first copied to a cache file, then unpacked into the templates folder. Any
		 * IOException in these steps switches to copying the loose asset tree instead.
		 */
		private Void copyTemplates(String... params)
		{
			Log.d(TAG, "Copying templates...");
			url = params[0];
			context = AppConfig.getInstance().context;
			assets = context.getAssets();
			try
			{
				InputStream zis = assets.open("templates.zip");
				File dir = new File(context.getCacheDir(), "temp.zip");
				StreamUtils.copy(zis, new FileOutputStream(dir));
				ZipUtils.unzip(dir, getTemplatesDir());
				dir.delete();
			}
			catch (IOException e)
			{
				Log.e(TAG, "Error", e);
				// fall back to copying the template assets one by one, into the same folder
				copyAssets("templates");
			}

			return null;
		}

		/**
		 * An empty assets.list result is treated as a single file. Paths map by replacing the
		 * leading "templates", so "templates/css/a.css" goes to the templates folder plus
		 * "/css/a.css", and "templates" itself maps to the folder, created with mkdir. Folders are
		 * created before their children are copied, recursively.
		 */
		private void copyAssets(String file)
		{
			try
			{
				String[] files = assets.list(file);
				String destination;

				if (files.length == 0)
				{
					// a single asset file
					try
					{
						InputStream inputStream = assets.open(file);
						destination = getTemplatesDir() + file.substring("templates".length());
						StreamUtils.copy(inputStream, new FileOutputStream(destination));
					}
					catch (Exception e)
					{
						if (context != null)
						{
							Log.e(TAG, "Error", e);
						}
					}
				}
				else
				{
					// a folder
					destination = getTemplatesDir() + file.substring("templates".length());
					File dir = new File(destination);
					if (!dir.exists())
					{
						dir.mkdir();
					}
					for (String name : files)
					{
						copyAssets(file + "/" + name);
					}
				}
			}
			catch (IOException e)
			{
				if (context != null)
				{
					Log.e(TAG, "Error", e);
				}
			}
		}
	}
}
