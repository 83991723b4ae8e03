package meridian.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianLocationManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import meridian.app.IdResources;
import meridian.app.LayoutResources;
import meridian.cache.ApiHelper;
import meridian.cache.ApiResponse;
import meridian.cache.CacheCallback;
import meridian.cache.ResponseParseException;
import meridian.cache.RequestInProgressException;
import meridian.location.LocationEstimate;
import meridian.location.LocationHelper;
import meridian.login.Account;
import meridian.login.LoginManager;
import meridian.login.Session;
import meridian.model.AppConfig;
import meridian.model.Link;
import meridian.model.LinkResolver;
import meridian.model.Placemark2;
import meridian.util.Analytics;
import meridian.util.DeviceInfo;
import meridian.util.IntentUtil;
import meridian.util.JsonUtils;
import meridian.util.ResourceUtils;
import meridian.view.HeaderView;
import meridian.view.LoadingOverlayView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class HostedBrowserActivity extends Activity implements CacheCallback
{
    static final String TAG = HostedBrowserActivity.class.getSimpleName();
    private View mRoot;
    private String mUrl = null;
    private String mTitle  = null;
    private boolean mLoginRequired = false;
    boolean mIsHosted = false;
    /**
     * Lets the back key walk WebView history; parseIntent sets it only when the URL carries
     * mr_browser_controls and the page is hosted.
     */
    private boolean mBrowserControls = false;
    WebView mWebView;
    private HeaderView mHeader;
    FrameLayout mFrame;
    private String mPageId;
    /**
     * When true, loadContent requests the server page named by mPageId instead of loading mUrl,
     * and onPageLoaded clears it once the page's URL is known.
     */
    private boolean mPageMode;
    private ApiHelper mPageRequester;
    
    private LocationHelper mLocationHelper = null;
    private BroadcastReceiver mLocationReceiver;
    /**
     * JavaScript function name, possibly dotted, that receives location JSON; null or empty means
     * no updates are started or delivered.
     */
    String mLocationCallback = null;
    /**
     * Guards start and stop so the receiver is registered at most once and only unregistered while
     * registered.
     */
    private boolean mLocationListening;
    /**
     * Used only when hasNewSdkFeature is true; the LocationHelper and broadcast receiver serve the
     * other case.
     */
    private MeridianLocationManager mNewLocationHelper;


    /**
     * The key is later resolved from AppConfig.pages or fetched from the server, depending on
     * standardUi in parseIntent.
     */
    public static Intent createPageUriIntent(Context context, String location_key)
    {
        Intent intent = new Intent(context, HostedBrowserActivity.class);
        intent.putExtra("meridian.hb.pageurikey", location_key);
        return intent;
    }


    public static Intent createUrlIntent(Context context, String url, String title)
    {
        // Defaults to a hosted, non-private page.
        return createUrlIntentWithOptions(context, url, title, true, false);
    }


    public static Intent createUrlIntentWithOptions(Context context, String url, String title, boolean is_hosted, boolean is_private)
    {
        Intent intent = new Intent(context, HostedBrowserActivity.class);
        intent.putExtra("meridian.hb.urlkey", url);
        // An empty title is left out, so parseIntent reads null and loadContent leaves the header
        // title unchanged.
        if (title != null && title.length() > 0)
        {
            intent.putExtra("meridian.hb.titlekey", title);
        }
        intent.putExtra("meridian.hb.hostedKey", is_hosted);
        intent.putExtra("meridian.hb.loginKey", is_private);
        return intent;
    }


    public static Intent createPageIntent(Context context, LinkResolver linkPage)
    {
        Intent intent = new Intent(context, HostedBrowserActivity.class);
        intent.putExtra("meridian.hb.pageurikey", linkPage.pageUri);
        return intent;
    }
    

    /**
     * Creates and configures the WebView only on the first call, then reads the launch intent and
     * starts loading; every call, including the one from onConfigurationChanged, attaches the
     * WebView to mFrame. If the intent yields neither a URL nor page mode, the activity finishes
     * before the view is attached.
     */
    private void setupWebView()
    {
        if(mWebView==null)
        {
            mWebView = new WebView(this);
            // Clears cached resources, disk files included, when LoginManager.consumeDataCleared
            // returns true.
            if (LoginManager.consumeDataCleared()) mWebView.clearCache(true);
            
            WebSettings settings = mWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
            // Keeps the WebView database files in the app-private "localstorage" directory.
            settings.setDatabasePath(getDir("localstorage", Context.MODE_PRIVATE).getAbsolutePath());
            settings.setAppCacheEnabled(true);
            settings.setUseWideViewPort(true);
            settings.setGeolocationEnabled(true);
            settings.setLoadWithOverviewMode(true);
            settings.setBuiltInZoomControls(true);
            // setDisplayZoomControls exists only from API 11; it hides the on-screen zoom buttons
            // while pinch zoom stays on.
            if (Build.VERSION.SDK_INT >= 11)
            {
                settings.setDisplayZoomControls(false);
            }
            mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            mWebView.setBackgroundColor(AppConfig.getInstance().theme.getBackgroundColor());
            mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mWebView.setWebChromeClient(new WebChromeClient(){
                @Override
                public void onGeolocationPermissionsShowPrompt(final String origin,
                        final GeolocationPermissions.Callback callback)
                {
                    // Asks the user on each request; retain is false, so the choice is not
                    // remembered, and cancelling counts as a refusal, so the callback always gets
                    // an answer.
                    new AlertDialog.Builder(HostedBrowserActivity.this)
                        .setMessage(origin + " wants to use your location.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) { callback.invoke(origin, true, false); }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) { callback.invoke(origin, false, false); }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) { callback.invoke(origin, false, false); }
                        })
                        .show();
                }
            });

            // Parsing runs after the WebView exists because loadContent uses mWebView in the URL
            // branch.
            parseIntent(getIntent());

            if (mUrl == null && !mPageMode)
            {
                finish();
                return;
            }

            loadContent();
        }
        // onConfigurationChanged removes the WebView first, since adding a view that still has a
        // parent throws IllegalStateException.
        mFrame.addView(mWebView);
    }


    /**
     * Does nothing when AppConfig has no instance, leaving the previous field values in place.
     */
    private void parseIntent(Intent intent)
    {
        final AppConfig app_config = AppConfig.getInstance();
        if (app_config != null)
        {
            mUrl = intent.getStringExtra("meridian.hb.urlkey");
            mTitle = intent.getStringExtra("meridian.hb.titlekey");
            mLoginRequired = intent.getBooleanExtra("meridian.hb.loginKey", false);
            mIsHosted = intent.getBooleanExtra("meridian.hb.hostedKey", mLoginRequired);

            boolean has_browser_controls = false;
            if (mUrl != null)
            {
                Uri uri = Uri.parse(mUrl);
                if (uri != null)
                {
                    String param = uri.getQueryParameter("mr_browser_controls");
                    // Accepts "true" or "1" in any letter case; any other value leaves browser
                    // controls off.
                    if (param != null && (param.equalsIgnoreCase("true") || param.equalsIgnoreCase("1")))
                    {
                        has_browser_controls = true;
                    }
                }
            }
            mBrowserControls = has_browser_controls && mIsHosted;

            String page_uri = intent.getStringExtra("meridian.hb.pageurikey");
            // Without the standard UI the key is resolved locally from app_config.pages; otherwise
            // any non-empty key switches to page mode and is fetched later. Example: standardUi
            // true and key "faq" give mPageId "faq" and mPageMode true.
            if (!app_config.standardUi && mUrl == null && page_uri != null)
            {
                LinkResolver page = app_config.pages.get(page_uri);
                mUrl = page.url;
                mTitle = page.title;
                mLoginRequired = page.loginRequired.equalsIgnoreCase("true");
            }
            else if (page_uri != null && page_uri.length() > 0)
            {
                mPageId = page_uri;
                mPageMode = true;
            }
        }
    }


    /**
     * Checks the original uri, not the builder, so a parameter already in the URL keeps its value
     * and is not duplicated; a URL with applevel=3 keeps 3.
     */
    private static void appendParamIfAbsent(Uri uri, Uri.Builder builder, String key, String value)
    {
        String oldValue = uri.getQueryParameter(key);
        if(oldValue == null)
        {
            builder.appendQueryParameter(key, value);
        }
    }
    
    
    /**
     * Reached through isValid with the parsed page. On failure it shows a toast, finishes and
     * returns false. On success a hosted page or an app link loads here, while any other URL is
     * handed to IntentRouter and this activity finishes.
     */
    private boolean onPageLoaded(ApiResponse response, LinkResolver page)
    {
        if(!response.isSuccess())
        {
            // Rethrowing only gets the stored error logged with its stack; a null error throws
            // NullPointerException, which the same catch handles.
            try { throw response.error; }
            catch(Exception x)
            {
                Log.e(TAG, "Error", x);
                Toast.makeText(this, "Unable to load page at this time", Toast.LENGTH_LONG).show();
                finish();
                return false;
            }
        }

        mUrl = page.url;
        mIsHosted = page.type != null && page.type.equalsIgnoreCase("hosted");
        
        Uri uri = Uri.parse(mUrl);
        if(mIsHosted || AppConfig.matchesAppLink(uri))
        {
            mTitle = page.title;
            // Clearing page mode makes the following loadContent take the URL branch instead of
            // requesting the page again.
            mPageMode = false;
            mLoginRequired = page.loginRequired.equalsIgnoreCase("true");
            mIsHosted = page.type != null && page.type.equalsIgnoreCase("hosted");
            loadContent();
        }
        else
        {
            startActivity(IntentRouter.uriIntent(this, uri));
            finish();
        }
        return true;
    }


    /**
     * Takes the text after the last dot as the extension, so "talk.mp3" gives "mp3" and the
     * platform MIME map answers; a name without a dot is used whole and usually maps to null.
     */
    private static String getMimeType(String fileName)
    {
        String[] pieces = fileName.split("\\.");
        String extension = pieces[pieces.length - 1];
        if (extension != null)
        {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            return mime.getMimeTypeFromExtension(extension);
        }
        return null;
    }


    /**
     * Turns a missing JSON body or a JSON error into ResponseParseException, so the cache layer
     * sees one failure type.
     */
    private static LinkResolver parsePage(ApiResponse response) throws ResponseParseException
    {
        JSONObject json = response.getJson();
        if (json == null)
        {
            throw new ResponseParseException();
        }
        else
        {
            try
            {
                return new LinkResolver(json);
            }
            catch(JSONException e)
            {
                Log.e(TAG, "Error parsing JSON", e);
                throw new ResponseParseException();
            }
        }
    }
    

    /**
     * Sets the header title and shows a spinner overlay, then either requests the page (the answer
     * arrives through the CacheCallback methods) or computes the URL and loads it, unless login is
     * needed first.
     */
    private void loadContent()
    {
        if (mTitle != null)
        {
            mHeader.setTitle(mTitle);
        }

        View loading = LoadingOverlayView.showWithBezel(mFrame, LoadingOverlayView.MODE_SPINNER, true);
        loading.setBackgroundColor(AppConfig.getInstance().theme.getBackgroundColor());

        if (mPageMode)
        {
            // Example: mPageId "faq" and siteId 42 give "pages/faq?id=42".
            String path = String.format(Locale.US, "pages/%s?id=%s", mPageId, AppConfig.getInstance().site.siteId);
            // isPending skips a duplicate request for the same path, and
            // RequestInProgressException is ignored because a request is already under way.
            if (!mPageRequester.isPending(path))
            {
                try
                {
                    mPageRequester.request(path, this);
                } catch (RequestInProgressException e) {}
            }
        }
        else
        {
            final String url;
            if (mIsHosted)
            {
                final Uri uri = Uri.parse(mUrl);
                String file = uri.getLastPathSegment();
                // In hosted mode, audio, video and PDF links go to an external viewer instead of
                // the WebView.
                if (file != null && (
                    file.endsWith(".mp3") ||
                    file.endsWith(".mp4") ||
                    file.endsWith(".3gp") ||
                    file.endsWith(".mov") ||
                    file.endsWith(".pdf")))
                {
                    String mime_type = getMimeType(file);
                    if (mime_type != null)
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime_type);
                        // Tries the typed intent first, then an untyped one; the activity finishes
                        // only if one of them started, and the WebView load is skipped either way.
                        if (IntentUtil.startIntent(this, intent) ||
                            IntentUtil.startIntent(this, new Intent(Intent.ACTION_VIEW, uri)))
                        {
                            finish();
                        }
                        return;
                    }
                }

                try
                {
                    Uri.Builder builder = uri.buildUpon();
                    // Each parameter is added only if the URL lacks it, telling the hosted page
                    // about the app, device and theme.
                    appendParamIfAbsent(uri, builder, "applevel", "6");
                    appendParamIfAbsent(uri, builder, "appid", AppConfig.getInstance().site.siteId);
                    appendParamIfAbsent(uri, builder, "device_id", DeviceInfo.getDeviceId(this).toString());
                    // The mask drops the alpha byte, so ARGB 0xFF336699 becomes "#336699".
                    appendParamIfAbsent(uri, builder, "primary_color", String.format("#%06X", (0xFFFFFF & AppConfig.getInstance().theme.primaryColor)));
                    appendParamIfAbsent(uri, builder, "secondary_color", String.format("#%06X", (0xFFFFFF & AppConfig.getInstance().theme.secondaryColor)));
                    if (AppConfig.getInstance().theme.config != null)
                    {
                        // inner_style falls back to "dark" when the theme config has no such key.
                        String inner_style = AppConfig.getInstance().theme.config.optString("inner_style", "dark");
                        appendParamIfAbsent(uri, builder, "inner_style", inner_style);
                    }
                    if (AppConfig.getInstance() != null && AppConfig.getInstance().organization != null)
                    {
                        Session session = AppConfig.getInstance().organization.getSession(this);
                        // The token is appended only when the organization session has one.
                        if (session.getAccessToken() != null)
                        {
                            appendParamIfAbsent(uri, builder, "token", session.getAccessToken());
                        }
                    }
                    Uri compiled_uri = builder.build();
                    if (compiled_uri != null)
                    {
                        url = compiled_uri.toString();
                    }
                    else
                    {
                        url = "";
                    }
                }
                catch(Exception e)
                {
                    // Any failure while building the URL removes the spinner and abandons the
                    // load.
                    LoadingOverlayView.removeExisting(mFrame);
                    return;
                }
            }
            else
            {
                url = mUrl;
            }

            mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // The view stays invisible until onPageFinished shows it.
            mWebView.setVisibility(View.INVISIBLE);
            mWebView.setBackgroundColor(AppConfig.getInstance().theme.getBackgroundColor());

            // Login is needed when an organization exists, the URL or page requires it, and the
            // user is logged out; LoginActivity's result returns to onActivityResult with request
            // code 1, which decides whether loadContent runs again.
            if (AppConfig.hasOrganization() &&
                ((LinkResolver.requiresLogin(Uri.parse(url))) || mLoginRequired) &&
                !Account.isLoggedIn(this))
            {
                startActivityForResult(new Intent(this, LoginActivity.class), 1);
            }
            else {
                mWebView.loadUrl(url);
                mWebView.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        mWebView.setVisibility(View.VISIBLE);
                        // The overlay is removed 100 ms after the page becomes visible.
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                LoadingOverlayView.removeExisting(mFrame);
                            }
                        }, 100);
                    }


                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description,
                            String failingUrl)
                    {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                    }


                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        boolean handled = true;
                        String scheme = ResourceUtils.loadString(getApplicationContext(), "url_scheme");
                        Uri uri = Uri.parse(url);
                        if (url.startsWith("tel:"))
                        {
                            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                            startActivity(intent);
                        }
                        else if (mIsHosted && url.startsWith("cmd://"))
                        {
                            String cmd = Uri.decode(url.substring(6));
                            HostedBrowserActivity.this.invokeWebCommand(cmd);
                        }
                        else if (scheme != null && url.startsWith(scheme + "://"))
                        {
                            Intent intent = IntentRouter.uriIntent(getApplicationContext(), uri);
                            // handled takes IntentUtil.startIntent's result, so an intent that did
                            // not start leaves the URL to the WebView.
                            handled = IntentUtil.startIntent(HostedBrowserActivity.this, intent);
                        }
                        else
                        {
                            String file = uri.getLastPathSegment();
                            handled = false;
                            if ((file != null) && (
                                file.endsWith(".mp3") ||
                                file.endsWith(".mp4") ||
                                file.endsWith(".3gp") ||
                                file.endsWith(".mov") ||
                                file.endsWith(".pdf")))
                            {
                                String mime_type = getMimeType(file);
                                if (mime_type != null)
                                {
                                    handled = true;
                                    Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime_type);
                                    if (!IntentUtil.startIntent(HostedBrowserActivity.this, intent))
                                    {
                                        intent = new Intent(Intent.ACTION_VIEW, uri);
                                        if (!IntentUtil.startIntent(HostedBrowserActivity.this, intent))
                                        {
                                            handled = false;
                                        }
                                    }
                                }
                            }

                            if (!handled)
                            {
                                // The default WebViewClient returns false here, letting the
                                // WebView load the URL.
                                handled = super.shouldOverrideUrlLoading(view, url);
                            }
                        }
                        return handled;
                    }
                });
            }
        }
    }
    
    
    /**
     * Undoes whichever path startLocationUpdates took, chosen by the same hasNewSdkFeature check.
     */
    private void stopLocationUpdates()
    {
        if(mLocationListening)
        {
            if(AppConfig.getInstance().hasNewSdkFeature())
            {
                if(mNewLocationHelper != null)
                {
                    mNewLocationHelper.stopListeningForLocation();
                    mNewLocationHelper = null;
                }

            }
            else
            {
                unregisterReceiver(mLocationReceiver);
                mLocationHelper.release();
            }
            mLocationListening = false;
        }
    }
    
    
    /**
     * evaluateJavascript exists from API 19; older versions run the script by loading it as a
     * javascript: URL.
     */
    final void runJavascript(String url)
    {
        if(android.os.Build.VERSION.SDK_INT>=19)
            mWebView.evaluateJavascript(url, null);
        else
            mWebView.loadUrl(url);
    }

    
    /**
     * Starts at most once, and only while a callback name is set; called from onStart and
     * setLocationListener.
     */
    private void startLocationUpdates()
    {
        if(!mLocationListening && mLocationCallback != null && mLocationCallback.length() > 0)
        {
            if(AppConfig.getInstance().hasNewSdkFeature())
            {

                mNewLocationHelper = new MeridianLocationManager(this, new EditorKey(AppConfig.getInstance().getSiteId(), null), 
                        new MeridianLocationManager.LocationUpdateListener()
                {
                    @Override
                    public void onEnableWiFiRequest(){}

                    @Override
                    public void onEnableGPSRequest() {}

                    @Override
                    public void onEnableBluetoothRequest() {}

                    @Override
                    public void onLocationError(Throwable tx) {}

                    @Override
                    public void onLocationUpdate(MeridianLocation location)
                    {
                        if(mLocationCallback != null && mLocationCallback.length() > 0) {

                            String json = "{}";
                            if(location != null)
                            {
                                try{
                                    JSONObject loc = new JSONObject();
                                    // The point becomes the origin of a zero-size rectangle; point
                                    // (12.345, 6.7) gives "{{12.35, 6.70}, {0, 0}}".
                                    String bounds = String.format(Locale.getDefault(), 
                                            "{{%.2f, %.2f}, {0, 0}}", location.getPoint().x, location.getPoint().y);
                                    loc.put("bounds", bounds);
                                    loc.put("map_id", location.getMap().getId());
                                    json = loc.toString();
                                }catch(JSONException x){
                                    x.printStackTrace();
                                }
                            }
                            // The script calls the function only if window has that name, and
                            // JSONObject.quote makes the JSON a JavaScript string literal, so the
                            // callback receives a string, not an object.
                            String fmt = "javascript:if(window.%s) %s(%s);";
                            String cmd = String.format(fmt, mLocationCallback, mLocationCallback, JSONObject.quote(json));
                            runJavascript(cmd);
                        }
                    }
                });
                mNewLocationHelper.startListeningForLocation();
            }
            else
            {
                // Updates are requested at least 30 000 ms apart.
                long min_time = 30 * 1000;
                long max_age = -1;
                mLocationHelper.requestLocation(this, min_time, max_age);
                IntentFilter filter = new IntentFilter();
                filter.addAction("meridian.LocationUpdated");
                // Each "meridian.LocationUpdated" broadcast reaches mLocationReceiver, which calls
                // notifyLocation.
                registerReceiver(mLocationReceiver, filter);
            }
            mLocationListening = true;
        }
    }
    
    
    /**
     * Sends the current fix, or "{}" when there is none, to the JavaScript callback. Bounds are
     * written as origin and size: RectF(10, 20, 30, 50) gives "{{10.00, 20.00}, {20.00, 30.00}}".
     */
    final void notifyLocation()
    {
        if(mLocationCallback != null && mLocationCallback.length() > 0)
        {
            LocationEstimate location = LocationHelper.getCurrentFix(this);
            String json = "{}";
            if(location != null)
            {
                RectF bounds = location.bounds;
                String fmt = "{\"bounds\":\"{{%.2f, %.2f}, {%.2f, %.2f}}\",\"map_id\":\"%s\"}"; 
                json = String.format(Locale.getDefault(), fmt, 
                        bounds.left, bounds.top, bounds.width(), bounds.height(), location.mapId);
            }
            String fmt = "javascript:if(window.%s) %s(%s);";
            String cmd = String.format(fmt, mLocationCallback, mLocationCallback, JSONObject.quote(json));
            runJavascript(cmd);
        }
    }
    

    @Override
    public final Object parse(ApiResponse response) throws ResponseParseException
    {
        // The returned LinkResolver comes back as the tag argument of isValid.
        return parsePage(response);
    }


    @Override
    public final boolean isValid(ApiResponse response, Object tag)
    {
        // The result is whether onPageLoaded accepted the response.
        return onPageLoaded(response, (LinkResolver)tag);
    }


    @Override
    public final boolean isStale(ApiResponse response, Object tag)
    {
        // Returns true when the response is younger than 600 000 ms, ten minutes.
        return response.getAgeMillis() < 10 * 60 * 1000l;
    }


    /**
     * Web command that opens directions to one or more placemarks, from an optional
     * "from_placemark". Any parse or launch error is only logged.
     */
    public void getDirections(JSONObject cmd)
    {
        Placemark2 from_placemark = null;
        Placemark2 to_placemark = null;
        List<Placemark2> to_placemarks = new ArrayList<Placemark2>();

        try
        {
            final JSONObject json_to_placemark = cmd.optJSONObject("placemark");
            final JSONArray json_to_placemarks = cmd.optJSONArray("placemark_set");
            final JSONObject json_from_placemark = cmd.optJSONObject("from_placemark");
            // A single "placemark" is wrapped in an array only when no "placemark_set" is given,
            // so the set wins when both are present.
            final JSONArray json_placemarks = (json_to_placemark != null && json_to_placemarks == null) ?
                    new JSONArray(Arrays.asList(json_to_placemark)) : json_to_placemarks;
            for(JSONObject json_placemark: (List<JSONObject>) JsonUtils.toObjectList(json_placemarks))
            {
                to_placemarks.add(new Placemark2(json_placemark));
            }
            if(json_from_placemark != null)
            {
                from_placemark = new Placemark2(json_from_placemark);
                startActivity(
                        IntentRouter.directionsIntent(
                                AppConfig.getInstance(), to_placemarks, (String) null, from_placemark));
            }
            else
            {
                startActivity(IntentRouter.directionsIntent(AppConfig.getInstance(), to_placemarks));
            }
        }
        catch(Exception x)
        {
            Log.e(TAG, "Error", x);
        }
    }


    /**
     * Only request code 1, the login prompt, is handled. Result 3 follows the returned intent, 2
     * finishes, 4 re-checks login, and any other code leaves the screen as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case 1:
                 switch(resultCode)
                 {
                     case 3:
                         if (data != null) {
                             ComponentName cn = data.getComponent();
                             if (cn != null && cn.equals(getComponentName())) {
                                 // An intent aimed at this activity is applied in place through
                                 // onNewIntent, which reloads with its extras.
                                 onNewIntent(data);
                                 return;
                             } else {
                                 // Another target is started and the current content reloads
                                 // below; a null intent simply reloads.
                                 startActivity(data);
                             }
                         }
                         break;
                     case 2:
                         finish();
                         return;
                     case 4:
                         // If the content still needs a login the user lacks, the activity
                         // finishes instead of reloading.
                         if (AppConfig.hasOrganization() &&
                             ((LinkResolver.requiresLogin(Uri.parse(mUrl))) || mLoginRequired) &&
                             !Account.isLoggedIn(this))
                         {
                             finish();
                             return;
                         }
                         break;
                     default:
                         return;
                 }
                
                loadContent();
        }
    }

    
    @Override
    public void onBackPressed()
    {
        // History navigation happens only with browser controls; otherwise back closes the
        // activity.
        if (mWebView != null && mWebView.canGoBack() && mBrowserControls) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        if(mWebView != null)
        {
            // Detaches the WebView so setupWebView can add the same instance, with its page state,
            // to the frame again.
            mFrame.removeView(mWebView);
        }
        super.onConfigurationChanged(config);
        setContentView(mRoot);
        setupWebView();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Views, the page requester and the location objects must exist before setupWebView, since
        // loadContent uses mHeader, mFrame and mPageRequester.
        mRoot = getLayoutInflater().inflate(LayoutResources.mr_hosted_browser, null, false);
        mRoot.setBackgroundColor(AppConfig.getInstance().theme.getBackgroundColor());
        mHeader = (HeaderView)mRoot.findViewById(IdResources.mr_header);
        mHeader.setTint(AppConfig.getInstance());

        mFrame = (FrameLayout)mRoot.findViewById(IdResources.mr_frame);
        mFrame.setBackgroundColor(AppConfig.getInstance().theme.getBackgroundColor());
        setContentView(mRoot);
        
        mPageRequester = new ApiHelper(this);
        mLocationHelper = new LocationHelper(this);
        mLocationReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                notifyLocation();
            }
        };
        setupWebView();
    }


    @Override
    protected void onDestroy()
    {
        if(mPageRequester != null)
            mPageRequester.release();
        super.onDestroy();
    }


    @Override
    protected void onNewIntent(Intent intent)
    {
        // Without a WebView this is the first setup, which reads getIntent(); otherwise the new
        // intent's extras are applied and the content reloads.
        if(mWebView == null)
        {
            setupWebView();
        }
        else
        {
            parseIntent(intent);

            if (mUrl == null && !mPageMode)
            {
                // An intent with neither a URL nor a page key closes the activity.
                finish();
                return;
            }

            loadContent();
        }
        super.onNewIntent(intent);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the WebView history and state into the outgoing bundle.
        mWebView.saveState(outState);
    }


    @Override
    protected void onStart()
    {
        // Location updates follow visibility: started here and stopped in onStop.
        startLocationUpdates();
        super.onStart();
    }
    

    @Override
    protected void onStop()
    {
        stopLocationUpdates();
        super.onStop();
    }

    
    // Calls the public method named by the command, passing its "data" object
    private void invokeWebCommand(String mJsonCommand)
    {
        try
        {
            // Expects {"name": ..., "data": {...}}; a missing name throws JSONException, logged by
            // the outer catch, and missing data passes null to the method.
            JSONObject command = new JSONObject(mJsonCommand);
            String name = command.getString("name");
            JSONObject args = command.optJSONObject("data");
            Log.d(TAG, "Web Command: " + command);
            try
            {
                // getMethod finds only public methods taking exactly one JSONObject, such as
                // playMedia, showImages, getDirections, setLocationListener and showLoginPrompt.
                Method m = HostedBrowserActivity.class.getMethod(name, JSONObject.class);
                // Exceptions thrown by the command arrive wrapped in InvocationTargetException and
                // are logged by the generic catch.
                m.invoke(this, args);
            } 
            catch(NoSuchMethodException x)
            {
                Log.d(TAG, "Ignoring unknown web command: " + name);
            }
            catch(Exception x)
            {
                Log.e(TAG, "Error", x);
            }
        }
        catch(JSONException x)
        {
            Log.e(TAG, "Error parsing JSON", x);
        }
    }

    
    /**
     * Web command that logs a page view at "/<appId>/media/<encoded url>" and opens the URL in an
     * external player as "video/mp4"; a missing url or an absent player is only logged.
     */
    public void playMedia(JSONObject cmd)
    {
        try
        {
            String url = cmd.getString("url");
            Uri uri = Uri.parse(url);
            String path = String.format("/%s/media/%s", AppConfig.getInstance().site.getAppId(), Uri.encode(uri.toString()));
            Analytics.trackPageView(path);

            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4");
            startActivity(intent);
        }
        catch(Exception x)
        {
            Log.e(TAG, "Error", x);
        }
    }
    
    
    public void setLocationListener(JSONObject cmd)
    {
        // optString returns "" for a missing key, so omitting callback stops updates; a name
        // failing isScriptReference is also replaced by "".
        String callback = cmd.optString("callback");
        if (callback != null && !isScriptReference(callback))
        {
            callback = "";
        }
        mLocationCallback = callback;
        if(mLocationCallback != null && mLocationCallback.length() > 0)
        {
            // A new listener gets the current fix at once instead of waiting for the next update.
            startLocationUpdates();
            notifyLocation();
        }
        else
        {
            stopLocationUpdates();
        }
    }
    
    
    /**
     * Accepts dotted JavaScript identifiers: "app.onLocation" matches, while "foo()" and "a.1b" do
     * not.
     */
    private static boolean isScriptReference(String name)
    {
        return name.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
    }


    /**
     * Web command that builds a Link from each entry in "images" and opens the slideshow at
     * "index", 0 by default; errors are only logged.
     */
    public void showImages(JSONObject cmd)
    {
        try
        {
            JSONArray json_images = cmd.optJSONArray("images");
            List<Link> images = new ArrayList<Link>();
            for(JSONObject json_image : (List<JSONObject>) JsonUtils.toObjectList(json_images)) 
            {
                images.add(new Link(json_image));
            }
            int index = cmd.optInt("index", 0);
            startActivity(SlideshowActivity.createIntent(AppConfig.getInstance(), images, index));
        }
        catch(Exception x)
        {
            Log.e(TAG, "Error", x);
        }
    }
    
    
    /**
     * Web command that does nothing without an organization; the result goes through
     * onActivityResult with request code 1, like the automatic login prompt.
     */
    public void showLoginPrompt(JSONObject cmd)
    {
        if(AppConfig.hasOrganization())
        {
            String redirect_url = cmd.optString("redirect_url");
            Intent intent = new Intent(this, LoginActivity.class);
            // optString gives "" for a missing redirect_url, so the redirect extra is added only
            // when a URL is given.
            if (redirect_url.length() > 0)
            {
                intent.putExtra("meridian.login.redirect", IntentRouter.uriIntent(this, Uri.parse(redirect_url)));
            }
            startActivityForResult(intent, 1);
        }
    }
}
