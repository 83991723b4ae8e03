/*
 * Fetches API URIs over HTTP and stores each response on disk under a key built from the URI and
 * the current language, so the last good copy can be served again. get runs loadCachedOrFetch on
 * the caller's thread: it tries the cache before the network and throws on failure. request and
 * requestWithKey instead hand a FetchTask to a background executor, which consults the given
 * CacheCallback. Both paths first register the URI in pendingRequests and refuse another call for
 * that URI until the entry is removed. Cache files are Java-serialized ApiResponse objects; after
 * release, every entry point throws.
 */
package meridian.cache;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;

import javax.net.ssl.SSLException;

import meridian.analytics.ApiUrls;
import meridian.app.StringIds;
import meridian.util.AppConfig;
import meridian.util.NetworkUtils;
import meridian.util.StreamUtils;

/**
 * Caching interface for API data that stays viewable when the device has no network
 * connection. Responses are cached on disk per URI and language.
 * <p/>
 * The constructor takes a Context argument so that it can pull ConnectivityManager to check for a
 * net connection. A request is refused with a RequestInProgressException while another request
 * with the same URI string is pending.
 */
public class ApiHelper {
    static final String TAG = ApiHelper.class.getSimpleName();

    /**
     * Set by release. loadCachedOrFetch and requestWithKey throw a RuntimeException once it is
     * true.
     */
    public boolean released = false;

    Context context;
    private final File cacheDir;

    // Store pending APIs & AsyncTask combos
    private HashMap pendingRequests = new HashMap(2);

    public ApiHelper(final Context context) {
        this.context = context;

        // The language is normalised for the directory name: "en-US" becomes "en_us", giving
        // "uri_data_cache_en_us", so each language keeps a separate cache.
        String appName = AppConfig.getLanguage().replace('-', '_').toLowerCase();

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            new StringBuilder("APIHelper Initialized by ").append(activity.getLocalClassName());
        }

        cacheDir = context.getDir("uri_data_cache_" + appName, Context.MODE_PRIVATE);
    }

    /**
     * Method to make an HTTP GET call and return the result as an ApiResponse object.
     * Returns null if the given task is cancelled.
     */
    ApiResponse fetchUrl(final String uri, final AsyncTask task) throws SocketTimeoutException, IOException {
        // Reads the whole body into memory and wraps it with the status, headers and original uri.
        // The task argument may be null; a cancelled task gets null back at any checkpoint instead
        // of a response.
        URL url = ApiUrls.getApiUrl(uri);

        NetworkUtils.resolveHost(url.getHost());

        String protocol = url.getProtocol();
        // Only http and https are accepted, compared case-insensitively, which keeps the
        // HttpURLConnection cast below valid.
        if (!protocol.equalsIgnoreCase("http") && !protocol.equalsIgnoreCase("https")) {
            throw new IOException("URL requires http|https protocol.");
        }

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        if (task != null && task.isCancelled()) {
            urlConnection.disconnect();
            return null;
        }

        urlConnection.setRequestProperty("Accept-Language", AppConfig.getLanguage());
        urlConnection.setUseCaches(false);
        // Only the connect phase is bounded, at 10 000 ms; exceeding it raises the
        // SocketTimeoutException that callers map specially.
        urlConnection.setConnectTimeout(10000);

        InputStream in = urlConnection.getInputStream();

        if (task != null && task.isCancelled()) {
            urlConnection.disconnect();
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            byte[] buffer = new byte[1024];
            int len;

            // Copies the body in 1024-byte chunks until read returns -1. The finally block closes
            // the stream and disconnects even when a cancelled task returns early.
            while ((len = in.read(buffer)) > 0) {
                if (task != null && task.isCancelled()) {
                    return null;
                }
                out.write(buffer, 0, len);
            }

            if (task != null && task.isCancelled()) {
                return null;
            }

        } finally {
            if (in != null) {
                in.close();
            }

            urlConnection.disconnect();
        }

        int responseCode = urlConnection.getResponseCode();

        // Accepted statuses are 200 to 299 plus 304. For example, 204 and 304 pass, while 199, 302
        // or 500 throw an IOException with the localized communication-error text.
        if (responseCode < 200 || (responseCode >= 300 && responseCode != HttpURLConnection.HTTP_NOT_MODIFIED)) {
            IOException ex = new IOException(context.getString(StringIds.mr_server_communication_error));

            try {
                if (task != null && task.isCancelled()) {
                    return null;
                }

                // For 403, the server's error body becomes the message. Any failure while reading
                // it is swallowed, and the generic error is thrown instead.
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    InputStream stream = urlConnection.getErrorStream();
                    ex = new IOException(StreamUtils.readToString(stream));
                }

                if (task != null && task.isCancelled()) {
                    return null;
                }

            } catch (Exception e) {
                // Didn't get a formatted error message...just throw a connection error
            }


            throw ex;
        }

        out.flush();
        ApiResponse resp = new ApiResponse(responseCode, uri, urlConnection.getHeaderFields(), out.toByteArray());
        out.close();


        return resp;
    }

    /**
     * Serializes the whole response over any earlier file for this key. Failures are only logged,
     * so callers never see a cache write error.
     */
    void writeCache(String key, ApiResponse resp) {
        File f = cacheFile(key);

        try {
            if (!f.exists()) {
                f.createNewFile();
            }

            FileOutputStream fileOut = new FileOutputStream(f);
            ObjectOutputStream o = new ObjectOutputStream(fileOut);
            o.writeObject(resp);
            o.close();
        } catch (IOException e) {
            Log.e(TAG, "Error", e);
        }
    }

    /**
     * Synchronous path behind get. It registers the URI, returns a cached result the handler
     * accepts, and otherwise fetches, parses and caches. Its returns and the exceptions it raises
     * after registration remove the pendingRequests entry. Being synchronized, it holds this
     * helper's lock through the offline wait and the network call.
     */
    private synchronized Object loadCachedOrFetch(final String uri, final ResponseParser handler) throws SocketTimeoutException, SSLException, OfflineException, RequestInProgressException, ResponseParseException {
        if (this.released) {
            throw new RuntimeException("APIHelper used after being released!");
        }

        ConnectivityManager connMgr = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        Object result = null;

        // The key is the decimal form of the hash of uri plus language; a hash of -42 gives "-42".
        // cacheFile hashes that string again to name the file.
        String cacheKey = String.valueOf((uri + AppConfig.getLanguage()).hashCode());

        // The FetchTask stored here is never executed; it only marks the URI busy, though
        // cancelAll may still cancel it.
        if (this.pendingRequests.get(uri) != null) {
            throw new RequestInProgressException();
        }

        (this.pendingRequests).put(uri, new FetchTask(this, uri, (CacheCallback) null, cacheKey));

        // If we aren't online, wait a little before making the request.
        if (networkInfo == null || !networkInfo.isConnected()) {
            // With no connected network, the thread waits 3000 ms before continuing; an interrupt
            // just ends the wait early.
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
            }
        }

        ApiResponse cachedResponse = readCache(cacheKey);

        if (cachedResponse != null) {
            try {
                // A cached entry that cannot be parsed is deleted
                result = handler.parse(cachedResponse);

                // The cached copy is used only if it parses to non-null and isValid accepts it;
                // otherwise the method falls through to the network.
                if (result != null && handler.isValid(cachedResponse, result)) {
                    // We have a hit on the content and can return immediately.
                    this.pendingRequests.remove(uri);
                    return result;
                }
            } catch (ResponseParseException ex) {
                // A cache file that fails to parse is deleted so it is not tried again.
                deleteCache(cacheKey);
                Log.e(TAG, "Error", ex);
            }
        }

        // Retrieve response from network
        ApiResponse response = null;
        try {
            response = fetchUrl(uri, null);

        } catch (SSLException e) {
            if (AppConfig.debug) {
                Log.w("SSL Error", "Error accessing network: " + e.getLocalizedMessage(), e);
            }

            Log.e(TAG, "Error", e);

            (this.pendingRequests).remove(uri);

            // When NetworkUtils.isInternetReachable reports true, the failure becomes an
            // OfflineException; otherwise the original exception is rethrown. Timeouts and parse
            // errors below use the same mapping.
            if (NetworkUtils.isInternetReachable(this.context)) {
                throw new OfflineException();
            } else {
                throw e;
            }
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "Error", e);
            (this.pendingRequests).remove(uri);

            if (NetworkUtils.isInternetReachable(this.context)) {
                throw new OfflineException();
            } else {
                throw e;
            }
        } catch (IOException e) {
            // Other I/O errors propagate unchanged
            (this.pendingRequests).remove(uri);
            // sneakyThrow always throws, so this throw never runs. With T inferred as
            // RuntimeException, the compiler accepts the undeclared IOException, which reaches the
            // caller unchanged.
            throw ApiHelper.<RuntimeException>sneakyThrow(e);
        }

        // Parse network-retrieved content
        try {
            result = handler.parse(response);

            // Update cache, assuming we were successful in retrieving the content
            if (result != null) {
                // Any non-null parse result is cached; isValid is not consulted for network data.
                writeCache(cacheKey, response);
            }

        } catch (ResponseParseException ex) {
            Log.e(TAG, "Error", ex);
            (this.pendingRequests).remove(uri);

            if (NetworkUtils.isInternetReachable(this.context)) {
                throw new OfflineException();
            } else {
                throw ex;
            }
        }

        (this.pendingRequests).remove(uri);
        return result;
    }

    /**
     * Removes only the map entry and does not cancel the task. FetchTask calls it on finish or
     * cancellation, and a missing entry is ignored.
     */
    final synchronized void cancelRequest(String url) {
        if ((this.pendingRequests.get(url)) != null) {
            (this.pendingRequests).remove(url);
        }
    }

    /**
     * Returns null when the file is absent or cannot be read or cast; such failures are logged,
     * not thrown.
     */
    final ApiResponse readCache(final String cacheKey) {
        ApiResponse result = null;

        if (cacheFile(cacheKey).exists()) {
            try {
                FileInputStream fi = new FileInputStream(cacheFile(cacheKey));
                ObjectInputStream oi = new ObjectInputStream(fi);
                result = (ApiResponse) oi.readObject();
                oi.close();
                fi.close();
            } catch (Exception e) {
                Log.e(TAG, "Error", e);
            }
        }

        return result;
    }

    /**
     * Cancels each registered task, allowing interruption, then empties the map so no URI stays
     * marked pending.
     */
    private synchronized void cancelAll() {
        for (FetchTask task : (Collection<FetchTask>) this.pendingRequests.values()) {
            task.cancel(true);
        }

        this.pendingRequests.clear();
    }

    final void deleteCache(final String cacheFileName) {
        this.cacheFile(cacheFileName).delete();
    }

    /**
     * The file name is the hex form of the key's hashCode, at most eight digits; a hashCode of 255
     * gives "ff".
     */
    private File cacheFile(final String cacheFileName) {
        return new File(cacheDir, Integer.toHexString(cacheFileName.hashCode()));
    }

    public final synchronized Object get(final String uri, final ResponseParser envelope) throws SocketTimeoutException, SSLException, OfflineException, RequestInProgressException, ResponseParseException {
        return this.loadCachedOrFetch(uri, envelope);
    }

    public final synchronized void release() {
        this.released = true;
        this.cancelAll();
    }

    /**
     * Asynchronously retrieves a URI and caches the result. The given callback parses the
     * response and decides whether it is valid and whether a cached copy can be used.
     */
    @SuppressLint("NewApi")
    public final synchronized void requestWithKey(String cacheKey, String uri, CacheCallback cacheResult) throws RequestInProgressException {
        if (released) {
            throw new RuntimeException("APIHelper used after being released!");
        }

        if ((pendingRequests.get(uri)) != null) {
            throw new RequestInProgressException();
        }

        // A null cacheKey falls back to the URI, so request(uri, cb) and requestWithKey(uri, uri,
        // cb) share one cache file.
        String cacheFileKey = String.valueOf(((cacheKey == null ? uri : cacheKey) + AppConfig.getLanguage()).hashCode());

        // Check for an internet connection
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        FetchTask fetchTask = new FetchTask(this, uri, cacheResult, cacheFileKey);
        // The task is registered before it starts, so a repeat request is refused even during the
        // delayed start below.
        pendingRequests.put(uri, fetchTask);

        Runnable makeCallRequest = new RequestRunnable(this, fetchTask);

        // When connected, the task is started at once. Otherwise it is posted after 3000 ms to a
        // Handler on the calling thread's Looper, so this branch needs a thread that has a Looper.
        if (networkInfo != null && networkInfo.isConnected()) {
            makeCallRequest.run();
        } else {
            Handler handler = new Handler();
            handler.postDelayed(makeCallRequest, 3000L);
        }
    }

    public final synchronized void request(String uri, CacheCallback callback) throws RequestInProgressException {
        requestWithKey(null, uri, callback);
    }

    /**
     * Check if there is a pending request for this url
     */
    public final synchronized boolean isPending(String uri) {
        // True only while an entry exists and its task has not reached FINISHED.
        FetchTask fetchTask = (FetchTask) pendingRequests.get(uri);
        return fetchTask != null && fetchTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    /**
     * Erasure makes the cast to T unchecked at runtime, so any Throwable is rethrown as is.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
