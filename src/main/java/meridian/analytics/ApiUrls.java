package meridian.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.net.URL;
import java.util.Locale;

import meridian.model.AppConfig;
import meridian.widget.LayoutHelper;

/**
 * The ApiUrls class generates URLs and Uri objects that point to the content
 * API, as well as sized image resources.
 *
 * @see Uri
 * @see URL
 */
public class ApiUrls {
    private static final String logTag = ApiUrls.class.getSimpleName();

    /**
     * The API server host.
     */
    public static String host = "edit.vendor.example";

    /**
     * The common base portion of the API, host and path.
     */
    private static String apiBase = "edit.vendor.example/api";

    /**
     * Indicates whether the app is communicating with the API over HTTPS or
     * HTTP.
     */
    private static boolean secure = true;

    /**
     * Sets the API server host.
     *
     * @param host
     *            The API server host
     */
    public static void setHost(String host) {
        ApiUrls.host = host;
    }

    /**
     * Set to true for HTTPS and false for HTTP
     *
     * @param secure
     *            true for HTTPS and false for HTTP
     */
    public static void setSecure(boolean secure) {
        ApiUrls.secure = secure;
    }

    /**
     * Returns the protocol and the API base of the URL for the API server.
     *
     * @param override When false, the method always reports HTTP.
     *
     * @return The base API URL.
     */
    public static String getBaseUrl(boolean override) {
        return (override && secure ? "https://" : "http://") + apiBase;
    }
    /**
     * Sets the common base portion of the API.
     *
     * @param apiBase
     *            The host and path that precede every endpoint
     */
    public static void setApiBase(String apiBase) {
        ApiUrls.apiBase = apiBase;
    }

    /**
     * Returns the URL portion of the API as a {@link Uri} that relates to a
     * specific endpoint.
     *
     * @param endpoint
     *            the endpoint to retrieve the Uri for
     *
     * @return The {@link Uri} for a specific endpoint
     */
    public static Uri getApiUri(String endpoint) {
        // Start with the base url
        String url = getBaseUrl(true) + "/" + endpoint;

        // Append the app level parameter
        String prefix = "&";
        // Decides whether app_level is the first query parameter. An endpoint like "maps?id=3"
        // gets "&app_level=7", while "maps" gets "?app_level=7".
        if(!url.contains("?"))
        {
            // This is the first parameter
            prefix = "?";
        }
        url = url + prefix + "app_level=7";

        // Debug builds always add development=true after app_level, so it never needs its own "?"
        // check.
        if (meridian.util.AppConfig.debug) {
            url += "&development=true";
            Log.d(logTag, "API: " + url);
        }

        return Uri.parse(url);
    }

    /**
     * Returns the URL portion of the API as a {@link URL} that relates to a
     * specific endpoint.
     *
     * @param endpoint
     *            the endpoint to retrieve the URL for
     *
     * @return The {@link URL} for a specific endpoint, or null if it cannot be built
     */
    public static URL getApiUrl(String endpoint) {
        // Stays null when the string is not a valid java.net.URL, so callers must handle a null
        // return.
        URL url = null;

        try {
            url = new URL(getApiUri(endpoint).toString());
        } catch (Exception e) {
            Log.e(logTag, "Error", e);
        }

        return url;
    }

    /**
     * Builds a URL to download a sized image
     *
     * @param revisionPath
     *            the image path
     * @param size
     *            the size to resize to, or to maximize to
     *
     * @return A formatted {@link Uri} to download the image
     */
    public static Uri getImageUri(String revisionPath, int size) {
           return buildSizedUri(revisionPath, size, true);
    }

    @SuppressLint("NewApi")
    public static Uri buildSizedUri(String revisionPath, int size, boolean remoteOnly) {
        Uri result = null;

        if (revisionPath != null) {
            String command = null;


            // A size of zero or less means the largest display dimension is used, but only when a
            // context is set. Without a context the size stays non-positive and the clamp below
            // turns it into 1000.
            if (size <= 0 && AppConfig.getInstance() != null && AppConfig.getInstance().context != null) {

                // No size provided, so use the largest dimension of the default display
                WindowManager wm =  (WindowManager) AppConfig.getInstance().context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();

                // Display.getSize is used only from API 13 on; older releases read width and
                // height directly.
                if (Build.VERSION.SDK_INT < 13) {
                    // Uses deprecated APIs
                    //noinspection deprecation
                    size = Math.max(display.getWidth(), display.getHeight());
                } else {
                    Point point = new Point();
                    //noinspection NewApi
                    display.getSize(point);

                    size = Math.max(point.x, point.y);
                }
            }

            // Convert the size from dp to pixels
            if (remoteOnly) {
                size = LayoutHelper.dpToPixels(AppConfig.getInstance() != null ? AppConfig.getInstance().context : null, size);
            }

            // The result is always between 1 and 1000 pixels. For example 1440 becomes 1000, 0
            // becomes 1000 and 480 stays 480.
            size = size > 1000 || size <= 0 ? 1000 : size;
            // Locale.US keeps the digits ASCII, so a size of 480 appends "=s480" to the path.
            command = String.format(Locale.US, "=s%d%s", size, "");

            // Combine the revision path with the size
            revisionPath = revisionPath + command;

            // A null revisionPath skips all of this and returns null.
            result = Uri.parse(revisionPath);


        }
        return result;
    }

    /**
     * Downgrades an https Uri to http only when the secure setting is false. Otherwise the Uri is
     * returned unchanged, and null passes through as null.
     */
    public static Uri toHttp(Uri uri) {
        if (!secure) {
            if (uri != null && uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("https")) {
                Uri.Builder builder = uri.buildUpon();
                builder.scheme("http");
                uri = builder.build();
            }
        }
        return uri;
    }
    public static Uri getSizedUri(String revisionPath, int size) {
        return buildSizedUri(revisionPath, size, true);
    }

    public static String getDefaultBaseUrl() {
        return getBaseUrl(true);
    }
}
