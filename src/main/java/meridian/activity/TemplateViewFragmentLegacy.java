package meridian.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import meridian.app.IdResources;
import meridian.app.LayoutResources;
import meridian.analytics.ApiUrls;
import meridian.model.AppConfig;
import meridian.model.Link;
import meridian.model.LocalServerBridge;
import meridian.model.Placemark2;
import meridian.model.SearchCategory;
import meridian.util.Analytics;
import meridian.util.FileUtils;
import meridian.util.JsonUtils;
import meridian.util.ResourceUtils;
import meridian.view.HeaderView;
import meridian.view.LoadingOverlayView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateViewFragmentLegacy extends Fragment {
	static final String TAG = TemplateViewFragmentLegacy.class.getSimpleName();

    /**
     * Set up in onCreate and shared by loadTemplate, callJs and the lifecycle callbacks, so it is
     * non-null once onCreate has run.
     */
    WebView webView;
    /**
     * Inflated once in onCreate without a parent and handed out by onCreateView.
     */
    protected View contentView;
    private HeaderView header;
    /**
     * Assigned only in loadTemplate, so it stays null when no template was loaded; onDestroy
     * checks for that.
     */
    FrameLayout frameLayout;

    /**
     * Read once in onCreate; a subclass returning false hides the header.
     */
    public boolean shouldShowHeader() {
        return true;
    }

    /**
     * Returns an intent only when hosted by TemplateViewActivity; for any other host it returns
     * null and onCreate loads nothing.
     */
    public Intent getTemplateIntent() {
    	Activity activity = getActivity();
		if (activity instanceof TemplateViewActivity) {
                return activity.getIntent();
		}
		return null;
    }

    @SuppressLint("NewApi")
	private void loadTemplate(final SearchCategory template, String checkURL, String query) {
		// Example: id "events" with query "title=Talks" tracks "/<site
		// key>/templates/events?title=Talks".
		String fullId = template.id;
        if (query != null) {
            fullId += "?" + query;
        }
        Analytics.trackPageView(String.format("/%s/templates/%s",AppConfig.getInstance().site.getKey(),fullId));

	    header.setTitle(template.name);
	    String theURL = checkURL;
	    
	    frameLayout = (FrameLayout)contentView.findViewById(IdResources.mr_frame);
	    // The overlay covers the frame until onPageFinished removes it.
	    LoadingOverlayView mask = LoadingOverlayView.showWithBezel(frameLayout, LoadingOverlayView.MODE_SPINNER, true);

        // A non-empty pattern takes precedence over background. The image is an app file decoded
        // with inDensity set, so it is scaled to the device, and then tiled in both directions.
        if (template.pattern.length() > 0) {
	        try {
	        	BitmapFactory.Options opt = new BitmapFactory.Options();
	        	opt.inDensity = meridian.util.AppConfig.targetDensity;
	            Bitmap backgroundBmp = BitmapFactory.decodeFile(AppConfig.getInstance().getAppFile(template.pattern).getPath(), opt);
	            BitmapDrawable backgroundDrawable = new BitmapDrawable(AppConfig.getInstance().context.getResources(), backgroundBmp);
	            backgroundDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	            
	            // setBackground exists only from API 16, so older devices use the deprecated
	            // setter.
	            if (Build.VERSION.SDK_INT < 16) {
	            	mask.setBackgroundDrawable(backgroundDrawable);
	            }
	            else {
	            	mask.setBackground(backgroundDrawable);
	            }
	        }
	        catch (Exception ex) {
	        	// A failed decode is only logged, and the overlay keeps its default background.
	        	Log.e(TAG, "Error while setting background pattern: ", ex);
	        }
        }
        else  {
            // Only values starting with "#" are applied. This call is outside any try, so
            // Color.parseColor's IllegalArgumentException on a malformed value propagates.
            if (template.background.startsWith("#")) {
                mask.setBackgroundColor(Color.parseColor(template.background));
            }
        }

        if (theURL == null) {
            File templateFile = AppConfig.getInstance().getAppFile(template.getTemplatePath());
			// The query carries the site id, the contents of the app hash file, the appdata.json
			// path and the API base URL with a trailing slash.
			theURL = String.format("?apilevel=4&apiproxy=__localserver__&appid=%s&apphash=%s&appdata=%s&appserver=%s",
                AppConfig.getInstance().site.siteId,
                FileUtils.readString(AppConfig.getAppHashFile(AppConfig.getInstance().site.siteId, AppConfig.getInstance().context)),
					AppConfig.getInstance().getAppFile("appdata.json"), ApiUrls.getDefaultBaseUrl()+"/");
			String appScheme = ResourceUtils.loadString(AppConfig.getInstance().context, "url_scheme");
			if (appScheme != null) {
				theURL += "&urlscheme="+appScheme;
			}
            // An empty query is skipped so no trailing "&" is added.
            if (query != null && query.length() > 0) {
                theURL += "&"+query;
            }

            theURL = "file://"+templateFile.getPath()+theURL;
        }

        Uri templateDataUri = Uri.parse(theURL);
        // A title parameter in either a given or a built URL overrides the template name set
        // above.
        String title = templateDataUri.getQueryParameter("title");
        if (title != null && title.length() > 0) {
            header.setTitle(title);
        }

	    webView.setWebViewClient(new WebViewClient() {
	    	
	    	
		    @Override
		    public void onPageFinished(WebView view, String url) {
		    	// The WebView was made INVISIBLE in onCreate, so it appears only after the first
		    	// load completes.
		    	webView.setVisibility(View.VISIBLE);
		    	callJs("viewDidAppear");
		    	
		        // The overlay is removed 100 ms after viewDidAppear has been queued to the page.
		        new Handler().postDelayed(new Runnable() {  
		            public void run() {

		                LoadingOverlayView.removeExisting(frameLayout);
		            }
		        }, 100);
		    }
		    	
	    	@Override
	    	public boolean shouldOverrideUrlLoading(WebView w, String url) {
                Intent i = null;
				Uri urlData = Uri.parse(url);
				String appScheme = ResourceUtils.loadString(AppConfig.getInstance().context, "url_scheme");

                if (url.startsWith("tel:"))  {
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(callIntent);
                    return true;
                }
	    		else if (url.startsWith("cmd://")) {
                    // commands sent from the page's JS bridge
                    processWebCallCommand(url);

                    return true;
                }
                else if (url.startsWith("file://")) {
                    // Only links to one of the site's template files open a new
                    // TemplateViewActivity, carrying the template id and the link's query. Any
                    // other file URL leaves i null, and the WebView loads it in place.
                    String path = urlData.getPath();
                    for (Object entry : AppConfig.getInstance().templatesById.values()) {
                        SearchCategory cat = (SearchCategory) entry;
                        if (AppConfig.getInstance().getAppFile(cat.getTemplatePath()).getAbsolutePath().equals(path)) {
                            i = new Intent(getActivity().getApplicationContext(), TemplateViewActivity.class);
                            i.putExtra("meridian.TemplateId", cat.id);
                            i.putExtra(TemplateViewActivity.queryExtraKey, urlData.getQuery());
                            break;
                        }
                    }
               	}
				else if (url.startsWith(appScheme + "://")) {
					// this is a url scheme
					getActivity().sendBroadcast(IntentRouter.openUriStringIntent(getActivity(), url));
					return true;
				}
                else {
	                // If IntentRouter returns no intent, the WebView follows the link itself.
	                i = IntentRouter.uriIntent(getActivity().getApplicationContext(), Uri.parse(url));
                }

	    		if (i != null) {
	    			startActivity(i);
	    			return true;
	    		}

	    		return false;
	    	}
	
	    });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage){
                // Page console output is logged with its source and line; returning true marks the
                // message as handled.
                Log.d("MeridianTemplate", String.format("%s [%s:%d]", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber()));
                return true;
            }
        });

    	// Registered before loadUrl under the same name as the apiproxy parameter, so the page's
    	// scripts can reach the bridge from their first run.
    	webView.addJavascriptInterface(LocalServerBridge.getInstance(), "__localserver__");
	    webView.loadUrl(theURL);
	}

    final void callJs(String method) {
        // Example: callJs("viewDidAppear") loads "javascript:if (window.viewDidAppear)
        // viewDidAppear();", so a page without that function is left untouched.
        webView.loadUrl(String.format("javascript:if (window.%s) %s();", method,method));
    }

	@Override
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void onCreate(Bundle savedInstanceState) {
		// The whole view is built here rather than in onCreateView, so the template starts loading
		// before the fragment is given a container.
		super.onCreate(savedInstanceState);

		contentView = getActivity().getLayoutInflater().inflate(LayoutResources.mr_template_view, null, false);
		header = (HeaderView) contentView.findViewById(IdResources.mr_header);
        if (!shouldShowHeader()) {
            header.setVisibility(View.GONE);
        }
		
	    webView = (WebView) contentView.findViewById(IdResources.mr_webView);
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setDefaultTextEncodingName("utf-8");
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= 16) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        webView.getSettings().setDomStorageEnabled(true);
        // DOM storage is kept in the app-private "localstorage" directory.
        webView.getSettings().setDatabasePath(getActivity().getDir("localstorage", Context.MODE_PRIVATE).getAbsolutePath());
	    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    // Kept hidden until onPageFinished.
	    webView.setVisibility(View.INVISIBLE);

        String templateId, query, url;

        Intent i = getTemplateIntent();
        if (i != null) {

            // A serialized definition takes precedence. The header is hidden, and cat.background
            // must be a parseable color or parseColor throws. A null TemplateURL falls back to the
            // built file URL. The return skips the id lookup and the header tint.
            if (i.hasExtra("meridian.TemplateDefinition")) {
                header.setVisibility(View.GONE);
                url = i.getStringExtra("meridian.TemplateURL");
                final SearchCategory cat = (SearchCategory) i.getSerializableExtra("meridian.TemplateDefinition");
                webView.setBackgroundColor(Color.parseColor(cat.background));
                loadTemplate(cat, url, null);
                return;

            } else {
                templateId = i.getStringExtra("meridian.TemplateId");
                query = i.getStringExtra("meridian.TemplateQuery");
                String templateName = i.getStringExtra("meridian.TemplateName");
                // Runs only when no id was given. The loop has no break, so if several templates
                // share the file name, the last match wins.
                if (templateId == null && templateName != null) {
                    // Router intents name the template file: take the site's template of that file,
                    // with the page's title and kind id as its query.
                    for (Object entry : AppConfig.getInstance().templatesById.values()) {
                        if (new File(((SearchCategory) entry).getTemplatePath()).getName().equals(templateName)) {
                            templateId = ((SearchCategory) entry).id;
                        }
                    }
                    // Example: title "Main Hall", kind "placemark" and kind id "42" give
                    // "title=Main%20Hall&placemark_id=42".
                    query = "title=" + Uri.encode(i.getStringExtra("meridian.TemplateTitle"));
                    if (i.hasExtra("meridian.TemplateKind") && i.hasExtra("meridian.TemplateKindId")) {
                        query += String.format("&%s_id=%s", i.getStringExtra("meridian.TemplateKind"), Uri.encode(i.getStringExtra("meridian.TemplateKindId")));
                    }
                }
                // An unknown or null id gives no template. Nothing is loaded, no overlay is shown,
                // and the WebView stays invisible.
                final SearchCategory cat = AppConfig.getInstance().templatesById.get(templateId);

                header.setTint(AppConfig.getInstance());

                if (cat != null) {
                    loadTemplate(cat, null, query);
                }
            }
        }

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A null here means the fragment has no view.
		if (contentView == null)
			return null;
		
	    // A view can have only one parent, so when the view is recreated the reused view is first
	    // detached from its old container. Without this, adding it would throw
	    // IllegalStateException.
	    ViewParent parent = contentView.getParent();
	    if (parent != null && parent instanceof ViewGroup) {
	    	((ViewGroup) parent).removeView(contentView);
	    }
	    
	    return contentView;
	}

	@Override
	public void onDestroy()
	{
		// Clearing the clients stops page-finished, URL and console callbacks from reaching this
		// destroyed fragment.
		webView.setWebViewClient(null);
		webView.setWebChromeClient(null);
		
		if (frameLayout != null) {
			frameLayout.removeAllViews();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// On the first start the page is usually still loading, so these calls may find no
		// functions; onPageFinished sends viewDidAppear again once the page is ready.
		callJs("viewWillAppear");
		callJs("viewDidAppear");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		callJs("viewWillDisappear");
		callJs("viewDidDisappear");
	}

    void processWebCallCommand(String data) {
        try {
            JSONObject parsedData = new JSONObject(Uri.decode(data.substring(6)));
            String command = parsedData.getString("name");
            JSONObject jsonData = parsedData.optJSONObject("data");

            try {
                // getMethod finds only public methods that take a single JSONObject, so any such
                // method on this class can be called from the page. Unknown names are logged at
                // debug level and ignored.
                Method m = TemplateViewFragmentLegacy.class.getMethod(command, JSONObject.class);
                m.invoke(this, jsonData);
            }
            catch (NoSuchMethodException ex) {
                Log.d(TemplateViewFragmentLegacy.TAG, "Ignoring unknown web command: " + command);
            }
            catch (Exception ex) {
                Log.e(TemplateViewFragmentLegacy.TAG, "Error processing web command", ex);
            }

        }
        catch (JSONException ex) {
            Log.e(TemplateViewFragmentLegacy.TAG, "Error processing web command", ex);
        }
    }

        /*********************************************************************
         JS Bridge Extensions
         *********************************************************************/

    public void browse(JSONObject json) {
        try {
            Uri uri = Uri.parse(json.getString("url"));
            startActivity(IntentRouter.uriIntent(getActivity(), uri));
        } catch (Exception ex) {
            Log.e(TemplateViewFragmentLegacy.TAG, "Error", ex);
        }
    }

    /**
     * Accepts one "placemark" or a "placemark_set" array, and the array wins when both are
     * present. An optional "from_placemark" selects the directions intent with an explicit start.
     */
    public void getDirections(JSONObject json) {
        try {
            JSONObject singlePlacemark = json.optJSONObject("placemark");
            JSONArray plmarkSet = json.optJSONArray("placemark_set");

            JSONObject startPlacemark = json.optJSONObject("from_placemark");

            if (singlePlacemark != null && plmarkSet == null) {
                // A lone placemark is wrapped into a one-element array so both forms share the
                // loop below.
                plmarkSet = new JSONArray(Arrays.asList(new JSONObject[] {singlePlacemark}));
            }
            List<Placemark2> markers = new ArrayList<Placemark2>();
            for (JSONObject p : (List<JSONObject>) JsonUtils.toObjectList(plmarkSet)) {
                markers.add(new Placemark2(p));
            }

            if (startPlacemark != null) {
                Placemark2 start = new Placemark2(startPlacemark);
                startActivity(IntentRouter.directionsIntent(AppConfig.getInstance(), markers, null, start));
            }
            else {
                startActivity(IntentRouter.directionsIntent(AppConfig.getInstance(), markers));
            }
        } catch (Exception ex) {
            Log.e(TemplateViewFragmentLegacy.TAG, "Error", ex);
        }
    }

    public void playMedia(JSONObject json) {
        try {
            Uri uri = Uri.parse(json.getString("url"));
            // The media URL is encoded into a single path segment of the tracked page.
            Analytics.trackPageView(String.format("/%s/media/%s", AppConfig.getInstance().site.getKey(), Uri.encode(uri.toString())));
            // The type is always video/mp4, whatever the URL points to.
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4"));
        } catch (Exception ex) {
            Log.e(TemplateViewFragmentLegacy.TAG, "Error", ex);
        }
    }

    public void showImages(JSONObject json) {
        try {
            JSONArray parsedImages = json.optJSONArray("images");
            List<Link> images = new ArrayList<Link>();
            for (JSONObject p : (List<JSONObject>) JsonUtils.toObjectList(parsedImages)) {
                images.add(new Link(p));
            }
            // A missing index opens the slideshow at the first image.
            int index = json.optInt("index", 0);
            startActivity(SlideshowActivity.createIntent(AppConfig.getInstance(), images, index));
        } catch (Exception ex) {
            Log.e(TemplateViewFragmentLegacy.TAG, "Error", ex);
        }
    }

}
