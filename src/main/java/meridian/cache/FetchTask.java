/*
 * Background worker behind ApiHelper.requestWithKey. It loads the cached response for its key and
 * returns it when the callback parses it and isStale answers true; otherwise it fetches the URL
 * and parses the fresh data. Network and parse failures become ApiResponse objects that carry the
 * exception, instead of being thrown. On the main thread, onPostExecute asks isValid and caches
 * accepted network results. The completion and cancellation hooks remove the URI from
 * pendingRequests and drop the callback.
 */
package meridian.cache;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

import meridian.util.AppConfig;
import meridian.util.NetworkUtils;

final class FetchTask extends AsyncTask {
    final ApiHelper outer;

    private String url;
    private CacheCallback callback;
    private String cacheKey;

    private boolean fromCache = false;
    private Object result;

    public FetchTask(final ApiHelper outerIn, final String url, final CacheCallback callback, final String cacheFileKey) {
        super();
        outer = outerIn;

        this.url = url;
        this.callback = callback;
        // A null or empty cache key falls back to the URL itself.
        this.cacheKey = (cacheFileKey != null && cacheFileKey.length() > 0) ? cacheFileKey : url;
    }

    private ApiResponse doLoad(Object[] args) {
        ApiResponse result;

        if (this.url == null) {
            // Execution arguments fill in only what the constructor left null: args[0] as the URL
            // and args[1] as the callback.
            this.url = (String) args[0];
        }

        if (this.callback == null) {
            this.callback = (CacheCallback) args[1];
        }

        if (this.url == null || this.url.length() <= 0) {
            result = null;

        } else {
            result = outer.readCache(this.cacheKey);

            if (this.isCancelled()) {
                result = null;

            } else {
                if (result != null) {
                    // 1. Parse the cached content
                    // 2. Ask the injected callback whether the cached copy can be used
                    // 3. If so, quit. If not, fetch the latest.
                    try {
                        this.result = this.callback.parse(result);

                        if (this.isCancelled()) {
                            return null;
                        }

                        // fromCache is set so that onPostExecute does not write the same data
                        // back.
                        if (this.result != null && this.callback.isStale(result, this.result)) {
                            this.fromCache = true;
                            return result;
                        }
                    } catch (ResponseParseException parseError) {
                        // A cache file that fails to parse is deleted, and the network fetch below
                        // proceeds.
                        outer.deleteCache(this.cacheKey);
                        Log.e(ApiHelper.TAG, "Error", parseError);
                    }
                }

                try {
                    // Passing this task lets fetchUrl stop at its cancellation checkpoints and
                    // return null.
                    result = outer.fetchUrl(this.url, this);

                    if (this.isCancelled()) {
                        result = null;
                    } else {
                        try {
                            this.result = this.callback.parse(result);

                            if (this.isCancelled()) {
                                result = null;
                            }
                        } catch (ResponseParseException parseError) {
                            Log.e(ApiHelper.TAG, "Error", parseError);

                            // If the internet is reported reachable, the failure becomes an
                            // OfflineException response, or null when the task is cancelled;
                            // otherwise the response carries the original error. SSL errors and
                            // timeouts below are mapped the same way.
                            if (NetworkUtils.isInternetReachable(outer.context)) {
                                result = this.isCancelled() ? null : new ApiResponse(new OfflineException(), this.url);
                            } else {
                                result = new ApiResponse(parseError, this.url);
                            }
                        }
                    }
                } catch (MalformedURLException e) {
                    Log.e(ApiHelper.TAG, "Error", e);
                    result = new ApiResponse(e, this.url);
                } catch (SSLException e) {
                    if (AppConfig.debug) {
                        Log.w("SSL Error", "Error accessing network: " + e.getLocalizedMessage(), e);
                    }

                    if (NetworkUtils.isInternetReachable(outer.context)) {
                        result = this.isCancelled() ? null : new ApiResponse(new OfflineException(), this.url);
                    } else {
                        result = new ApiResponse(e, this.url);
                    }
                } catch (SocketTimeoutException e) {
                    Log.e(ApiHelper.TAG, "Error", e);

                    if (NetworkUtils.isInternetReachable(outer.context)) {
                        result = this.isCancelled() ? null : new ApiResponse(new OfflineException(), this.url);
                    } else {
                        result = new ApiResponse(e, this.url);
                    }
                } catch (IOException e) {
                    // Other I/O errors, such as statuses rejected by fetchUrl, become error
                    // responses without the reachability check, as malformed URLs do above.
                    Log.e(ApiHelper.TAG, "Error", e);
                    result = new ApiResponse(e, this.url);
                }
            }
        }

        return result;
    }

    @Override
    protected final Object doInBackground(Object[] args) {
        return this.doLoad(args);
    }

    @Override
    protected final void onCancelled() {
        // Both cancellation overloads do the same cleanup; repeating it is harmless because
        // cancelRequest ignores a missing entry.
        outer.cancelRequest(this.url);
        this.callback = null;
    }

    @Override
    protected final void onCancelled(Object result) {
        outer.cancelRequest(this.url);
        this.callback = null;
    }

    @Override
    protected final void onPostExecute(Object nr) {
        ApiResponse result = (ApiResponse) nr;

        if (this.isCancelled()) {
            this.callback = null;
            outer.cancelRequest(this.url);

        } else {
            // isValid also sees error responses, with this.result null or left over from the
            // cached parse. Only accepted network data is written; a copy taken from the cache is
            // not rewritten.
            if (result != null && this.callback.isValid(result, this.result)) {
                if (this.isCancelled()) {
                    this.callback = null;
                    outer.cancelRequest(this.url);
                    return;
                }

                if (!this.fromCache) {
                    outer.writeCache(this.cacheKey, result);
                }
            }

            outer.cancelRequest(this.url);
            this.callback = null;
        }
    }
}
